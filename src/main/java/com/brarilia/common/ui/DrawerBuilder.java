/*
 * Builds a navigation-drawer view from R.layout.drawer_layout through chained setters, each
 * returning this, then attaches it to a container with build. The hosting Activity must implement
 * DrawerClickListener. The builder registers itself as the click listener of the back button, the
 * three share buttons and every menu item, and forwards each click with a number. Menu items carry
 * their insertion order as a tag, starting at 0, while other clicked views report their view id.
 * Each profile setter makes its view visible, and hideProfileInfo hides the picture, email and
 * name again.
 */
package com.brarilia.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarilia.common.R;

public class DrawerBuilder implements View.OnClickListener {
    private DrawerClickListener mListener;
    private final ScrollView mLayout;
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * The next tag for addMenuItem. Only menu items advance it; dividers, spacers and custom
     * content do not.
     */
    private int mMenuIdx;

    public DrawerBuilder(Activity context) {
        try {
            // The cast checks the contract up front. A failed cast is rethrown with a message
            // naming the activity and the interface it lacks.
            mListener = (DrawerClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + DrawerClickListener.class.getSimpleName());
        }

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Inflated without a parent, so the layout stays detached until build adds it to a
        // container.
        mLayout = (ScrollView) mInflater.inflate(R.layout.drawer_layout, null, false);
        mMenuIdx = 0;
        mLayout.findViewById(R.id.drawer_back).setOnClickListener(this);
        mLayout.findViewById(R.id.share_facebook_button).setOnClickListener(this);
        mLayout.findViewById(R.id.share_twitter_button).setOnClickListener(this);
        mLayout.findViewById(R.id.share_gplus_button).setOnClickListener(this);
    }

    public DrawerBuilder setIcon(int resId) {
        ((ImageView) mLayout.findViewById(R.id.icon)).setImageResource(resId);
        return this;
    }

    public DrawerBuilder setHeaderBackground(int resId) {
        ((ImageView) mLayout.findViewById(R.id.header_background)).setImageResource(resId);
        return this;
    }

    public DrawerBuilder setProfileName(String name) {
        TextView profileName = (TextView) mLayout.findViewById(R.id.profile_name);
        profileName.setText(name);
        profileName.setVisibility(View.VISIBLE);
        return this;
    }

    public DrawerBuilder setProfileEmail(String email) {
        TextView profileEmail = (TextView) mLayout.findViewById(R.id.profile_email);
        profileEmail.setText(email);
        profileEmail.setVisibility(View.VISIBLE);
        return this;
    }

    public DrawerBuilder setProfilePic(Bitmap profilePic) {
        if(profilePic != null) {
            // Scaled to a square of drawer_profile_image_size, with the float dimension truncated
            // to int. A null bitmap leaves the picture view unchanged.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(profilePic, (int) mContext.getResources().getDimension(R.dimen.drawer_profile_image_size), (int) mContext.getResources().getDimension(R.dimen.drawer_profile_image_size), true);
            int margin = (int) mContext.getResources().getDimension(R.dimen.drawer_profile_margin);
            RoundDrawable roundDrawable = new RoundDrawable(scaledBitmap, margin, false);
            ImageView pictureView = (ImageView) mLayout.findViewById(R.id.profile_pic);
            pictureView.setVisibility(View.VISIBLE);
            pictureView.setImageDrawable(roundDrawable);
        }
        return this;
    }

    public DrawerBuilder hideProfileInfo() {
        mLayout.findViewById(R.id.profile_pic).setVisibility(View.GONE);
        mLayout.findViewById(R.id.profile_email).setVisibility(View.GONE);
        mLayout.findViewById(R.id.profile_name).setVisibility(View.GONE);
        return this;
    }

    /**
     * The decoded bitmap is recycled right after use. That only holds while setProfilePic(Bitmap)
     * keeps the scaled copy and not the source. decodeResource can return null for a non-bitmap
     * resource, and then nothing is set or recycled.
     */
    public DrawerBuilder setProfilePic(int drawableResId) {
        Bitmap profilePicture = BitmapFactory.decodeResource(mContext.getResources(), drawableResId);
        setProfilePic(profilePicture);
        if (profilePicture != null) {
            profilePicture.recycle();
        }
        return this;
    }

    public DrawerBuilder addMenuItem(int iconResId, int labelResId) {
        ViewGroup drawerContent = (ViewGroup) mLayout.findViewById(R.id.drawer_content);
        // Inflated against drawerContent to get its layout params but not attached, since addView
        // follows.
        ViewGroup item = (ViewGroup) mInflater.inflate(R.layout.drawer_item, drawerContent, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageResource(iconResId);
        ((TextView) item.findViewById(R.id.label)).setText(labelResId);
        // Takes the value before the increment, so the first item gets 0, the second 1, and so on.
        // onClick casts this tag to int.
        item.setTag(mMenuIdx++);
        item.setOnClickListener(this);
        drawerContent.addView(item);
        return this;
    }

    public DrawerBuilder addCustomContent(View content) {
        ViewGroup drawerContent = (ViewGroup) mLayout.findViewById(R.id.drawer_content);
        // Custom views get no tag or listener and use up no menu index.
        drawerContent.addView(content);
        return this;
    }

    public DrawerBuilder addDivider() {
        ViewGroup drawerContent = (ViewGroup) mLayout.findViewById(R.id.drawer_content);
        View divider = mInflater.inflate(R.layout.drawer_divider, drawerContent, false);
        drawerContent.addView(divider);
        return this;
    }

    public DrawerBuilder setShareDescription(int postTextId) {
        TextView postText = (TextView) mLayout.findViewById(R.id.share_desc);
        postText.setText(postTextId);
        return this;
    }

    public DrawerBuilder hideShareSection() {
        mLayout.findViewById(R.id.share_content).setVisibility(View.GONE);
        return this;
    }

    public DrawerBuilder addEmptyItem() {
        ViewGroup drawerContent = (ViewGroup) mLayout.findViewById(R.id.drawer_content);
        View divider = mInflater.inflate(R.layout.drawer_spacer, drawerContent, false);
        drawerContent.addView(divider);
        return this;
    }

    public DrawerBuilder build(ViewGroup container) {
        // Call it once: the layout can have only one parent, and Android refuses to add a view
        // that already has one.
        container.addView(mLayout);
        return this;
    }

    @Override
    public void onClick(View v) {
        // A menu item passes its tag, so the third item gives 2. A view without a tag, such as the
        // back button when its layout sets none, passes its id, for example R.id.drawer_back.
        mListener.onDrawerClickListener(v, v.getTag() == null ? v.getId() : (int) v.getTag());
    }

    public View getMainLayout() {
        return mLayout;
    }

    /**
     * Looked up on each call. Menu items, dividers, spacers and custom content are all appended to
     * this container.
     */
    public ViewGroup getContentLayout() {
        return (ViewGroup) mLayout.findViewById(R.id.drawer_content);
    }

    public interface DrawerClickListener {
        void onDrawerClickListener(View view, int menuIdx);
    }
}
