/*
 * Shows the saved browser tabs as two lists, normal and private, and lets the user reopen, delete
 * or clear them. Tab rows are loaded from the database, reversed, and split by whether their type
 * is empty (normal) or not (private). A two-page pager picks which list and theme are shown, and
 * isPrivate follows the selected page. Reopening a tab below the top re-inserts its row under a
 * new key and moves any open fragment to that key before opening it. Deleting removes the row, its
 * open fragment and its list entries together. Opening, deleting and clearing are skipped while
 * the global justBackPressed flag is set.
 */
package com.talretor.securebrowser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talretor.securebrowser.CustomPagerAdapter;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.TabHistoryAdapter;
import com.talretor.securebrowser.application.AnalyticsApplication;
import com.talretor.securebrowser.helpers.DbHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import webHistoryDatabase.tabhistory;

public class FragmentTabs extends ParentFragment implements View.OnClickListener {
    private ViewPager pager;
    private TabLayout tabs;
    /**
     * True while the private page is selected; the clear, more-option and back actions read it to
     * choose the private or normal path.
     */
    private boolean isPrivate;
    private RecyclerView rv_tabs, rv_private;
    private ImageView clearHistory,moreOption;
    private View parentView;
    /**
     * Every tab row from the database in reversed order; the two page lists are filtered from it,
     * and deletes remove entries from both.
     */
    private List<tabhistory> tabhistoryList = new ArrayList<>();

    /**
     * Rebuilt from tabhistoryList each time a page is selected, so they hold the same row objects
     * as the combined list; remove(history) therefore finds the row in both.
     */
    private List<tabhistory> privateList, nonPrivateList;
    private TabHistoryAdapter privateAdapter, nonPrivateAdapter;
    private static final String PRIVATE = "PRIVATE";

