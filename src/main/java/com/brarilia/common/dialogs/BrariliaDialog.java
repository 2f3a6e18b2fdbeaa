/*
 * Builds a dialog whose content is assembled before it is shown and turned into views only when
 * the fragment creates its view. Setters and the nested Builder store icon, texts, flags and
 * listeners in fields, while buttons and custom content rows are inflated at once and kept as
 * views. onCreateView inflates the frame, and initializeUI copies the stored state into it, moving
 * the kept views into their containers. A single onClick routes every click: button containers
 * call their stored listener and then dismiss, while custom rows, keyed by generated view ids,
 * call their listener and leave the dialog open. Expanding a list group collapses all the others.
 */
package com.brarilia.common.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brarilia.common.R;

/**
 * The fragment is itself the click listener for the button containers and the clickable custom
 * rows, and the group-expand listener for an added expandable list.
 */
public class BrariliaDialog extends DialogFragment implements OnClickListener, ExpandableListView.OnGroupExpandListener {

    private static final String TAG = BrariliaDialog.class.getSimpleName();
    /**
     * Zero is never a valid resource id, so it marks "no icon". It is also passed as the text
     * colour to mean "use the default colour rule".
     */
    private static final int NO_RESOURCE = 0;
    private static final int DEFAULT_DESC_GRAVITY = Gravity.CENTER;
    /**
     * Static and mutable, so setDefaultIcon changes it for every dialog whose view is created
     * afterwards, not just one instance.
     */
    private static int DIALOG_ICON_DEFAULT_RESOURCE = R.drawable.icon;
    private boolean mDimBehind = true;
    /**
     * Only recorded here, because the setCancelable override below does not pass it on; onCreate
     * applies it to the real dialog.
     */
    private boolean mCancelable = true;
    private Drawable mIcon;
    private CharSequence mTitle;
    private CharSequence mDesc;
    /**
     * Set only through setDesc; the Builder supplies Gravity.CENTER when no gravity is given.
     */
    private int mDescGravity;
    /**
     * Created by the first add call and then holds every custom row in call order. It lives as
     * long as the fragment, so the same rows are reused when the view is rebuilt.
     */
    private LinearLayout mCustomContent;
    /**
     * Maps a generated view id to that row's listener; it stays null until a row is added with a
     * non-null listener.
     */
    private SparseArray<OnClickListener> mCustomContentListeners;
    private View mPositiveBtn;
    /**
     * A colour value rather than a resource id; zero means the default rule in setButtons applies.
     */
    private int mPositiveTextColor;
    private View mNegativeBtn;
    private View mMiddleBtn;
    private OnDismissListener mOnDismissListener;
    private boolean mDisplayContentDivider;
    private ExpandableListView mExpandableListView;
    // Click listeners for buttons
    private OnClickListener mPositiveBtnClickListener;
    private OnClickListener mNegativeBtnClickListener;
    private OnClickListener mMiddleBtnClickListener;
    /**
     * Written directly by Builder.setNoButtons.
     */
    private boolean mNoButtons = false;

    public BrariliaDialog() {
    }

    public static void setDefaultIcon(int resId) {
        DIALOG_ICON_DEFAULT_RESOURCE = resId;
    }

    /**
     * super.setCancelable is called here because this class's own setCancelable only stores the
     * flag. Retaining the instance keeps all stored fields and views across configuration changes,
     * so onCreateView can rebuild the same dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCancelable(mCancelable);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogNoTitle);
        setRetainInstance(true);
    }

    public void show(FragmentManager fragmentManager) {
        // TAG is used as the fragment tag.
        super.show(fragmentManager, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_layout, container, false);
        Window window = getDialog().getWindow();
        // A fully transparent window background leaves only the inflated layout's own drawing
        // visible. The dim flag is cleared only when dimming was turned off; otherwise the window
        // keeps its default.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        if (!mDimBehind) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        initializeUI(v);
        return v;
    }

    /**
     * Reads only stored fields, so every setter call must happen before the view is created to
     * show up.
     */
    private void initializeUI(View rootView) {
        final ImageView iconView = (ImageView) rootView.findViewById(R.id.icon);
        final TextView titleView = (TextView) rootView.findViewById(R.id.title);
        final TextView descView = (TextView) rootView.findViewById(R.id.desc);

        // With no icon set, the shared static default resource is used.
        final Drawable icon = mIcon;
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setImageResource(DIALOG_ICON_DEFAULT_RESOURCE);
        }

