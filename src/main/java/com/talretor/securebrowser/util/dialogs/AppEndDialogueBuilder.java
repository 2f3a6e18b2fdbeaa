/*
 * Builds and shows the app's custom dialog: a message, an optional title, optional clickable
 * content rows and one or two bottom buttons. Callers chain setters that only store values, then
 * call show() or showWithoutNavBtn(). Either call moves to the main thread when needed and
 * inflates a fresh Dialog from the stored state. setTitle fills the header and setContents the
 * rows; setButtons runs only on the show() path. A single onClick handler dismisses the dialog and
 * sends each click to whichever of the three listener types are set. Static helpers pre-configure
 * common error and permission prompts.
 */
package com.talretor.securebrowser.util.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.parser.PListParser;

/**
 * The builder is also the click listener for every content row and button it creates, so onClick
 * tells them apart by view id.
 */
public class AppEndDialogueBuilder implements View.OnClickListener {
    private final static String TAG = AppEndDialogueBuilder.class.getSimpleName();
    private Context context;
    /**
     * msg is required: both show paths log and return without showing anything when it is null or
     * empty. title, the button labels and contents are optional.
     */
    private String msg, title, positiveButton, negativeButton, contents[];
    /**
     * Both default to false, so the dialog cannot be dismissed with back unless
     * setCancelable(true) is called, and the close icon stays hidden.
     */
    private boolean cancelable, havingCancelButton;
    private boolean outsideClickable = true;
    private DialogClickListener dialogClickListener;
    private LayoutInflater inflater;
    private Dialog dialog;
    private PositiveClickListener positiveClickListener;
    private NegativeClickListener negativeClickListener;
    /**
     * Zero means "no custom colour": setButtons leaves the layout's own background when a value is
     * 0. A colour string that parses to 0 therefore has no visible effect.
     */
    private int negativeBtnColour = 0, positiveBtnColour = 0, okBtnColour = 0;


