package com.talretor.securebrowser.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.model.ModelManager;
import com.talretor.securebrowser.model.SafeSearchCount;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;

import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Small device and UI helpers shared by the browser and VPN screens: activity checks, toasts,
 * keyboard, sizes, the device's IP address and the number of safety scans left.
 */
public class NativeHelper {

    private static final NativeHelper INSTANCE = new NativeHelper();

    /** The screen in front; each screen sets itself here when it resumes. */
    public Activity currentAcitvity;
    /** Device id stored for this installation, taken over by setDeviceId. */
    public String deviceId;

    private NativeHelper() {
    }

    public static NativeHelper getInstnace() {
        return INSTANCE;
    }

    /** True for an activity that is still usable: not null, finishing or destroyed. */
    public boolean checkActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    /** A context is usable when it is not null and, for an activity, passes checkActivity. */
    public boolean checkContext(Context context) {
        if (context == null) {
            return false;
        }
        return !(context instanceof Activity) || checkActivity((Activity) context);
    }

    /**
     * Shows the message from any thread; a null context falls back to the application. Empty
     * messages are not shown.
     */
    public void showToast(Context context, final String message, final int duration) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        final Context target = context != null ? context.getApplicationContext() : TalretorVPNApplication.getInstance();
        if (target == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(target, message, duration).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(target, message, duration).show();
            }
        });
    }

    public void showToast(String message, int duration) {
        showToast(null, message, duration);
    }

    /** Shows the text a failed request has for the user, if any. */
    public void showToast(Context context, VolleyError error) {
        showToast(context, WebUtility.errorMessageForUser(error), Toast.LENGTH_SHORT);
    }

    /** Shows the server's "message" of a reply, if it has one. */
    public void showToast(Context context, JSONObject response) {
        if (response != null) {
            showToast(context, response.optString("message"), Toast.LENGTH_SHORT);
        }
    }

    /** The user-facing text of a failed request, else its technical description. */
    public String getVolleyErrorMsg(VolleyError error) {
        String message = WebUtility.errorMessageForUser(error);
        return TextUtils.isEmpty(message) ? WebUtility.getMessage(error) : message;
    }

    /**
     * Safety scans the user may still run: the credits the server reported, else the plist's free
     * scans minus the scans used so far.
     */
    public int getScanRemain() {
        SafeSearchCount credits = ModelManager.getInstance().getSafeSearchCountModel();
        if (credits != null && !TextUtils.isEmpty(credits.getCount())) {
            try {
                return Integer.parseInt(credits.getCount().trim());
            } catch (NumberFormatException ignored) {
                // fall back to the local count
            }
        }
        int free;
        try {
            free = Integer.parseInt(String.valueOf(PlistHelper.getInstance().getInAppPurchase().getFreeprivacyscan()).trim());
        } catch (Exception e) {
            free = 0;
        }
        return free - UserPref.getInstance().getSafeScanRemain();
    }

    /** First IPv4 address of an interface that is up and not loopback; "" when there is none. */
    public String getIpAddressOfDevice() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void hideKeyBoard(Activity activity) {
        if (!checkActivity(activity)) {
            return;
        }
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyBoard(Activity activity) {
        if (!checkActivity(activity)) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Height of the browser's settings drawer for the orientation, measured against the screen
     * width even while the drawer is hidden; 0 when the screen has no such drawer.
     */
    public int getDrawerHeight(boolean portrait, Activity activity) {
        if (!checkActivity(activity)) {
            return 0;
        }
        View drawer = activity.findViewById(portrait ? R.id.vg_settins_menu : R.id.vg_settins_menu_landscape);
        if (drawer == null) {
            return 0;
        }
        if (drawer.getHeight() > 0) {
            return drawer.getHeight();
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        drawer.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ViewGroup.LayoutParams params = drawer.getLayoutParams();
        return params != null && params.height > 0 ? params.height : drawer.getMeasuredHeight();
    }

    /** Converts a dp value to pixels. */
    public float getPxValue(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Takes over the device id stored for this installation. */
    public void setDeviceId(Context context) {
        deviceId = UserPref.getInstance().getDeviceID();
    }
}
