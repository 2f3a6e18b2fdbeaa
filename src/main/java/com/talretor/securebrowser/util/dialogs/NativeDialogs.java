package com.talretor.securebrowser.util.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talretor.securebrowser.R;

/**
 * Share offers of the VPN screen: the app's share link, and the desktop version of the VPN (a
 * message the user may pass on).
 */
public class NativeDialogs {

    /** Opens the system share sheet with the share text of the config. */
    public static void getVPNShareLinkDialog(Activity activity, String text) {
        if (activity == null || TextUtils.isEmpty(text))
            return;
        activity.startActivity(getShareIntent(activity, text));
    }

    /** Shows the desktop offer; "share" passes its text on through the share sheet. */
    public static void getShareDesktopAppDialog(final Context context, final String text) {
        if (context == null || TextUtils.isEmpty(text))
            return;
        new AppEndDialogueBuilder(context).setMessage(text)
                .setPositiveButton(context.getString(R.string.menu_share))
                .setNegativeButton(context.getString(R.string.alert_cancel))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        context.startActivity(getShareIntent(context, text));
                    }
                })
                .show();
    }

    private static Intent getShareIntent(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, context.getString(R.string.menu_share));
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }
}
