/*
 * Builds and shows the library's standard BrariliaDialog prompts on an activity's support fragment
 * manager. There are three prompts: a no-network prompt whose positive button opens system
 * settings, a rating prompt whose positive button opens the store page and which records when it
 * was shown, and an icon-only sharing prompt with three targets. Shorter overloads fill in default
 * title and description string resources and chain to the fullest variant. Every click listener
 * captures the activity passed in and starts its activity from it.
 */
package com.brarilia.common.dialogs;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.R;

public class CommonDialogs {
    private static final String LIST_PREFIX = "- ";
    private static final int INVALID_VERSION_CODE = -1;
    private static final String TAG = CommonDialogs.class.getName();

    /**
     * Supplies the default description; the next overload then supplies the default title.
     */
    public static void showNetworkUnavailable(final FragmentActivity context) {
        showNetworkUnavailable(context, R.string.PleaseEnableNetwork);
    }

    public static void showNetworkUnavailable(final FragmentActivity context, final int desc) {
        showNetworkUnavailable(context, R.string.NoNetworkAvailable, desc);
    }

    public static void showNetworkUnavailable(final FragmentActivity context, final int title, final int desc) {
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the general system settings screen, not a network-specific page.
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        };
        new BrariliaDialog.Builder(context)
                .setTitle(title)
                .setDesc(desc)
                .setNegativeButton(R.string.Cancel)
                .setPositiveButton(R.string.goto_settings, R.drawable.settings_icon, listener)
                .show(context.getSupportFragmentManager());
    }

    public static void showRateMe(final FragmentActivity context, final int descRes) {
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateMeDialogUtils.gotoRatingPage(context);
            }
        };
        new BrariliaDialog.Builder(context)
                .setTitle(R.string.rateMeDialog_title)
                .setDesc(descRes)
                .setNegativeButton(R.string.not_now)
                .setPositiveButton(R.string.rateMeDialog_possitiveBtn, R.drawable.settings_icon, listener)
                .addImage(R.drawable.stars)
                .show(context.getSupportFragmentManager());

        // Stored right after show is requested, so shouldDisplayRateMeDialog measures its waiting
        // window from this call whether or not the user presses a button.
        RateMeDialogUtils.saveDisplayTime(context);
    }


    public static void showSocialShare(FragmentActivity context, SocialShareResolver shareResolver) {
        showSocialShare(context, R.string.share_dialog_title, R.string.share_dialog_details, shareResolver);
    }

    /**
     * One listener serves all three buttons and picks the share target from the clicked view's id;
     * a click from any other id does nothing.
     */
    public static void showSocialShare(final FragmentActivity context, final int titleRes, final int descRes, final SocialShareResolver shareResolver) {
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resolver is asked for text only at click time, once for the chosen target.
                if (v.getId() == R.id.btn_negative) {
                    SocialShare.FACEBOOK.share(context, shareResolver.getShareText(SocialShare.FACEBOOK));
                } else if (v.getId() == R.id.btn_middle) {
                    SocialShare.TWITTER.share(context, shareResolver.getShareText(SocialShare.TWITTER));
                } else if (v.getId() == R.id.btn_positive) {
                    SocialShare.GOOGLE_PLUS.share(context, shareResolver.getShareText(SocialShare.GOOGLE_PLUS));
                }
            }
        };

        // Each button label is null, so only the icon identifies the target.
        new BrariliaDialog.Builder(context)
                .setTitle(titleRes)
                .setDesc(descRes)
                .setNegativeButton(null, R.drawable.icon_facebook, listener)
                .setMiddleButton(null, R.drawable.icon_twitter, listener)
                .setPositiveButton(null, R.drawable.icon_google_plus, listener)
                .show(context.getSupportFragmentManager());
    }

}
