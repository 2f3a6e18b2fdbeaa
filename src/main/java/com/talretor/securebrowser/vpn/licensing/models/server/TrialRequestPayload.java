package com.talretor.securebrowser.vpn.licensing.models.server;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * Body of processWalletSubscription asking for a trial licence for this app and client.
 */
public class TrialRequestPayload implements GSONModel {
    @SerializedName("package_name")
    private final String packageName;
    @SerializedName("gpi_adid")
    private final String gpiAdid;
    @SerializedName("type")
    private final String type = "trial";

    public TrialRequestPayload(Context context, String gpiAdid) {
        packageName = context.getPackageName();
        this.gpiAdid = gpiAdid;
    }
}