    /**
     * A null context leaves context and inflater unset; the builder can still be configured, but
     * showing it only logs an error.
     */
    public AppEndDialogueBuilder(Context context) {
        if (context == null)
            return;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * False until a show path has created the dialog, and false again after it is dismissed.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public AppEndDialogueBuilder setMessage(String msg) {
        this.msg = msg;
        return this;
    }

    public AppEndDialogueBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AppEndDialogueBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AppEndDialogueBuilder setContent(String[] contents) {
        this.contents = contents;
        return this;
    }

    public String[] getContents() {
        return contents;
    }

    public AppEndDialogueBuilder setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public AppEndDialogueBuilder setNegativeButton(String negativeButton) {
        this.negativeButton = negativeButton;
        return this;
    }

    public AppEndDialogueBuilder shouldHaveCancelButton(boolean havingCancelButton){
        this.havingCancelButton = havingCancelButton;
        return this;
    }

    /**
     * Each colour setter converts its string with PListParser.stringToColor at call time, not when
     * the dialog is built.
     */
    public AppEndDialogueBuilder setCustomNegativeBtnColour(String negativeBtnColour) {
        this.negativeBtnColour = PListParser.stringToColor(negativeBtnColour);
        return this;
    }
    public AppEndDialogueBuilder setCustompOkBtnColour(String okBtnColour) {
        this.okBtnColour = PListParser.stringToColor(okBtnColour);
        return this;
    }

    public AppEndDialogueBuilder setCustomPositiveBtnColour(String positiveBtnColour) {
        this.positiveBtnColour = PListParser.stringToColor(positiveBtnColour);
        return this;
    }

    /**
     * Three overloads pick their field by argument type. Setting a PositiveClickListener and a
     * NegativeClickListener in one chain keeps both, while a later call of the same type replaces
     * the earlier one.
     */
    public AppEndDialogueBuilder setDialogClickListener(PositiveClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
        return this;
    }

    public AppEndDialogueBuilder setDialogClickListener(NegativeClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
        return this;
    }

    /**
     * The combined listener is called in addition to the single-purpose ones, never instead of
     * them, so setting both fires both.
     */
    public AppEndDialogueBuilder setDialogClickListener(DialogClickListener dialogClickListener) {
        this.dialogClickListener = dialogClickListener;
        return this;
    }

    /**
     * Defaults to true. Cancelling on an outside touch only takes effect when the dialog is also
     * cancelable.
     */
    public AppEndDialogueBuilder outSideClickable(boolean outSideClickable) {
        this.outsideClickable = outSideClickable;
        return this;
    }

    /**
     * Dialogs must be created on the main thread. From any other thread the work is posted to the
     * main looper, so the dialog appears asynchronously and isShowing() may still be false right
     * after this returns.
     */
    public void show() {
        if (!(Looper.getMainLooper().equals(Looper.myLooper()))) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });
        } else {
            showDialog();
        }
    }


    /**
     * Same threading rule as show(), but the dialog gets no button row; it can only be closed by
     * back, an outside touch or the close icon, depending on the flags set.
     */
    public void showWithoutNavBtn() {
        if (!(Looper.getMainLooper().equals(Looper.myLooper()))) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialogWithoutNav();
                }
            });
        } else {
            showDialogWithoutNav();
        }
    }

    /**
     * Differs from showDialog only in the title background it sets and in skipping setButtons, so
     * configured buttons and button colours are ignored here.
     */
    private void showDialogWithoutNav() {
        if (context == null) {
            Logger.logE(TAG, "Context can not be empty");
            return;

        }
        if (TextUtils.isEmpty(msg)) {
            Logger.logE(TAG, "Message can not be empty");
            return;

        }
        // A new Dialog is made on every call, replacing the field; an earlier dialog from the same
        // builder is no longer reachable through dismiss() or isShowing().
        dialog = new Dialog(context);
        // The window title must be turned off before setContentView. The transparent window
        // background lets the layout's own rounded drawables show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.view_dialog_holder_new);
        dialog.setCanceledOnTouchOutside(outsideClickable);
        dialog.setCancelable(cancelable);

        LinearLayout ll_title = dialog.findViewById(R.id.ll_title);

        // Without a button row, the header gets a drawable from
        // R.drawable.bg_top_btn_dialog_white_viewonly. Context.getDrawable exists only from API
        // 21, so older versions go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ll_title.setBackground(context.getDrawable(R.drawable.bg_top_btn_dialog_white_viewonly));
        else
            ll_title.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_top_btn_dialog_white_viewonly));

        setTitle();
        setContents();
        dialog.show();
    }

    /**
     * setTitle and setContents run before setButtons, so in ll_container the content rows come
     * first and the button row is added last, under them.
     */
    private void showDialog() {
        if (context == null) {
            Logger.logE(TAG, "Context can not be empty");
            return;

        }
        if (TextUtils.isEmpty(msg)) {
            Logger.logE(TAG, "Message can not be empty");
            return;

        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.view_dialog_holder_new);
        dialog.setCanceledOnTouchOutside(outsideClickable);
        dialog.setCancelable(cancelable);
        setTitle();
        setContents();
        setButtons();
        dialog.show();
    }

    /**
     * msg is written into txt_dialg_title and title into txt_title. The header always shows the
     * message, and the separate title view appears only when a title was set.
     */
    private void setTitle() {
        TextView message = dialog.findViewById(R.id.txt_dialg_title);
        message.setText(msg);
        TextView txt_title = dialog.findViewById(R.id.txt_title);

        View iv_close = dialog.findViewById(R.id.iv_dialog_close);
        // The close icon dismisses the dialog directly without calling any listener, even when the
        // dialog was made non-cancelable.
        iv_close.setVisibility(havingCancelButton? View.VISIBLE : View.GONE);

        if(!TextUtils.isEmpty(title)){
            txt_title.setVisibility(View.VISIBLE);
            txt_title.setText(title);
        }else{
            txt_title.setVisibility(View.GONE);
        }

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // msg is already known to be non-empty here, so this depends only on a title being set.
        // The tighter padding pulls the two texts together: for example, the title gets 10sdp
        // above and 3sdp below, and the message 3sdp above and 10sdp below, both with 15sdp sides.
        if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(msg)){
            int padding = Math.round(context.getResources().getDimension(R.dimen._15sdp));
            int padding_0 = Math.round(context.getResources().getDimension(R.dimen._10sdp));
            int padding_1 = Math.round(context.getResources().getDimension(R.dimen._3sdp));
            message.setPadding(padding, padding_1, padding, padding_0);
            txt_title.setPadding(padding, padding_0, padding, padding_1);
        }

    }

    /**
     * The button layout holds a two-button row and a one-button row; this hides one of them. Both
     * labels set gives two buttons. Exactly one label set gives the single button with that text.
     * Neither set gives the single button labelled with the alert_ok string.
     */
    private void setButtons() {
        // Inflated with a null parent, so layout params from the root of view_dialog_done_button
        // are not applied until addView attaches it.
        View buttons = inflater.inflate(R.layout.view_dialog_done_button, null);
        LinearLayout ll_container = dialog.findViewById(R.id.ll_container);

        TextView done = buttons.findViewById(R.id.tv_done);
        TextView cancel = buttons.findViewById(R.id.tv_cancel);
        TextView done_single = buttons.findViewById(R.id.tv_done_single);

        if (!TextUtils.isEmpty(positiveButton) || !TextUtils.isEmpty(negativeButton)) {
            if (!TextUtils.isEmpty(positiveButton) && !TextUtils.isEmpty(negativeButton)) {
                buttons.findViewById(R.id.ll_one_button).setVisibility(View.GONE);
                done.setText(positiveButton);
                cancel.setText(negativeButton);
            } else {
                buttons.findViewById(R.id.ll_two_buttons).setVisibility(View.GONE);
                if (!TextUtils.isEmpty(positiveButton)) {
                    done_single.setText(positiveButton);
                } else {
                    done_single.setText(negativeButton);
                }
            }
        } else if (TextUtils.isEmpty(positiveButton) && TextUtils.isEmpty(negativeButton)) {
            buttons.findViewById(R.id.ll_two_buttons).setVisibility(View.GONE);
            buttons.findViewById(R.id.ll_one_button).setVisibility(View.VISIBLE);
            done_single.setText(context.getString(R.string.alert_ok));
        }

        // The type argument to SomeDrawable picks which bottom corner is rounded: 1 for the left
        // cancel button, 0 for the right done button, 2 for the single button with both.
        if(negativeBtnColour != 0){
            cancel.setBackground(new SomeDrawable(cancel.getContext(), negativeBtnColour, 1));
        }

        if(positiveBtnColour != 0){
            done.setBackground(new SomeDrawable(cancel.getContext(), positiveBtnColour, 0));
        }

		if(okBtnColour != 0){
            done_single.setBackground(new SomeDrawable(cancel.getContext(), okBtnColour, 2));
        }

        // Listeners are attached to all three buttons, including the hidden row, so onClick needs
        // no knowledge of which row is visible.
        done.setOnClickListener(this);
        cancel.setOnClickListener(this);
        done_single.setOnClickListener(this);

        ll_container.addView(buttons);
    }

    /**
     * Null or empty entries are skipped, so an array like {"A", "", "B"} produces two rows. Each
     * row keeps its text as the tag, which onClick passes to onContentClick.
     */
    private void setContents() {
        if (this.contents != null && this.contents.length > 0 && dialog != null) {
            LinearLayout ll_container = dialog.findViewById(R.id.ll_container);
            for (int i = 0; i < contents.length; i++) {
                if (!TextUtils.isEmpty(contents[i])) {
                    TextView content = (TextView) inflater.inflate(R.layout.view_dialog_content, null);
                    content.setText(contents[i]);
                    ll_container.addView(content);
                    content.setTag(contents[i]);
                    content.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * The dialog is dismissed before any listener runs, so a listener may safely open another
     * dialog or finish the activity.
     */
    @Override
    public void onClick(View view) {
        dialog.dismiss();
        switch (view.getId()) {

            // Only a view with this id reports a content click. The tag cast expects the String
            // that setContents stores on each row.
            case R.id.txt_dialog_use_home:
                if (dialogClickListener != null)
                    dialogClickListener.onContentClick((String) view.getTag());
                break;

            // The single button always fires the positive callbacks, whichever label it shows.
            case R.id.tv_done_single:
                if (dialogClickListener != null)
                    dialogClickListener.onPositivClick();
                if (positiveClickListener != null)
                    positiveClickListener.onPositivClick();
                break;

            case R.id.tv_done:
                if (dialogClickListener != null)
                    dialogClickListener.onPositivClick();
                if (positiveClickListener != null)
                    positiveClickListener.onPositivClick();
                break;

            case R.id.tv_cancel:
                dialog.dismiss();
                if (dialogClickListener != null)
                    dialogClickListener.onNegativeClick();
                if (negativeClickListener != null)
                    negativeClickListener.onNegativeClick();
                break;

        }
    }


    /**
     * The full callback set: positive, negative and content-row clicks, for callers that want a
     * single object.
     */
    public interface DialogClickListener {
        public void onPositivClick();

        public void onNegativeClick();

        public void onContentClick(String data);
    }

    public interface PositiveClickListener {
        public void onPositivClick();
    }

    public interface NegativeClickListener {
        public void onNegativeClick();
    }

    /**
     * Blocks back and outside touches so the user must press the single OK button, which runs the
     * given listener.
     */
    public static void connectionErrorDialog(final Context context, PositiveClickListener listener){
        new AppEndDialogueBuilder(context).setMessage(context.getString(R.string.unable_to_connect_try_again_after_some_time))
                .setCancelable(false)
                .outSideClickable(false)
                .setPositiveButton(context.getString(R.string.alert_ok))
                .setDialogClickListener(listener)
                .show();
    }

    public static void networkErrorDialog(final Context context, PositiveClickListener listener){
        new AppEndDialogueBuilder(context).setMessage(context.getString(R.string.network_message))
                .setCancelable(false)
                .outSideClickable(false)
                .setPositiveButton(context.getString(R.string.alert_ok))
                .setDialogClickListener(listener)
                .show();
    }

    /**
     * Cancelable by default, and only the positive listener is set, so pressing cancel just closes
     * the dialog.
     */
    public static void showPermissionSettingDialog(final Context context, PositiveClickListener listener) {
        new AppEndDialogueBuilder(context).setMessage(context.getString(R.string.user_forcefully_disable_a_permission))
                .setPositiveButton(context.getString(R.string.alert_ok))
                .setNegativeButton(context.getString(R.string.alert_cancel))
                .setDialogClickListener(listener)
                .show();
    }

	/**
	 * The negative listener finishes the host activity, so context must be an Activity or the cast
	 * fails when cancel is pressed. The two setDialogClickListener calls fill different fields, so
	 * both survive.
	 */
	public static void permissionDialog(final Context context, String msg, PositiveClickListener listener) {
        new AppEndDialogueBuilder(context).setMessage(msg)
                .setCancelable(false)
                .outSideClickable(false)
                .setPositiveButton(context.getString(R.string.alert_accept))
                .setNegativeButton(context.getString(R.string.alert_cancel))
                .setDialogClickListener(new NegativeClickListener() {
                    @Override
                    public void onNegativeClick() {
                        ((Activity)context).finish();
                    }
                })
                .setDialogClickListener(listener)
                .show();
    }

    /**
     * The positive action opens this app's system details screen. FLAG_ACTIVITY_NEW_TASK lets
     * startActivity work even when the context is not an Activity.
     */
    public static void showPermissionDeclinedAlert(final Context context) {
        new AppEndDialogueBuilder(context).setMessage(context.getString(R.string.user_forcefully_disable_a_permission))
                .setPositiveButton(context.getString(R.string.alert_ok))
                .setNegativeButton(context.getString(R.string.alert_cancel))
                .setDialogClickListener(new PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * A flat rectangle fill for one button, with bottom-corner rounding matched to where the
     * button sits. It is an inner class, so an instance needs an enclosing builder.
     */
    public class SomeDrawable extends GradientDrawable {

        private final static int rightBttn = 0, leftBttn = 1, okBttn = 2;

        /**
         * colour is repeated three times because this GradientDrawable constructor takes a
         * gradient array; equal stops give a solid fill.
         */
        public SomeDrawable(Context context, int colour, int btnType) {
            super(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{colour, colour, colour});
            setShape(GradientDrawable.RECTANGLE);
            // Corner radii are given as eight values, an x/y pair for each corner in order
            // top-left, top-right, bottom-right, bottom-left. For example, rightBttn rounds only
            // the fifth and sixth entries, the bottom-right corner.
            float cornerRadius = context.getResources().getDimension(R.dimen._8sdp);

            // Only the bottom corners are rounded, depending on the button's position
            switch (btnType) {
                case rightBttn:
                    setCornerRadii(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0});
                    break;
                case leftBttn:
                    setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius});
                    break;
                // Any other btnType value leaves all corners square.
                case okBttn:
                    setCornerRadii(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius,cornerRadius,cornerRadius});
                    break;
            }
        }
    }

    /**
     * msg is a string resource id, resolved through ResourceHelper and not through the activity.
     */
    public static void showPermissionRequest(final Activity activity, int msg, NegativeClickListener negativeClickListener, PositiveClickListener positiveClickListener){
        new AppEndDialogueBuilder(activity).setMessage(ResourceHelper.getInstance().getString(msg))
                .setPositiveButton(ResourceHelper.getInstance().getString(R.string.alert_ok))
                .setNegativeButton(ResourceHelper.getInstance().getString(R.string.alert_cancel))
                .setDialogClickListener(positiveClickListener)
                .setDialogClickListener(negativeClickListener)
                .show();
    }

    /**
     * The flag on GlobalVariables is set before finish() so other code can tell this exit was
     * requested by the dialog.
     */
    public static void showNetworkError(final Activity activity) {
        networkErrorDialog(activity, new PositiveClickListener() {
            @Override
            public void onPositivClick() {
                GlobalVariables.getInstnace().isFinishCalled = true;
                activity.finish();
            }
        });
    }

    /**
     * Opens the app's details screen with startActivityForResult, so the result returns to this
     * activity's onActivityResult with request code 101.
     */
    public static void showPermissionError(Activity activity) {
        showPermissionSettingDialog(activity, new PositiveClickListener() {
            @Override
            public void onPositivClick() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(intent, 101);
            }
        });
    }
}
