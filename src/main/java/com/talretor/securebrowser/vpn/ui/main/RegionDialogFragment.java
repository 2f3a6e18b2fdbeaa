/*
 * Shows a dialog for picking a VPN server region from the servers stored in the app's content
 * provider. A CursorLoader on the server URI triggers initRegions, and each rebuild goes through
 * getRegionsList, which refills the shared mRegionList and marks the last used server as selected.
 * A ListView item click sends the region to the parent VpnHomeFragment at once, while the
 * adapter's row listener only records a pending VPNServer and moves the radio selection. Done
 * passes that pending server to the RegionSelectedLinstener for paid users; others get a prompt
 * offering an upgrade or the first listed region.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.database.BrariliaVpnContentProvider;
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.controller.model.RegionModel;
import com.talretor.securebrowser.vpn.ui.authentication.SetupAccountActivity;
import com.talretor.securebrowser.vpn.util.AutoClose;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.TrafficController;

import java.util.ArrayList;
import java.util.List;

public class RegionDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    public static final String TAG = RegionDialogFragment.class.getSimpleName();
    /**
     * Taken once when the class loads, so every instance of this dialog uses the same loader id.
     */
    protected static int LOADER_ID = BrariliaVpnContentProvider.getUniqueLoaderId();
    /**
     * Shared list that getRegionsList refills in place and returns; the adapter, both click paths
     * and the fallback in onClickDone all read this same instance.
     */
    List<RegionModel> mRegionList = new ArrayList<RegionModel>();
    private RegionAdapter mAdapter;
    private TextView tvCancel;
    private TextView tvUpdrade;
    private TextView tvDone;
    private LinearLayout ll_two_buttons;
    private RegionSelectedLinstener linstener;
    private String selectedServer;
    /**
     * Pending choice set by refreshDialogList; it stays null until a row is tapped, and
     * onClickDone passes it on as it is.
     */
    private VPNServer vpnServer;

    public RegionDialogFragment() {
    }

    /**
     * When the system recreates the fragment it uses the no-argument constructor, so linstener is
     * null then and the Done and fallback paths skip the callback.
     */
    @SuppressLint("ValidFragment")
    public RegionDialogFragment(RegionSelectedLinstener regionSelectedLinstener) {
        this.linstener = regionSelectedLinstener;
    }

    public void setSelectedServer(String selectedServer) {
        this.selectedServer = selectedServer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader watches the server table, and each load result rebuilds the list through
        // onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_region, container, false);
        // FEATURE_NO_TITLE has to be requested before the dialog's content is set up, so it comes
        // before the window is changed.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getDialog().getWindow();
        if (window != null) {

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(ResourceHelper.getInstance().getColor(R.color.transparent)));
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Dims the screen behind the dialog to half strength.
            windowParams.dimAmount = 0.50f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int displayWidth = dm.widthPixels;
            int displayHeight = dm.heightPixels;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// Transparent background

            // Width is seven eighths of the screen, so a 1080 px wide display gives a 945 px
            // dialog; the height follows the content.
            window.setLayout(((displayWidth * 7) / 8), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Touches outside the dialog do not cancel it.
        getDialog().setCanceledOnTouchOutside(false);

        ListView mListView = (ListView) rootView.findViewById(R.id.regionList);
        tvCancel = (TextView) rootView.findViewById(R.id.tv_cancel);
        tvUpdrade = (TextView) rootView.findViewById(R.id.tv_upgrade);
        tvDone = (TextView) rootView.findViewById(R.id.tv_reginal_dialog_done);
        ll_two_buttons = (LinearLayout) rootView.findViewById(R.id.ll_two_buttons);
        tvCancel.setOnClickListener(this);
        tvUpdrade.setOnClickListener(this);
        tvDone.setOnClickListener(this);

        // getRegionsList returns mRegionList itself, so the adapter holds that list and later
        // refills change its data directly.
        mAdapter = new RegionAdapter(getActivity(), getRegionsList(getActivity()), RegionDialogFragment.this);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                RegionModel region = mAdapter.getItem(position);

                VpnHomeFragment vpnHomeFragment = getMainActivityFragment();
                if (vpnHomeFragment != null) {
                    if (region != null) {
                        // This path hands the region to the parent fragment right away, unlike
                        // refreshDialogList, which holds it until Done.
                        vpnHomeFragment.setSelectedRegion(region.getId(), region.getRegion(), region.getTitle(), 0);
                    }
                    // This rebuilds mRegionList from the database, so positions match only while
                    // the server order stays the same.
                    List<RegionModel> regionModelList = getRegionsList(getContext());
                    for (int regionPosition = 0; regionPosition < regionModelList.size(); regionPosition++) {
                        if (regionPosition == position) {
                            regionModelList.get(regionPosition).setSelected(true);
                        } else {
                            regionModelList.get(regionPosition).setSelected(false);
                        }
                    }
                    mAdapter.notifyAdapter(regionModelList);
                }


            }
        });
        return rootView;
    }

    /**
     * Called from the adapter's row listener with the tapped position; it stores the choice in
     * vpnServer and redraws the radio buttons, and the connection is left unchanged until Done.
     */
    protected void refreshDialogList(final int clickedPos) {
        RegionModel region = mAdapter.getItem(clickedPos);
        VpnHomeFragment vpnHomeFragment = getMainActivityFragment();

        // Needs a parent VpnHomeFragment; without one the tap changes nothing.
        if (vpnHomeFragment != null) {
            if (region != null) {
                vpnServer = new VPNServer(region.getId(), region.getRegion(), region.getTitle());
            }
            // The rebuild first marks the last used server, then the loop overrides the flags so
            // only the tapped index is checked; for example, tapping position 2 of 5 leaves only
            // item 2 selected.
            List<RegionModel> regionModelList = getRegionsList(getContext());
            for (int regionPosition = 0; regionPosition < regionModelList.size(); regionPosition++) {
                if (regionPosition == clickedPos) {
                    regionModelList.get(regionPosition).setSelected(true);
                } else {
                    regionModelList.get(regionPosition).setSelected(false);
                }
            }
            mAdapter.notifyAdapter(regionModelList);
        }
    }

    public void initRegions(Context context) {
        // Before onCreateView has created the adapter there is nothing to refresh, so load results
        // arriving earlier are dropped.
        if (mAdapter != null) {
            // clear also empties mRegionList, which the adapter shares, before it is filled again
            // below from the copy.
            List<RegionModel> regionList = new ArrayList<RegionModel>(getRegionsList(context));
            mAdapter.clear();
            mAdapter.addAll(regionList);
            mAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Runs two queries: the last used server's name, then all servers, marking each row whose
     * title matches that name, ignoring case.
     */
    private List<RegionModel> getRegionsList(Context context) {

        String lastUsedServer = TalretorVpnPrefs.getLastUsedServer(getContext());
        String setServerName = null;
        if (!TextUtils.isEmpty(lastUsedServer)) {
            Cursor mCursorServer = new ContentProviderClient().getServer(getContext(), lastUsedServer);
            if (mCursorServer != null) {
                if (mCursorServer.moveToNext()) {
                    mCursorServer.getLong(mCursorServer.getColumnIndex("_id"));
                    setServerName = mCursorServer.getString(mCursorServer.getColumnIndex("name"));
                }
                AutoClose.closeSilently(mCursorServer);
            }
        }

        // An empty name stands in when no last server is stored or found, so only a row with an
        // empty title could match.
        if (TextUtils.isEmpty(setServerName)) {
            setServerName = "";
        }

        Cursor mCursor = new ContentProviderClient().getAllServers(context);
        if (mCursor != null) {
            // The list is cleared only when the query returned a cursor; otherwise the previous
            // contents are returned unchanged.
            mRegionList.clear();

            while (mCursor.moveToNext()) {

                RegionModel model = new RegionModel();
                model.setId(mCursor.getLong(mCursor.getColumnIndex("_id")));
                model.setRegion(mCursor.getString(mCursor.getColumnIndex("region")));
                model.setTitle(mCursor.getString(mCursor.getColumnIndex("name")));
                if (model.getTitle().equalsIgnoreCase(setServerName)) {
                    model.setSelected(true);
                } else {
                    model.setSelected(false);
                }

                mRegionList.add(model);
            }

            AutoClose.closeSilently(mCursor);
        } else {
            Logger.logE(TAG, "Database request failed");
        }

        return mRegionList;
    }

    /**
     * Returns null when the dialog has no parent fragment; a parent of another type throws
     * ClassCastException.
     */
    private VpnHomeFragment getMainActivityFragment() {
        return (VpnHomeFragment) getParentFragment();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loaded cursor itself is not used; its arrival only triggers a fresh query in
        // initRegions.
        return new CursorLoader(getActivity(), BrariliaVpnContentProvider.getServerUri(), null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Skips results that arrive after the fragment was removed, when getActivity may return
        // null.
        if (isAdded()) {
            initRegions(getActivity());

        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                onClickCancel();
                break;
            case R.id.tv_upgrade:
                onClickUpgrade();
                break;
            case R.id.tv_reginal_dialog_done:
                onClickDone();
                break;

            default:
                break;
        }
    }

    /**
     * Registered users go to the parent fragment's upgrade flow; others are sent to account setup
     * with request code 117 and a sign-up action.
     */
    private void onClickUpgrade() {
        boolean isRegisteredTrafficController = TrafficController.getInstance(TalretorVPNApplication.getInstance().getApplicationContext()).isRegistered();
        if (isRegisteredTrafficController) {
            getMainActivityFragment().onClickUpgrade(false, false);
        } else {
            SetupAccountActivity.newLoginInstanceForResult(getActivity(), 117, "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP");
        }
    }

    private void onClickCancel() {
        dismiss();
    }

    /**
     * Paid users close the dialog and receive the pending vpnServer, which is null if no row was
     * tapped.
     */
    private void onClickDone() {
        if (TrafficController.getInstance(
                TalretorVPNApplication.getInstance()
                        .getApplicationContext())
                .isPaid()) {
            onClickCancel();
            if (linstener != null) {
                linstener.regionSelected(vpnServer);
            }
        } else {
            // Free users get a prompt: the negative choice falls back to the first server in
            // mRegionList, the positive one closes the dialog and starts the upgrade path.
            new AppEndDialogueBuilder(getContext())
                    .setMessage(PlistHelper.getInstance().getVpnLocationChangeAlert())
                    .setPositiveButton(PlistHelper.vpnLocationChangeAlertOkBtn)
                    .setNegativeButton(PlistHelper.vpnLocationChangeAlertCBtn)
                    .setDialogClickListener(new AppEndDialogueBuilder.NegativeClickListener() {
                        @Override
                        public void onNegativeClick() {
                            // With an empty list no fallback server is sent, but the dialog still
                            // closes.
                            if (linstener != null && mRegionList != null && mRegionList.size() > 0) {
                                linstener.regionSelected(new VPNServer(mRegionList.get(0)));
                            }
                            onClickCancel();
                        }
                    })
                    .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                                                @Override
                                                public void onPositivClick() {
                                                    onClickCancel();
                                                    onClickUpgrade();
                                                }

                                            }
                    ).show();
        }
    }

    /**
     * Paid users see only the Done button; others see the two-button row in its place.
     */
    private void setUpgradeBtnVisibility() {
        if (TrafficController.getInstance(
                TalretorVPNApplication.getInstance()
                        .getApplicationContext())
                .isPaid()) {
            ll_two_buttons.setVisibility(View.GONE);
            tvDone.setVisibility(View.VISIBLE);
        } else {
            ll_two_buttons.setVisibility(View.VISIBLE);
            tvDone.setVisibility(View.GONE);
        }
    }

    public interface RegionSelectedLinstener {
        void regionSelected(VPNServer vpnServer);
    }

    /**
     * Carries the id, region and title of a chosen server to RegionSelectedLinstener; the second
     * constructor copies them from a RegionModel.
     */
    class VPNServer {
        Long id;
        String region;
        String title;

        VPNServer(Long id, String region, String title) {
            this.id = id;
            this.region = region;
            this.title = title;
        }

        VPNServer(RegionModel regionModel) {
            this.id = regionModel.getId();
            this.region = regionModel.getRegion();
            this.title = regionModel.getTitle();
        }
    }
}