        // Title and description are set only when non-empty; otherwise those views keep the
        // visibility given in the layout.
        if (!TextUtils.isEmpty(mTitle)) {
            titleView.setText(mTitle);
            titleView.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(mDesc)) {
            descView.setText(mDesc);
            descView.setGravity(mDescGravity);
            descView.setVisibility(View.VISIBLE);
        }
        if (mDisplayContentDivider) {
            View divider = rootView.findViewById(R.id.content_divider);
            divider.setVisibility(View.VISIBLE);
        }

        if (mCustomContent != null) {
            // The same custom content is detached from any earlier view hierarchy, for example when
            // the view is created again, before it is added.
            View llCustomContent = rootView.findViewById(R.id.ll_custom_content);
            llCustomContent.setVisibility(View.VISIBLE);
            detachFromParent(mCustomContent);
            ((ViewGroup) llCustomContent).addView(mCustomContent);
        }

        // With mNoButtons set, setButtons never runs, so no button container gets a click
        // listener, and only the positive container is hidden.
        if (!mNoButtons) {
            setButtons(rootView);
        } else {
            rootView.findViewById(R.id.btn_positive).setVisibility(View.GONE);
        }
    }


    /**
     * Gives the list a fixed height so it fits its content inside the dialog. It sums the measured
     * height of every group row, adds the height of one child row, and adds one divider between
     * each pair of groups. For example, 3 groups of 48 px, a child of 60 px and 2 px dividers give
     * 144 + 60 + 2 * 2 = 208 px. Group 0 is then expanded, so its first child uses the room
     * reserved for it.
     */
    public void adjustListViewHeightBasedOnChildren(BaseExpandableListAdapter listAdapter) {
        if (mExpandableListView == null)
            return;

        if (listAdapter == null || listAdapter.getGroupCount() == 0) {
            return;
        }

        int totalHeight = 0;


        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            // A null convert view makes the adapter build a fresh row. measure(0, 0) passes an
            // UNSPECIFIED spec in both directions, so the row reports its natural size.
            View groupItem = listAdapter.getGroupView(i, false, null, mExpandableListView);
            groupItem.measure(0, 0);
            totalHeight += groupItem.getMeasuredHeight();
        }
        // Only the first child of the first group is measured, so room is kept for one child row,
        // not for every child.
        View listItem = listAdapter.getChildView(0, 0, false, null, mExpandableListView);
        if (listItem != null) {
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mExpandableListView.getLayoutParams();
        // Dividers sit only between groups, hence groupCount - 1 of them.
        params.height = totalHeight + (mExpandableListView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        mExpandableListView.setLayoutParams(params);
        mExpandableListView.requestLayout();
        if (listAdapter.getGroupCount() > 0) {
            mExpandableListView.expandGroup(0);
        }
    }

    /**
     * Only records the flag; it reaches the dialog when onCreate runs.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    /**
     * Button views are added into the container layouts, and the click listener goes on each
     * container. onClick therefore sees the container ids btn_positive, btn_negative and
     * btn_middle, not the ids of the inflated buttons.
     */
    private void setButtons(View rootView) {

        View positiveBtnLayout = rootView.findViewById(R.id.btn_positive);
        if (mPositiveBtn == null) {
            // With no positive button configured, a plain OK button is built from the activity
            // when the view is first created.
            mPositiveBtn = buildBtnView(getActivity(), getString(R.string.OK), NO_RESOURCE);
        }
        // When the view is rebuilt, the kept button still belongs to the old container. Adding a
        // view that already has a parent throws IllegalStateException, so it is removed first.
        detachFromParent(mPositiveBtn);
        ((ViewGroup) positiveBtnLayout).addView(mPositiveBtn);
        positiveBtnLayout.setOnClickListener(this);

        TextView tv_positive = (TextView) positiveBtnLayout.findViewById(R.id.btn_text);

        // Any non-zero colour is applied as given.
        if (mPositiveTextColor != 0) {
            tv_positive.setTextColor(mPositiveTextColor);
        } else {
            // With no explicit colour, the accent colour is used only when at least one other
            // button is shown; a lone positive button keeps the layout's text colour.
            if (mNegativeBtn != null || mMiddleBtn != null) {
                tv_positive.setTextColor(getResources().getColor(R.color.accent_color_1));
            }
        }

        // The negative and middle containers and their dividers are made visible only for buttons
        // that were configured.
        if (mNegativeBtn != null) {
            View negativeBtnLayout = rootView.findViewById(R.id.btn_negative);
            detachFromParent(mNegativeBtn);
            ((ViewGroup) negativeBtnLayout).addView(mNegativeBtn);
            negativeBtnLayout.setOnClickListener(this);
            negativeBtnLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_divider1).setVisibility(View.VISIBLE);
        }
        if (mMiddleBtn != null) {
            View middleBtnLayout = rootView.findViewById(R.id.btn_middle);
            detachFromParent(mMiddleBtn);
            ((ViewGroup) middleBtnLayout).addView(mMiddleBtn);
            middleBtnLayout.setOnClickListener(this);
            middleBtnLayout.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_divider2).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the view has no parent or its parent is not a ViewGroup.
     */
    private static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's dismiss listener runs after the fragment's own dismiss handling.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, the dialog's dismiss message is cleared before its view is torn
        // down. That way destroying the view during a configuration change does not also dismiss
        // the retained dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setDimBehind(boolean dimBehind) {
        mDimBehind = dimBehind;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }


    public void setTitle(Context context, int id) {
        // The string is resolved at once, so later resource changes do not affect it.
        mTitle = context.getString(id);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setDesc(CharSequence desc, int gravity) {
        mDesc = desc;
        mDescGravity = gravity;
    }

    /**
     * The listener is keyed by an id generated for each inflated view, so every item has its own
     * slot in the listener map.
     */
    public void addImage(Context context, int id, int tag, OnClickListener listener) {
        // Each add method creates the shared vertical container on first use, so rows appear in
        // the order they were added.
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }

        // Inflating against the container gives the row that container's layout params, but
        // attachToRoot is false, so it is added explicitly below.
        final View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_image_view, mCustomContent, false);
        // The tag is stored on the row so the listener can tell rows apart through the clicked
        // view.
        rootView.setTag(tag);
        final ImageView iv_dialog = (ImageView) rootView.findViewById(R.id.iv_dialog);
        iv_dialog.setImageResource(id);
        mCustomContent.addView(rootView);

        // The map is created only when a listener is actually supplied, so it stays null when no
        // row is clickable; onClick checks for that.
        if (mCustomContentListeners == null && listener != null) {
            mCustomContentListeners = new SparseArray<>();
        }


        if (listener != null) {
            // Generated ids fall in a range that aapt resource ids never use, so a row id cannot
            // match the button container ids onClick tests first.
            rootView.setId(View.generateViewId());
            mCustomContentListeners.append(rootView.getId(), listener);
            rootView.setOnClickListener(this);
        }
    }

    public void addText(Context context, int id, int colorId, int tag, OnClickListener listener) {
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }

        final View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_text_view, mCustomContent, false);
        rootView.setTag(tag);
        final TextView tv_dialog = (TextView) rootView.findViewById(R.id.tv_dialog);
        tv_dialog.setText(id);
        tv_dialog.setTextColor(context.getResources().getColor(colorId));
        mCustomContent.addView(rootView);

        if (mCustomContentListeners == null && listener != null) {
            mCustomContentListeners = new SparseArray<>();
        }


        if (listener != null) {
            rootView.setId(View.generateViewId());
            mCustomContentListeners.append(rootView.getId(), listener);
            rootView.setOnClickListener(this);
            // Clickable text rows get at least the min_touch_size height; rows without a listener
            // keep their natural height.
            rootView.setMinimumHeight((int) context.getResources().getDimension(R.dimen.min_touch_size));
        }
    }

    /**
     * The list field must be assigned before adjustListViewHeightBasedOnChildren, which returns
     * early while it is null. The height is worked out here, while the views are still being
     * built, not when the dialog is laid out.
     */
    public void addExpandableList(Context context, BaseExpandableListAdapter expandableListAdapter) {
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }

        final View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_expandable_list, mCustomContent, false);
        mCustomContent.addView(rootView);
        // Only the most recently added list is tracked, so a second call redirects height, expand
        // and collapse handling to the new list.
        mExpandableListView = (ExpandableListView) rootView.findViewById(R.id.elv_detection_list);
        mExpandableListView.setAdapter(expandableListAdapter);
        mExpandableListView.setOnGroupExpandListener(this);
        adjustListViewHeightBasedOnChildren(expandableListAdapter);

    }

    /**
     * The view is added as given, with no tag or listener registration. addView throws
     * IllegalStateException if the view already has a parent.
     */
    public void addCustomView(Context context, View view) {
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }

        mCustomContent.addView(view);
    }

    public void addCheckbox(Context context, int id, int colorId, int tag, OnClickListener listener) {
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }

        final View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_checkbox, mCustomContent, false);
        rootView.setTag(tag);
        final CheckBox cb_dialog = (CheckBox) rootView.findViewById(R.id.cb_dialog);
        cb_dialog.setText(id);
        cb_dialog.setTextColor(context.getResources().getColor(colorId));
        // Adds 20 raw pixels to the left padding, widening the gap between the box and its label.
        cb_dialog.setPadding(cb_dialog.getPaddingLeft() + 20, cb_dialog.getPaddingTop(), cb_dialog.getPaddingRight(), cb_dialog.getPaddingBottom());
        mCustomContent.addView(rootView);

        if (mCustomContentListeners == null && listener != null) {
            mCustomContentListeners = new SparseArray<>();
        }

        if (listener != null) {
            rootView.setId(View.generateViewId());
            mCustomContentListeners.append(rootView.getId(), listener);
            rootView.setOnClickListener(this);
        }
    }

    /**
     * A null listener keeps any listener set earlier. The button view is rebuilt on every call,
     * and textColor 0 falls back to the default colour rule in setButtons.
     */
    public void setPositiveButton(Context context, CharSequence text, int icon, int textColor, final OnClickListener listener) {

        if (listener != null) {
            mPositiveBtnClickListener = listener;
        }
        mPositiveBtn = buildBtnView(context, text, icon);
        mPositiveTextColor = textColor;
    }

    /**
     * Requires a positive button view to exist, built by setPositiveButton or by setButtons when
     * the view is created; otherwise mPositiveBtn is null.
     */
    public void setPositiveBtnText(int id) {
        TextView tv_txt = (TextView) mPositiveBtn.findViewById(R.id.btn_text);
        tv_txt.setText(id);
    }

    /**
     * Same pattern as the positive button: a null listener keeps the previous one, and the view is
     * rebuilt each time.
     */
    public void setNegativeButton(Context context, CharSequence text, int icon, final OnClickListener listener) {

        if (listener != null) {
            mNegativeBtnClickListener = listener;
        }
        mNegativeBtn = buildBtnView(context, text, icon);
    }

    public void setMiddleButton(Context context, CharSequence text, int icon, final OnClickListener listener) {

        if (listener != null) {
            mMiddleBtnClickListener = listener;
        }
        mMiddleBtn = buildBtnView(context, text, icon);
    }

    /**
     * Inflated with no parent, so the button gets its layout params only when it is added to a
     * container. Non-empty text with an icon shows the icon to the left of the text. An icon alone
     * shows the image and hides the text view. Neither leaves the layout as inflated.
     */
    private View buildBtnView(Context context, CharSequence text, int icon) {

        View btnLayout = LayoutInflater.from(context).inflate(R.layout.dialog_btn, null, false);
        if (!TextUtils.isEmpty(text)) {
            // case 1 : text available, add drawable on the left side if available
            final TextView btnTxt = (TextView) btnLayout.findViewById(R.id.btn_text);
            btnTxt.setText(text);

            if (icon != NO_RESOURCE) {
                btnTxt.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }
        } else if (icon != NO_RESOURCE) {
            // case 2 : icon without text
            final ImageView btnIcon = (ImageView) btnLayout.findViewById(R.id.btn_icon);
            btnIcon.setImageResource(icon);
            btnIcon.setVisibility(View.VISIBLE);
            btnLayout.findViewById(R.id.btn_text).setVisibility(View.GONE);
        }
        return btnLayout;
    }

    public void displayContentDivider(boolean displayContentDivider) {
        mDisplayContentDivider = displayContentDivider;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Example: a tap on the negative container matches btn_negative, runs its listener, and is not
     * in the map, so the dialog is dismissed. A tap on a clickable text row matches no fixed id
     * but is in the map, so its listener runs and the dialog stays open.
     */
    @Override
    public void onClick(View v) {
        boolean dismiss = true;

        if (v.getId() == R.id.btn_positive) {
            if (mPositiveBtnClickListener != null) {
                mPositiveBtnClickListener.onClick(v);
            }
        } else if (v.getId() == R.id.btn_negative) {
            if (mNegativeBtnClickListener != null) {
                mNegativeBtnClickListener.onClick(v);
            }
        } else if (v.getId() == R.id.btn_middle) {
            if (mMiddleBtnClickListener != null) {
                mMiddleBtnClickListener.onClick(v);
            }
        } else if (v.getId() == R.id.cb_dialog) {
            // Its listener, if any, runs once in the general check below.
            dismiss = false;
        }

        // Membership in the map, not a non-null listener, is what keeps the dialog open.
        if (mCustomContentListeners != null && mCustomContentListeners.indexOfKey(v.getId()) >= 0) {
            OnClickListener listener = mCustomContentListeners.get(v.getId(), null);
            if (listener != null) {
                listener.onClick(v);
            }
            dismiss = false;
        }

        if (dismiss) {
            dismiss();
        }
    }

    /**
     * Toggles a group. On expand, onGroupExpand collapses every other group; collapsing a group
     * that is already collapsed has no effect. This needs an expandable list to have been added.
     */
    public void onGroupClick(int groupPosition) {
        if (mExpandableListView.isGroupExpanded(groupPosition)) {
            mExpandableListView.collapseGroup(groupPosition);
        } else {
            mExpandableListView.expandGroup(groupPosition);
            onGroupExpand(groupPosition);
        }
    }

    /**
     * Keeps at most one group open by collapsing every other position. It does nothing when no
     * list was added.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        if (mExpandableListView != null) {
            for (int i = 0; i < mExpandableListView.getExpandableListAdapter().getGroupCount(); i++) {
                if (i != groupPosition)
                    mExpandableListView.collapseGroup(i);
            }
        }
    }

    /**
     * Holds one dialog created up front; every setter mutates it at once. create and show both
     * return that same instance, so a change made after show only affects fields read when the
     * view is next created.
     */
    public static class Builder {
        private final BrariliaDialog mDialog = new BrariliaDialog();
        private Context mContext;

        /**
         * The activity serves as the context for every string, drawable and inflation the Builder
         * triggers.
         */
        public Builder(FragmentActivity activity) {
            mContext = activity;
        }

        public Builder setCancelable(boolean flag) {
            mDialog.setCancelable(flag);
            return this;
        }

        public Builder setDimBehind(boolean dimBehind) {
            mDialog.setDimBehind(dimBehind);
            return this;
        }

        public Builder setTitle(int stringRid) {
            return setTitle(mContext.getString(stringRid));
        }

        public Builder setTitle(CharSequence title) {
            mDialog.setTitle(title);
            return this;
        }

        public Builder setIcon(int resId) {
            // The drawable is loaded at once through Resources.getDrawable.
            return setIcon(mContext.getResources().getDrawable(resId));
        }

        public Builder setIcon(Drawable drawable) {
            mDialog.setIcon(drawable);
            return this;
        }

        public Builder setDesc(int stringRid) {
            return setDesc(mContext.getString(stringRid));
        }

        public Builder setDesc(int stringRid, int gravity) {
            return setDesc(mContext.getString(stringRid), gravity);
        }

        public Builder setDesc(CharSequence desc) {
            // A description without an explicit gravity is centred.
            return setDesc(desc, DEFAULT_DESC_GRAVITY);
        }

        public Builder setDesc(CharSequence desc, int gravity) {
            mDialog.setDesc(desc, gravity);
            return this;
        }

        public Builder addImage(int resId) {
            // Tag 0 and a null listener give a row that is not clickable and not in the listener
            // map.
            return addImage(resId, 0, null);
        }

        public Builder addImage(int resId, int tag, OnClickListener listener) {
            mDialog.addImage(mContext, resId, tag, listener);
            return this;
        }

        public Builder addText(int stringRId) {
            // Plain text rows use the dialog_desc_text colour resource.
            return addText(stringRId, R.color.dialog_desc_text);
        }

        public Builder addText(int stringRId, int colorId) {
            return addText(stringRId, colorId, 0, null);
        }

        public Builder addText(int stringRId, int colorId, int tag, OnClickListener listener) {
            mDialog.addText(mContext, stringRId, colorId, tag, listener);
            return this;
        }

        public Builder addCheckbox(int stringRId) {
            return addCheckbox(stringRId, R.color.dialog_desc_text, 0, null);
        }

        public Builder addCheckbox(int stringRId, int colorId) {
            return addCheckbox(stringRId, colorId, 0, null);
        }

        public Builder addCheckbox(int stringRId, OnClickListener listener) {
            return addCheckbox(stringRId, R.color.dialog_desc_text, 0, listener);
        }

        public Builder addCheckbox(int stringRId, int colorId, int tag, OnClickListener listener) {
            mDialog.addCheckbox(mContext, stringRId, colorId, tag, listener);
            return this;
        }

        public Builder setPositiveButton() {
            return setPositiveButton(R.string.OK);
        }

        public Builder setPositiveButton(int stringRid) {
            return setPositiveButton(stringRid, null);
        }

        public Builder setPositiveButton(int stringRid, final OnClickListener listener) {
            // NO_RESOURCE serves as both "no icon" and a zero text colour, so the default colour
            // rule in setButtons applies.
            return setPositiveButton(mContext.getString(stringRid), NO_RESOURCE, NO_RESOURCE, listener);
        }

        public Builder setPositiveButton(final CharSequence text, final OnClickListener listener, int textColor) {
            return setPositiveButton(text, NO_RESOURCE, textColor, listener);
        }

        public Builder setPositiveButton(int stringRid, int icon, final OnClickListener listener) {
            return setPositiveButton(mContext.getString(stringRid), icon, NO_RESOURCE, listener);
        }

        public Builder setPositiveButton(final CharSequence text, int icon, final OnClickListener listener) {
            return setPositiveButton(text, icon, NO_RESOURCE, listener);
        }

        public Builder setPositiveButton(final CharSequence text, int icon, int textColor, final OnClickListener listener) {
            mDialog.setPositiveButton(mContext, text, icon, textColor, listener);
            return this;
        }

        public Builder setNegativeButton() {
            // With no arguments, the negative button shows the Cancel string and has no listener,
            // so a tap only dismisses.
            return setNegativeButton(R.string.Cancel);
        }

        public Builder setNegativeButton(int stringRId) {
            return setNegativeButton(stringRId, null);
        }

        public Builder setNegativeButton(int stringRId, final OnClickListener listener) {
            return setNegativeButton(mContext.getString(stringRId), NO_RESOURCE, listener);
        }

        public Builder setNegativeButton(int stringRId, int icon, final OnClickListener listener) {
            return setNegativeButton(mContext.getString(stringRId), icon, listener);
        }

        public Builder setNegativeButton(final CharSequence text, int icon, final OnClickListener listener) {
            mDialog.setNegativeButton(mContext, text, icon, listener);
            return this;
        }

        public Builder setMiddleButton(int stringRId) {
            return setMiddleButton(stringRId, null);
        }

        public Builder setMiddleButton(int stringRId, final OnClickListener listener) {
            return setMiddleButton(mContext.getString(stringRId), NO_RESOURCE, listener);
        }

        public Builder setMiddleButton(int stringRId, int icon, final OnClickListener listener) {
            return setMiddleButton(mContext.getString(stringRId), icon, listener);
        }

        public Builder setMiddleButton(final CharSequence text, int icon, final OnClickListener listener) {
            mDialog.setMiddleButton(mContext, text, icon, listener);
            return this;
        }

        public Builder addExpandableList(BaseExpandableListAdapter expandableListAdapter) {
            mDialog.addExpandableList(mContext, expandableListAdapter);
            return this;
        }

        public Builder addCustomView(View v) {
            mDialog.addCustomView(mContext, v);
            return this;
        }

        public Builder displayContentDivider(boolean displayContentDivider) {
            mDialog.displayContentDivider(displayContentDivider);
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            mDialog.setOnDismissListener(onDismissListener);
            return this;
        }

        public Builder setNoButtons(boolean b) {
            // Writes the field directly, since the dialog has no setter for it.
            mDialog.mNoButtons = b;
            return this;
        }

        public BrariliaDialog create() {
            // Returns the same instance the Builder kept mutating, without showing it.
            final BrariliaDialog dialog = mDialog;
            return dialog;
        }

        /**
         * Shows the dialog under TAG and returns it, so the caller can keep a reference, for
         * example to call setPositiveBtnText later.
         */
        public BrariliaDialog show(FragmentManager fragmentManager) {
            final BrariliaDialog dialog = mDialog;
            dialog.show(fragmentManager);
            return dialog;
        }
    }


}
