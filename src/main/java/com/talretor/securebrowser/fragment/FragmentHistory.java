/*
 * Shows browsing history and bookmarks as two tabs of one screen. History rows are read from the
 * database newest first, grouped by calendar day into a map keyed by "yyyy-MM-dd" strings, and
 * shown in an always-expanded ExpandableListView; bookmarks fill a RecyclerView. onCreateView only
 * finds views, and onActivityCreated then builds the pager, the history list and the bookmark list
 * before choosing the starting tab from the fragment tag. Tab changes reload data from the
 * database, and each clear icon goes through a yes/no dialog before deleting every row of its
 * table.
 */
package com.talretor.securebrowser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talretor.securebrowser.BookmarksAdapter;
import com.talretor.securebrowser.CustomPagerAdapter;
import com.talretor.securebrowser.ExpandableListAdapter;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.BaseActivity;
import com.talretor.securebrowser.application.AnalyticsApplication;
import com.talretor.securebrowser.helpers.DbHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import webHistoryDatabase.bookmarks;
import webHistoryDatabase.tabhistory;
import webHistoryDatabase.webhistory;
import webHistoryDatabase.webhistoryDao;

public class FragmentHistory extends ParentFragment implements View.OnClickListener {

    private static final int HISTORY = 0;
    private static final int BOOKMARKS = 1;

    private RecyclerView recyclerView;

    private ViewPager pager;

    private View parentView;

    private TabLayout tabs;


    private ExpandableListAdapter listAdapter;

    private ExpandableListView expListView;


    /**
     * Day key to that day's rows, replaced on every history reload. The item listener indexes into
     * these lists by adapter position, so positions line up only while this map is the one last
     * given to the adapter.
     */
    private HashMap<String, ArrayList<webhistory>> dateWiseHistory;