    public FragmentTabs() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.tab_history_n, container, false);
        // Views must be looked up here because onActivityCreated uses pager, tabs and both
        // RecyclerViews straight away.
        setReferences(parentView);
        return parentView;
    }

    private void setReferences(View view) {
        pager = view.findViewById(R.id.viewpager);
        tabs = view.findViewById(R.id.tabs);
        rv_tabs = view.findViewById(R.id.rv_tabs);
        rv_private = view.findViewById(R.id.rv_private);
        clearHistory = view.findViewById(R.id.clearHistory);
        moreOption = view.findViewById(R.id.iv_more_option);
        // The more-option button is always shown on this screen; it opens a new tab of the current
        // kind.
        moreOption.setVisibility(View.VISIBLE);
        clearHistory.setOnClickListener(this);
        moreOption.setOnClickListener(this);
        view.findViewById(R.id.tv_tabu).setOnClickListener(this);
        view.findViewById(R.id.tv_tabu_private).setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set before the data is loaded because a ViewPager ignores setCurrentItem
        // until it has an adapter with pages, and the select methods call it.
        setPager(pager);
        tabHistoryDataSet();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tabu:
                onClickNewTab();
                break;
            case R.id.tv_tabu_private:
                onClickTabPrivate();
                break;
            case R.id.clearHistory:
                onClickClearHistory();
                break;
            case R.id.iv_more_option:
                onClickMoreOption();
                // The tracking event is logged only for the more-option button, after the tab has
                // been opened.
                LocalyticsTrackers.Companion.setBrowserNewTab();
                break;
        }
    }

    private void onClickClearHistory() {
        // A confirmation dialog is shown first, and only its positive button clears the list of
        // the current page.
        if (isPrivate) {
            showPrivateDialog();
        } else {
            showNonPrivateDialog();
        }
    }

    private void onClickMoreOption () {
        if (isPrivate) {
            onClickTabPrivate();
        } else {
            onClickNewTab();
        }
    }

    private void onClickNewTab() {
        // The tab screen is popped before the blank page opens, so the new tab is not shown on top
        // of this list.
        popCurrentFragment();
        openUrl("New Tab", "about:blank", false, null);
    }

    private void onClickTabPrivate() {
        popCurrentFragment();
        openUrl("New Private Tab", "about:blank", true, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setTheme() {
        // Every colour depends on isPrivate, so callers must set that flag before calling this
        // method.
        changeStatusBarColor(isPrivate ? R.color.content_color : R.color.col_status);
        getToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), isPrivate ? R.color.content_color : R.color.col_desc_w));
        parentView.setBackgroundColor(ResourceHelper.getInstance().getColor(isPrivate, R.color.content_color, R.color.white));
    }

    private void setTrashIcon(List<tabhistory> list) {
        // The trash icon is shown only when the list is non-null and has at least one row; an
        // empty list hides it with GONE.
        if (null != list && list.size() > 0) {
            clearHistory.setVisibility(View.VISIBLE);
        } else {
            clearHistory.setVisibility(View.GONE);
        }
    }

    private void tabHistoryDataSet() {
        // The old list is cleared, then replaced by a fresh database list that is reversed. For
        // example, rows returned as A, B, C are shown as C, B, A.
        tabhistoryList.clear();
        tabhistoryList = DbHelper.getInstnace().getTabList();
        Collections.reverse(tabhistoryList);
        // The private page opens first only when a current home fragment exists and is private; if
        // there is none, the normal page is used.
        if (GlobalVariables.getInstnace().currentHomeFragment != null && GlobalVariables.getInstnace().currentHomeFragment.isPrivate)
            selectPrivateTab();
        else
            selectNonPrivateTab();
    }

    private List<tabhistory> getNormalTabList(List<tabhistory> tabhistoryList) {
        List<tabhistory> normalList = new ArrayList<>();
        for (tabhistory history : tabhistoryList) {
            // A null or empty type marks a normal tab; any other value, whatever its text, counts
            // as private in getPrivateTabList.
            if (TextUtils.isEmpty(history.getType())) {
                normalList.add(history);
            }
        }
        return normalList;
    }

    private List<tabhistory> getPrivateTabList(List<tabhistory> tabhistoryList) {
        List<tabhistory> subSequentList = new ArrayList<>();
        for (tabhistory history : tabhistoryList) {
            if (!TextUtils.isEmpty(history.getType())) {
                subSequentList.add(history);
            }
        }
        return subSequentList;
    }

    private void setNonPrivateTabs() {
        // The flag is set before setTheme and the adapter are created, because both read it.
        isPrivate = false;
        nonPrivateList = getNormalTabList(tabhistoryList);
        setTheme();
        setTrashIcon(nonPrivateList);
        // A new adapter is built on each page selection, and its callbacks capture the list built
        // just above.
        nonPrivateAdapter = new TabHistoryAdapter(getContext(), nonPrivateList, isPrivate) {
            @Override
            public void onUrlClicks(View view, int position, String data) {
                // Negative positions, such as a row that is no longer bound, are ignored.
                if (position >= 0)
                    onUrlTabClick(position, nonPrivateList);
            }

            @Override
            public void onClickDel(View view, String data, int position) {
                // The guard covers a negative position, a null or empty list and a back press in
                // progress; otherwise the row is animated out and then deleted.
                if (position >= 0 && nonPrivateList != null && nonPrivateList.size() > 0
                        && !GlobalVariables.getInstnace().justBackPressed) {
                    notifyItemRemoved(position);
                    onUrlDel(data, nonPrivateList.get(position), nonPrivateList);
                }
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_tabs.setLayoutManager(layoutManager);
        rv_tabs.setAdapter(nonPrivateAdapter);
    }

    private void setPrivateTabs() {
        isPrivate = true;
        privateList = getPrivateTabList(tabhistoryList);
        setTheme();
        setTrashIcon(privateList);
        privateAdapter = new TabHistoryAdapter(getContext(), privateList, isPrivate) {
            @Override
            public void onUrlClicks(View view, int position, String data) {
                if (position >= 0)
                    onUrlTabClick(position, privateList);
            }

            @Override
            public void onClickDel(View view, String data, int position) {
                if (position >= 0 && privateList != null && privateList.size() > 0
                        && !GlobalVariables.getInstnace().justBackPressed) {
                    notifyItemRemoved(position);
                    onUrlDel(data, privateList.get(position), privateList);
                }
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_private.setLayoutManager(layoutManager);
        rv_private.setAdapter(privateAdapter);
    }

    private void onUrlTabClick(int position, List<tabhistory> tabhistories) {
        // A click that arrives during a back press is dropped, so no tab opens while the screen is
        // closing.
        if (!GlobalVariables.getInstnace().justBackPressed) {
            onClickTab(tabhistories.get(position).getId(), position, tabhistories);
        }
    }

    private void onUrlDel(String data, tabhistory history, List<tabhistory> list) {
        if (!GlobalVariables.getInstnace().justBackPressed) {
            // The loader covers the list while the fragment, the database row and the list entries
            // are removed.
            nonSecureLoaderVisibility(View.VISIBLE);
            // data must be the row id as decimal text; Long.valueOf throws NumberFormatException
            // for anything else.
            removeTabFromFragmentMap(Long.valueOf(data));
            if (DbHelper.getInstnace().getTabhistoryDao() != null)
                DbHelper.getInstnace().getTabhistoryDao().deleteByKey(Long.valueOf(data));
            // Removal is by object, so it matches the same instance in the page list and, two
            // lines below, in the combined list.
            list.remove(history);
            setTrashIcon(list);
            tabhistoryList.remove(history);
            // When no tabs of either kind remain, the saved last URL and id are reset and every
            // tab fragment is cleared.
            if (tabhistoryList == null || tabhistoryList.size() == 0) {
                UserPref.getInstance().setLastUrl("");
                UserPref.getInstance().setLastId(null);
                clearAllFragments();
            }
            // The loader is hidden after 500 ms on the Handler of the calling thread, which here
            // is the UI thread running the click.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nonSecureLoaderVisibility(View.GONE);
                }
            }, 500);
        }
    }

    private void clearAllPrivateTabs() {
        // Nothing happens for an empty list or during a back press, but the trash icon is still
        // refreshed at the end.
        if (privateList.size() > 0 && !GlobalVariables.getInstnace().justBackPressed) {
            nonSecureLoaderVisibility(View.VISIBLE);
            // Open private fragments are cleared before their rows are deleted.
            clearAllPrivateFragments();
            ArrayList<tabhistory> removeList = new ArrayList<>();
            // If the DAO is null, no row is collected, so both lists stay unchanged and only the
            // fragments are cleared.
            if (DbHelper.getInstnace().getTabhistoryDao() != null) {
                for (tabhistory model : privateList) {
                    removeList.add(model);
                    DbHelper.getInstnace().getTabhistoryDao().deleteByKey(model.getId());
                }
            }
            // Removal happens in a second loop over a copy because removing from privateList while
            // iterating it would throw ConcurrentModificationException.
            for (tabhistory model : removeList) {
                tabhistoryList.remove(model);
                privateList.remove(model);
                privateAdapter.notifyDataSetChanged();
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nonSecureLoaderVisibility(View.GONE);
                }
            }, 500);
        }
        setTrashIcon(privateList);
    }

    private void clearAllNonPrivateTabs() {
        // Same steps as clearAllPrivateTabs, applied to normal tabs and their fragments.
        if (nonPrivateList.size() > 0 && !GlobalVariables.getInstnace().justBackPressed) {
            nonSecureLoaderVisibility(View.VISIBLE);
            clearAllNonPrivateFragment();
            ArrayList<tabhistory> removeList = new ArrayList<>();
            if (DbHelper.getInstnace().getTabhistoryDao() != null) {
                for (tabhistory model : nonPrivateList) {
                    removeList.add(model);
                    DbHelper.getInstnace().getTabhistoryDao().deleteByKey(model.getId());
                }
            }
            // A copy is iterated for the same reason as in the private case, so nonPrivateList can
            // be changed safely.
            for (tabhistory model : removeList) {
                tabhistoryList.remove(model);
                nonPrivateList.remove(model);
                nonPrivateAdapter.notifyDataSetChanged();
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nonSecureLoaderVisibility(View.GONE);
                }
            }, 500);
        }
        setTrashIcon(nonPrivateList);
    }

    private void showPrivateDialog() {
        // The dialog only sets a listener for the positive button; choosing no leaves every tab in
        // place.
        new AppEndDialogueBuilder(getActivity())
                .setMessage(getString(R.string.delete_all_private_tab_msg))
                .setPositiveButton(getString(R.string.alert_yes))
                .setNegativeButton(getString(R.string.alert_no))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        clearAllPrivateTabs();
                    }
                }).show();
    }

    private void showNonPrivateDialog() {
        new AppEndDialogueBuilder(getActivity())
                .setMessage(getString(R.string.delete_all_tab_msg))
                .setPositiveButton(getString(R.string.alert_yes))
                .setNegativeButton(getString(R.string.alert_no))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        clearAllNonPrivateTabs();
                    }
                }).show();
    }

    private void onClickTab(Long mId, int position, List<tabhistory> list) {
        Long newId = mId;
        // Only tabs below the top of the list are re-inserted; the tab at position 0 keeps its
        // key.
        if (position > 0) {
            Long updatedId = updateList(mId);
            // When a new key is returned, an open fragment stored under the old key is moved to
            // the new one so it is reused. If the clone fails, the old id is used.
            if (updatedId != null && !updatedId.equals(mId)) {
                newId = updatedId;
                if (getFragmentMap().containsKey(mId)) {
                    updateFragmentId(mId, newId);
                }
            }
        }
        // Title, URL and type come from the list entry taken before re-insertion, not from the
        // cloned row.
        tabhistory historyModel = list.get(position);
        String url = historyModel.getUrl();
        if (TextUtils.isEmpty(url))
            url = "about:blank";
        // The private flag comes from the row type by the same empty-type rule used to split the
        // two lists.
        openTab(newId, historyModel.getPagetitle(), url, !TextUtils.isEmpty(historyModel.getType()), false, false);
    }

    private int getTabsCount() {
        // Counts every stored tab of both kinds by loading all rows through the application DAO
        // session.
        return AnalyticsApplication.daoSession.getTabhistoryDao().loadAll().size();
    }

    // Re-inserts a clone of the tab so it gets a new key, and returns that key
    private Long updateList(Long mId) {
        if (mId != null) {
            tabhistory historyModel = DbHelper.getInstnace().getTabHistoy(mId);
            tabhistory user = DbHelper.getInstnace().makeClone(historyModel);
            if (user != null) {
                // The old row is deleted before the clone is added, so the tab is stored only
                // once, under its new key.
                DbHelper.getInstnace().getTabhistoryDao().deleteByKey(mId);
                DbHelper.getInstnace().addTabHistory(user);
                DbHelper.getInstnace().getTabhistoryDao().getKey(user);
                return DbHelper.getInstnace().getTabhistoryDao().getKey(user);
            }
        }
        return null;
    }

    private void removeTabFromFragmentMap(Long mId) {
        // The fragment is removed only when the activity check passes and the map holds a non-null
        // fragment for this id; map and fragment are then dropped together.
        if (NativeHelper.getInstnace().checkActivity(getActivity())) {
            if (mId != null && getFragmentMap() != null &&
                    getFragmentMap().containsKey(mId)) {
                Fragment fragment = getFragmentMap().get(mId);
                if (fragment != null) {
                    removeFragment(fragment);
                    getFragmentMap().remove(mId);
                }
            }
        }
    }

    public void onClickBack() {
        // With tabs left, back reopens the first row of the reversed list; with none left, it
        // opens a blank tab of the current kind.
        if (tabhistoryList != null && tabhistoryList.size() > 0) {
            List<tabhistory> backList = DbHelper.getInstnace().getTabList();
            Collections.reverse(backList);
            // Index 0 is the first row after reversal, which is the last row of the database list.
            tabhistory historyModel = tabhistoryList.get(0);
            String url = historyModel.getUrl();
            if (TextUtils.isEmpty(url))
                url = "about:blank";
            openTab(historyModel.getId(), historyModel.getPagetitle(), url, !TextUtils.isEmpty(historyModel.getType()), false, false);
        } else {
            if (isPrivate) {
                onClickTabPrivate();
            } else {
                onClickNewTab();
            }
        }
    }

    private void setPager(ViewPager pager) {
        // Page 0 of the pager is the normal list and page 1 is the private list; the TabLayout
        // headers follow the adapter.
        CustomPagerAdapter adapter = new CustomPagerAdapter(getActivity(), false);
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any page other than 0 is treated as private.
                if (position == 0)
                    selectNonPrivateTab();
                else
                    selectPrivateTab();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void selectNonPrivateTab() {
        // The pager is moved too, so calling this from code keeps the tab headers in line with the
        // list shown.
        pager.setCurrentItem(0, true);
        setNonPrivateTabs();
        rv_private.setVisibility(View.GONE);
        rv_tabs.setVisibility(View.VISIBLE);
        rv_tabs.setBackgroundColor(ResourceHelper.getInstance().getColor(R.color.blur_white_2));
    }

    private void selectPrivateTab() {
        // Here the visibility and background are set before the private list and adapter are
        // built, while the normal path builds first.
        pager.setCurrentItem(1, true);
        rv_private.setVisibility(View.VISIBLE);
        rv_tabs.setVisibility(View.GONE);
        rv_private.setBackgroundColor(ResourceHelper.getInstance().getColor(R.color.content_color));
        setPrivateTabs();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
