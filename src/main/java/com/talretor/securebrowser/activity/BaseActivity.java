package com.talretor.securebrowser.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.custom.WebVideoHelper;
import com.talretor.securebrowser.eventbus_pojo.UploadingMsg;
import com.talretor.securebrowser.fragment.FragmentHome;
import com.talretor.securebrowser.fragment.ParentFragment;
import com.talretor.securebrowser.helpers.DownloadHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;

import de.greenrobot.event.EventBus;

/**
 * Base of the browser screen. It inflates the screen's layout into parentView, owns the two
 * loaders (the screen-wide one shown until billing has answered, and the page loader), swaps the
 * screens in fragment_container, places the first tab, and handles back, file-picker results and
 * the storage permission a download waits for. Billing comes from AppPurchaseActivity.
 */
public abstract class BaseActivity extends AppPurchaseActivity {

    /** Root of the inflated layout; set before onCreate returns to the subclass. */
    protected View parentView;
    /** True once setData has placed the first tab, so it is placed only once. */
    protected boolean isDataSetledEarlier;

    private View activityLoader;
    private View finzenLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored: the tabs come back from the tab table instead.
        super.onCreate(null);
        parentView = getLayoutInflater().inflate(R.layout.activity_home, null);
        setContentView(parentView);
        activityLoader = parentView.findViewById(R.id.activity_loader);
        finzenLoader = parentView.findViewById(R.id.finzen_loader);
        if (this instanceof View.OnClickListener) {
            View.OnClickListener listener = (View.OnClickListener) this;
            parentView.findViewById(R.id.lyt_tracker_count).setOnClickListener(listener);
            parentView.findViewById(R.id.txt_tracker_count).setOnClickListener(listener);
        }
        activityLevelLoader(View.VISIBLE);
    }

    /** Screen-wide loader: up until billing has answered, and for work such as deleting tabs. */
    public void activityLevelLoader(int visibility) {
        activityLoader.setVisibility(visibility);
    }

    /**
     * Page loader. It is shown for the tab in front (or for any tab while a forced load runs, see
     * GlobalVariables.forceLoader); hiding it ends a forced load.
     */
    public void finzenLoaderVisibility(int visibility, FragmentHome fragment) {
        if (visibility == View.VISIBLE) {
            boolean forTabInFront = fragment == null || fragment == GlobalVariables.getInstnace().currentHomeFragment;
            if (!forTabInFront && !GlobalVariables.getInstnace().forceLoader) {
                return;
            }
        } else {
            GlobalVariables.getInstnace().forceLoader = false;
        }
        finzenLoader.setVisibility(visibility);
    }

    public boolean isLoaderVisible() {
        return finzenLoader.getVisibility() == View.VISIBLE;
    }

    public boolean isPortraitOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isLandscapedOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Shows the screen in fragment_container, optionally undoable with back. */
    public void changeFragment(Fragment fragment, boolean addToBackStack, String tag, String name) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(name);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Places the first tab. It restores the newest stored tab or opens the home page, and is filed
     * in the tab map once its id is known.
     */
    protected void setData() {
        isDataSetledEarlier = true;
        GlobalVariables.getInstnace().isHomeActivityCalled = true;
        GlobalVariables.getInstnace().isFirstFragmentIdFixed = false;
        ParentFragment home = (ParentFragment) ParentFragment.newInstance("", false, "DKEY_HOME");
        home.clearAllFragments();
        String name = FragmentHome.class.getSimpleName();
        changeFragment(home, false, name, name);
    }

    /** Closes every screen above the tabs and shows the tab in front. */
    protected void openBrowserHome() {
        FragmentHome current = GlobalVariables.getInstnace().currentHomeFragment;
        if (current == null) {
            setData();
            return;
        }
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String name = FragmentHome.class.getSimpleName();
        changeFragment(current, false, name, name);
    }

    /** Closes a screen opened over the tabs and shows the given tab again. */
    public void hideNormalFragment(Fragment fragment, FragmentHome home) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        if (home != null) {
            String name = FragmentHome.class.getSimpleName();
            changeFragment(home, false, name, name);
        }
    }

    /**
     * The screen in front handles back first (a tab goes back in its history); while a back is
     * being handled, taps in lists are ignored for half a second.
     */
    @Override
    public void onBackPressed() {
        GlobalVariables.getInstnace().justBackPressed = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GlobalVariables.getInstnace().justBackPressed = false;
            }
        }, 500);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof ParentFragment && ((ParentFragment) current).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** A file picked for a page goes to the waiting tab as an UploadingMsg; cancel sends nothing picked. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WebVideoHelper.FILE_CHOOSER_REQUEST) {
            Uri single = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            Uri[] all = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            EventBus.getDefault().post(new UploadingMsg(single, all));
        }
    }

    /** Once storage may be written, the download the page offered is started. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                GlobalVariables globals = GlobalVariables.getInstnace();
                DownloadHelper.getInstance().downloadFile(this, null, globals.downloadURL, globals.downloadfileName);
            }
        }
    }
}
