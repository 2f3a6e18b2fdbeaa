package com.talretor.securebrowser.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.fragment.ParentHomeFragment;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;

/**
 * First-run tips over the browser page, and the prompt that offers to turn safe scan on. The tips
 * are shown one after the other in the page's tip container until the last one is dismissed;
 * after that UserPref remembers them as shown. While a tip is up, isTipShowing keeps the scan
 * report bar away.
 */
public class TipScreenHelper {

    private static TipScreenHelper instance;

    public boolean isTipShowing;

    private int tipIndex;

    public interface SafeScanTurnOnLisnter {
        void onSafeScanTurnOn();
    }

    private TipScreenHelper() {
    }

    public static synchronized TipScreenHelper getInstance() {
        if (instance == null) {
            instance = new TipScreenHelper();
        }
        return instance;
    }

    /**
     * Shows the current tip in root's tip container when the tips were not yet shown and the app
     * has not been ended; otherwise the container is hidden.
     */
    public void setTipScreen(ParentHomeFragment fragment, View root) {
        if (root == null || fragment == null || fragment.getContext() == null) return;
        final ViewGroup container = root.findViewById(R.id.ll_tip_container);
        if (container == null) return;
        View appEnd = root.findViewById(R.id.rl_app_end);
        boolean appEnded = appEnd != null && appEnd.getVisibility() == View.VISIBLE;
        if (UserPref.getInstance().getIsTipShown() || appEnded) {
            container.setVisibility(View.GONE);
            isTipShowing = false;
            return;
        }
        final String[] tips = fragment.getResources().getStringArray(R.array.browser_tips);
        container.removeAllViews();
        View tipView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.layout_tip_screen, container, false);
        container.addView(tipView);
        final TextView tvTip = tipView.findViewById(R.id.tv_tip_text);
        final TextView tvNext = tipView.findViewById(R.id.tv_tip_next);
        if (tipIndex >= tips.length) tipIndex = 0;
        showTip(tips, tvTip, tvNext);
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipIndex++;
                if (tipIndex < tips.length) {
                    showTip(tips, tvTip, tvNext);
                } else {
                    tipIndex = 0;
                    isTipShowing = false;
                    UserPref.getInstance().setIsTipShown(true);
                    container.setVisibility(View.GONE);
                }
            }
        });
        container.setVisibility(View.VISIBLE);
        isTipShowing = true;
    }

    private void showTip(String[] tips, TextView tvTip, TextView tvNext) {
        tvTip.setText(tips[tipIndex]);
        tvNext.setText(tipIndex == tips.length - 1 ? R.string.tip_got_it : R.string.tip_next);
    }

    /**
     * Asks to turn safe scan on. Only a confirmation turns it on, and the listener is told after
     * the preference is written.
     */
    public static void getDefaultSafeScanAlert(Context mContext, final SafeScanTurnOnLisnter safeScanTurnOnLisnter) {

        if (!NativeHelper.getInstnace().checkContext(mContext)) {
            return;
        }

        AppEndDialogueBuilder dialogBuilder = new AppEndDialogueBuilder(mContext);
        dialogBuilder.setMessage(mContext.getString(R.string.safe_scan_disable_message))
                .setPositiveButton(mContext.getString(R.string.turn_on))
                .setNegativeButton(mContext.getString(R.string.alert_cancel))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        UserPref.getInstance().setSafeScanEnabled(true);
                        if (safeScanTurnOnLisnter != null) {
                            safeScanTurnOnLisnter.onSafeScanTurnOn();
                        }
                    }
                });
        dialogBuilder.show();
    }
}
