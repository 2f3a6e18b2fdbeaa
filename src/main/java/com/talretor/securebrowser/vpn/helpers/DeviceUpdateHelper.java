/*
 * Sends this device's create or update request to the backend through NetworkManager and reports
 * the outcome to an optional DeviceUpdateListener. Both static methods build a JSON body with
 * JsonCreater and handle the reply the same way. On success they read the "message" field, log it
 * and show it as a toast. A missing message field still counts as success. On a Volley error they
 * log and toast the error and report false. The instance returned by getInstance has no fields,
 * and all the work goes through the static methods.
 */
package com.talretor.securebrowser.vpn.helpers;

import android.content.Context;

import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.vpn.controller.JsonCreater;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUpdateHelper {
    private static final String TAG = DeviceUpdateHelper.class.getSimpleName();

    /**
     * Returns the single instance held by the holder class; it carries no state, so the static
     * methods below never need it.
     */
    public static DeviceUpdateHelper getInstance() {
        return DeviceUpdateHelperHolder.Instance;
    }


    /**
     * Registers this device with the backend. A success without a "message" field shows no toast
     * but still tells the listener.
     */
    public static void addCurrentDevice(final Context context, final DeviceUpdateListener listener) {

        // The application context is used for the request and its body, while the caller's own
        // context is kept for the toasts shown in the callbacks.
        NetworkManager.getInstance(context).createDevice(context.getApplicationContext(), JsonCreater.getInstance()
                .getCreateDeviceObject(context.getApplicationContext()), new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject result) {
                try {
                    // getString throws JSONException when the field is absent, which skips the log
                    // and toast; the catch block below still reports success.
                    String message = result.getString(JsonConstans.MESSAGE);
                    Logger.logE(TAG, message);
                    NativeHelper.getInstnace().showToast(context, message, 0);
                    if (listener != null)
                        listener.onDeviceUpdated(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null)
                        listener.onDeviceUpdated(true);
                }
            }

            @Override
            public void executeOnError(VolleyError error) {
                // WebUtility turns the VolleyError into a loggable message; the toast below is
                // built from the error object itself.
                Logger.logE(TAG, WebUtility.getMessage(error));
                NativeHelper.getInstnace().showToast(context, error);
                // False is reported only on this error path; every success path reports true.
                if (listener != null)
                    listener.onDeviceUpdated(false);
            }
        });
    }


    /**
     * Same flow as addCurrentDevice, but it sends an update body. The two middle arguments of that
     * body are null, and it includes the value from NativeHelper.getIpAddressOfDevice.
     */
    public static void updateCurrentDevice(final Context context, final DeviceUpdateListener listener) {

        // Unlike addCurrentDevice, updateDevice gets the caller's context rather than its
        // application context. The JSON body still uses the application context.
        NetworkManager.getInstance(context).updateDevice(context, JsonCreater.getInstance().getUpdateDeviceJson
                (context.getApplicationContext(), null, null, NativeHelper.getInstnace().getIpAddressOfDevice()),
                new NetworkResultListener() {
                    @Override
                    public void executeOnSuccess(JSONObject result) {
                        try {
                            String message = result.getString(JsonConstans.MESSAGE);
                            Logger.logE(TAG, message);
                            NativeHelper.getInstnace().showToast(context, message, 0);
                            if (listener != null)
                                listener.onDeviceUpdated(true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // As in addCurrentDevice, a reply with no message field is still
                            // reported as a successful update.
                            if (listener != null)
                                listener.onDeviceUpdated(true);
                        }
                    }

                    @Override
                    public void executeOnError(VolleyError error) {
                        Logger.logE(TAG, WebUtility.getMessage(error));
                        NativeHelper.getInstnace().showToast(context, error);
                        if (listener != null)
                            listener.onDeviceUpdated(false);
                    }
                });
    }

    //*************Interface to notify the caller

    public interface DeviceUpdateListener {
        /**
         * Receives true for any successful reply, even one without a message, and false only after
         * a Volley error; this code never passes null.
         */
        public void onDeviceUpdated(Boolean isUpdated);
    }


    /**
     * The nested holder is initialised on the first getInstance call, so the JVM creates the
     * instance lazily and only once.
     */
    private static final class DeviceUpdateHelperHolder {
        private static final DeviceUpdateHelper Instance = new DeviceUpdateHelper();
    }

}