    private ExpandableListAdapter.ListItemListener listItemListener = new ExpandableListAdapter.ListItemListener() {
        @Override
        public void onChildDelete(View v, String dateKey, int position) {
            // Removes the row from the in-memory day list first, then deletes it from the database
            // through the DAO session.
            ArrayList<webhistory> dataList = dateWiseHistory.get(dateKey);
            try {
                webhistory history = dataList.get(position);
                dataList.remove(position);
                AnalyticsApplication.daoSession.getWebhistoryDao().delete(history);
                // When the day's list empties, its key is removed from the adapter's day list so
                // the group disappears; when no days remain the history clear icon is hidden. The
                // empty list itself stays in dateWiseHistory.
                if (dataList.size() == 0) {
                    listAdapter.getDaysList().remove(dateKey);
                    if (listAdapter.getDaysList().size() == 0) {
                        tvHistoryClear.setVisibility(View.GONE);
                    }
                }
                listAdapter.notifyDataSetInvalidated();
                listAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onUrlClicks(View v, String dateKey, int position) {
            // Opens the clicked URL in the current home fragment's tab, keeping that tab's private
            // flag; forceLoader is set before the tab opens.
            GlobalVariables.getInstnace().forceLoader = true;
            boolean isPrivate = GlobalVariables.getInstnace().currentHomeFragment.isPrivate;
            Long currentId = GlobalVariables.getInstnace().currentHomeFragment.id;
            ArrayList<webhistory> dataList = dateWiseHistory.get(dateKey);
            webhistory history = dataList.get(position);
            openTab(currentId, history.getPagetitle(), history.getUrl(), isPrivate, true, false);
        }
    };
    private BookmarksAdapter.ListItemListener bookmarklistItemListener = new BookmarksAdapter.ListItemListener() {
        @Override
        public void onBookMarkUrlDel(View view, Long id, int position, List<bookmarks> dataSet) {
            // Deletes only the database row by id; dataSet and the shown list are not changed
            // here.
            DbHelper.getInstnace().getBookmarksDao().deleteByKey(id);
        }

        @Override
        public void onUrlClicks(View v, int position, List<bookmarks> dataSet) {
            bookmarks mBookmarks = dataSet.get(position);
            tabhistory lastTabHistory = DbHelper.getInstnace().getLastTab();
            GlobalVariables.getInstnace().forceLoader = true;
            // Without a last tab record, clicking a bookmark does nothing. A tab with a non-empty
            // type counts as private.
            if (lastTabHistory != null) {
                boolean isPrivate = !TextUtils.isEmpty(lastTabHistory.getType());
                openTab(lastTabHistory.getId(), mBookmarks.getPagetitle(), mBookmarks.getUrl(), isPrivate, true, false);
            }
        }
    };
    private ImageView tvHistoryClear;
    private ImageView tvBookMarkClear;
    private ViewGroup vgHistory;
    private ViewGroup vgBookmark;

    /**
     * An empty tag selects no tab, so no refresh or title change happens; the tag
     * "DKEY_Bookmarks", in any letter case, opens bookmarks and every other tag opens history.
     */
    private void setDefaultPage() {
        String tag = getFragmentTag();

        if (TextUtils.isEmpty(tag)) return;

        if (tag.equalsIgnoreCase("DKEY_Bookmarks")) {
            selectBookmarkTab();
        } else {
            selectHistoryTab();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the custom layout/view
        parentView = inflater.inflate(R.layout.hist_book_layout, container, false);
        setReferences(parentView);
        return parentView;
    }


    private void setReferences(View parentView) {
        pager = (ViewPager) parentView.findViewById(R.id.viewpager);
        tabs = (TabLayout) parentView.findViewById(R.id.tabs);
        ImageView btnHistoryMenu = parentView.findViewById(R.id.iv_more_option);
        // The overflow menu icon in this layout is hidden on this screen.
        btnHistoryMenu.setVisibility(View.GONE);
        expListView = parentView.findViewById(R.id.lvExp);

        tvHistoryClear = parentView.findViewById(R.id.clearHistory);
        tvBookMarkClear = parentView.findViewById(R.id.clearButton);

        tvHistoryClear.setOnClickListener(this);
        tvBookMarkClear.setOnClickListener(this);
        vgHistory = parentView.findViewById(R.id.vg_hist_exp);
        recyclerView = parentView.findViewById(R.id.recycler_view);
        vgBookmark = parentView.findViewById(R.id.vg_bookhist);

    }

    /**
     * 0 shows the history list and hides the bookmarks recycler; any other value does the reverse.
     */
    private void swith(int s) {
        if (s == 0) {
            recyclerView.setVisibility(View.GONE);
            expListView.setVisibility(View.VISIBLE);
        } else {
            expListView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        }

    }

    private void setBookmarks(RecyclerView recyclerView) {
        List<bookmarks> bookMarks = DbHelper.getInstnace().getBookMarsList();
        // Reversed in place, so the recycler shows rows in the opposite order to getBookMarsList.
        Collections.reverse(bookMarks);
        BookmarksAdapter adapter = new BookmarksAdapter(bookMarks, bookmarklistItemListener, getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The clear icon is visible only when there is at least one bookmark to clear.
        tvBookMarkClear.setVisibility(bookMarks.size() == 0 ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setDefaultPage runs last because selecting a tab refreshes through listAdapter and the
        // recycler's adapter, which the calls before it create.
        setPager(pager);
        setExpListView(expListView);
        setBookmarks(recyclerView);

        setDefaultPage();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    private void setExpListView(ExpandableListView expListView) {


        dateWiseHistory = getHistoryDataSet();

        ArrayList<String> daysList = new ArrayList<String>();

        if (dateWiseHistory != null && dateWiseHistory.size() > 0) {
            for (String s : dateWiseHistory.keySet()) {
                daysList.add(s);
            }
            // Zero-padded year-month-day keys sort as text in date order, so sorting then
            // reversing puts the latest day first.
            Collections.sort(daysList);
            Collections.reverse(daysList);
        }

        listAdapter = new ExpandableListAdapter(getActivity(), daysList, dateWiseHistory, listItemListener);

        expListView.setAdapter(listAdapter);

        // Every group starts expanded; the map size equals the number of groups in daysList.
        for (int i = 0; i < dateWiseHistory.size(); i++) {
            expListView.expandGroup(i);
        }

        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true; // This way the expander cannot be collapsed
            }

        });

        tvHistoryClear.setVisibility(dateWiseHistory.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void setPager(ViewPager pager) {
        //Using custom pageradapter
        CustomPagerAdapter mycustompageradapter = new CustomPagerAdapter(getActivity(), true);
        pager.setAdapter(mycustompageradapter);
        tabs.setupWithViewPager(pager);
        // Settling on page 0 selects history and any other page selects bookmarks; both paths
        // reload their data.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                if (i == 0) {
                    selectHistoryTab();
                } else {
                    selectBookmarkTab();
                }


            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Reloads history from the database on each selection, shows the history container and hides
     * the bookmark one, then logs a history view to Localytics.
     */
    private void selectHistoryTab() {
        pager.setCurrentItem(0, true);
        notifyHistoryTab();
        setTitle(getActivity().getString(R.string.history));

        vgBookmark.setVisibility(View.GONE);
        vgHistory.setVisibility(View.VISIBLE);
        LocalyticsTrackers.Companion.setBrowserHistory();

    }

    private void selectBookmarkTab() {
        pager.setCurrentItem(1, true);
        setTitle(getActivity().getString(R.string.bookmarks));
        vgBookmark.setVisibility(View.VISIBLE);
        vgHistory.setVisibility(View.GONE);
        notifyBookMarkTab();
        LocalyticsTrackers.Companion.setBookmarks();

    }

    private void setData() {
    }

    /**
     * Tab taps move the pager, set the title and reload that tab's data; this listener does not
     * switch container visibility or log events.
     */
    private void setTabListener() {
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    tabs.setScrollPosition(0, 0f, true);
                    pager.setCurrentItem(0, true);
                    setTitle(getResources().getString(R.string.history));
                    notifyHistoryTab();
                } else {
                    tabs.setScrollPosition(1, 0f, true);
                    pager.setCurrentItem(1, true);
                    setTitle(getResources().getString(R.string.bookmarks));
                    notifyBookMarkTab();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onClick(View v) {

        boolean req = false;
        // clearButton has no break: it sets req to true and falls into the clearHistory case, so
        // the bookmark icon opens the dialog with isBookmark true and the history icon with false.
        switch (v.getId()) {
            case R.id.clearButton:
                req = true;
            case R.id.clearHistory:
                showClearHistoryDialog(req);
                break;
        }
    }

    private void onClickClearHistory(){
        // Deletes every history row, then reloads so the list and clear icon match the now-empty
        // table.
        DbHelper.getInstnace().getWebhistoryDao().deleteAll();
        notifyHistoryTab();
    }

    private void onClickClearBookMark(){
        DbHelper.getInstnace().getBookmarksDao().deleteAll();
        notifyBookMarkTab();
    }

    private void clearHistory(boolean isBookmark) {
        if (isBookmark){
            onClickClearBookMark();
        }else {
            onClickClearHistory();
        }
    }

    private void showClearHistoryDialog(final boolean isBookmark) {
        String message = isBookmark ? getString(R.string.delete_all_bookmarks) : getString(R.string.delete_all_history_items);
        // Only the positive button deletes; which table is cleared is fixed by the final
        // isBookmark captured here.
        new AppEndDialogueBuilder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.alert_yes))
                .setNegativeButton(getString(R.string.alert_no))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {

                        clearHistory(isBookmark);
                    }
                })
                .show();
    }


    private void notifyHistoryTab() {
        dateWiseHistory = getHistoryDataSet();
        ArrayList<String> daysList = new ArrayList<String>();

        if (dateWiseHistory != null && dateWiseHistory.size() > 0) {
            for (String s : dateWiseHistory.keySet()) {
                daysList.add(s);
            }
            Collections.sort(daysList);
            Collections.reverse(daysList);

        }
        // Hands the new map and sorted keys to the existing adapter rather than building a new
        // one, so listAdapter must already exist from setExpListView.
        listAdapter.notifyAdapter(daysList, dateWiseHistory);
        // The clear icon is hidden when nothing is left and shown when exactly one day with rows
        // remains; with two or more days its current visibility is kept.
        if (dateWiseHistory == null || dateWiseHistory.size() == 0) {
            tvHistoryClear.setVisibility(View.GONE);
        } else if (dateWiseHistory.size() == 1) {
            if (dateWiseHistory.get(daysList.get(0)) != null && dateWiseHistory.get(daysList.get(0)).size() > 0) {
                tvHistoryClear.setVisibility(View.VISIBLE);

            }
        }

    }

    private void notifyBookMarkTab() {
        List<bookmarks> bookMarks = DbHelper.getInstnace().getBookMarsList();
        Collections.reverse(bookMarks);
        // The cast relies on setBookmarks having already set a BookmarksAdapter on the recycler.
        BookmarksAdapter adapater = (BookmarksAdapter) recyclerView.getAdapter();
        adapater.notifyBookmarkTab(bookMarks);
        if (bookMarks.size() == 0){
            tvBookMarkClear.setVisibility(View.GONE);
        }else {
            tvBookMarkClear.setVisibility(View.VISIBLE);
        }

    }

    public void onClickBack() {

        // Hides this fragment in favour of the current home fragment, only when the activity check
        // passes.
        if (NativeHelper.getInstnace().checkActivity(getActivity())) {
            ((BaseActivity) getActivity()).hideNormalFragment(this, GlobalVariables.getInstnace().currentHomeFragment);
        }
    }


    public HashMap<String, ArrayList<webhistory>> getHistoryDataSet() {
        // Reads every history row, newest Dtime first.
        List<webhistory> historyData = DbHelper.getInstnace().getWebhistoryDao().queryBuilder().orderDesc(webhistoryDao.Properties.Dtime).list();
        HashMap<String, ArrayList<webhistory>> hashMap = new HashMap<>();

        for (int i = 0; i < historyData.size(); i++) {
            Date systemDate = historyData.get(i).getDtime();
            // Formats in the device's default time zone, so day groups split at local midnight.
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
            String dateTime = simpleDateformat.format(systemDate);

            // Rows arrive newest first and are appended in order, so each day's list is also
            // newest first: three rows, two from one day and one from the day before, give two
            // keys, with the later day's list holding two rows in descending time.
            if (hashMap.containsKey(dateTime)) {
                ArrayList<webhistory> arrayList = hashMap.get(dateTime);
                arrayList.add(historyData.get(i));
            } else {
                ArrayList<webhistory> arrayList = new ArrayList<>();
                arrayList.add(historyData.get(i));
                hashMap.put(dateTime, arrayList);
            }

        }

        // Never null; an empty table gives an empty map.
        return hashMap;
    }
}
