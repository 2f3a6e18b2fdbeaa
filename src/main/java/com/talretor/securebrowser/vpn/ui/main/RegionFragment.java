/*
 * Shows a two-level location picker: countries, then the name-sorted cities of a country that has
 * any; choosing a city, or a country without cities, reports its server through
 * RegionSelectedLinstener. getInstance stores the lists in arguments, onCreate reads them back and
 * onViewCreated builds one adapter reused by both levels, while countryType records the level
 * shown and is flipped by onCountrySelected and onBackPress. The search field narrows the current
 * level by case-insensitive substring match. Static helpers build the country list from server
 * rows, grouping regions like "us_ny" under the "us" prefix and putting "nearest" and "us" first.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talretor.securebrowser.DividerItemDecoration;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.custom_views.BaseTextview;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.vpn_helper.CountryFlags;
import com.talretor.securebrowser.tracking.google_tracking.GoogleTrackers;
import com.talretor.securebrowser.vpn.controller.database.BrariliaVpnContentProvider;
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.util.AutoClose;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RegionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, RegionAdapterNew.CountryClickListener {


    /**
     * Set once when the class loads, so every instance of this fragment uses the same loader id.
     */
    protected static int LOADER_ID = BrariliaVpnContentProvider.getUniqueLoaderId();
    public static final String TAG = RegionFragment.class.getSimpleName();
    private RecyclerView recyclerViewRegions;
    private RegionAdapterNew adapter;
    private AppCompatEditText etSearch;
    private RegionSelectedLinstener regionSelectedLinstener;
    private BaseTextview tvToolbarTitle;
    private ImageView imgbackButton;
    /**
     * Country-level list taken from the arguments; search at country level always filters this
     * list, and going back to countries restores a copy of it.
     */
    private ArrayList<RegionModelNew> regions;
    private ArrayList<RegionModelNew> allRegions;
    private ArrayList<RegionModelNew> arrayListSearch;
    private ArrayList<RegionModelNew> arrayListCity;
    private ArrayList<RegionModelNew> arrayListCountry;
    /**
     * True while countries are shown and false while a country's cities are shown; it decides both
     * the back action and which list search filters.
     */
    private boolean countryType;


    /**
     * Packs the lists as Serializable values under "regions" and "allRegions" and the starting
     * level under "listType"; setDefaults reads the same keys back.
     */
    public static RegionFragment getInstance(ArrayList<RegionModelNew> regionModels, ArrayList<RegionModelNew> allRegions, boolean isCountry) {
        Bundle args = new Bundle();
        args.putSerializable("regions", regionModels);
        args.putSerializable("allRegions", allRegions);
        args.putBoolean("listType", isCountry);
        RegionFragment fragment = new RegionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setRegionSelectedListener(RegionSelectedLinstener regionSelectedLinstener) {
        this.regionSelectedLinstener = regionSelectedLinstener;
    }

    /**
     * The arguments from getInstance are needed: without them regions stays null and onViewCreated
     * fails when it copies it.
     */
    private void setDefaults() {
        if (getArguments() != null) {
            if (getArguments().containsKey("regions")) {
                regions = (ArrayList<RegionModelNew>) getArguments().getSerializable("regions");
                allRegions = (ArrayList<RegionModelNew>) getArguments().getSerializable("allRegions");
            }

            if (getArguments().containsKey("listType")) {
                countryType = getArguments().getBoolean("listType");
            }
        }


        // The location-change tracking event is sent only when the fragment starts at country
        // level, and again on each onCreate, including recreation.
        if (countryType) {
            GoogleTrackers.Companion.setSLocationChange();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a CursorLoader over the server URI with this fragment as callbacks;
        // onLoadFinished only checks that the fragment is attached.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        setDefaults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_region, container, false);
    }


    /**
     * Plays the slide used when going back to countries; the same RecyclerView is hidden and shown
     * again with the entering animation, since both levels share it.
     */
    private void showCountryList() {

        recyclerViewRegions.setAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.enter_to_right));
        recyclerViewRegions.setVisibility(View.GONE);
        recyclerViewRegions.setAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.enter_from_left));
        recyclerViewRegions.setVisibility(View.VISIBLE);
    }


    /**
     * Mirror of showCountryList with the opposite slide directions, used when opening a country's
     * cities.
     */
    private void showCityList() {

        recyclerViewRegions.setAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.enter_to_left));
        recyclerViewRegions.setVisibility(View.GONE);
        recyclerViewRegions.setAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.enter_from_right));
        recyclerViewRegions.setVisibility(View.VISIBLE);
    }

    private void setReferences(View view) {
        recyclerViewRegions = (RecyclerView) view.findViewById(R.id.regionList);
        // The search field is the view with id tv_reginal_dialog_title; its watcher is attached in
        // onViewCreated.
        etSearch = (AppCompatEditText) view.findViewById(R.id.tv_reginal_dialog_title);
        tvToolbarTitle = (BaseTextview) view.findViewById(R.id.tv_title);
        tvToolbarTitle.setText(getString(R.string.choose_location));
        imgbackButton = (ImageView) view.findViewById(R.id.iv_backButton);
        imgbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
    }


    /**
     * At country level this closes the host activity with a slide-down transition; at city level
     * it swaps the adapter back to the countries and stays open.
     */
    void onBackPress() {


        NativeHelper.getInstnace().hideKeyBoard(getActivity());
        // Clearing the text fires the search watcher with empty text before countryType changes,
        // so that call refreshes the list still on screen.
        etSearch.setText("");
        recyclerViewRegions.scrollTo(0, 0);

        Logger.logE(TAG, "back stack entry count is==" + getActivity().getSupportFragmentManager().getBackStackEntryCount());
        if (countryType) {
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.enter_from_top, R.anim.enter_to_bottom);

        } else {
            countryType = true;
            // A new list is built from regions, so the adapter does not get the same list object
            // that country search iterates over.
            ArrayList<RegionModelNew> countriesList = new ArrayList<RegionModelNew>(regions);
            adapter.notify(countriesList, true);
            showCountryList();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setReferences(view);
        arrayListSearch = new ArrayList<>();
        // The adapter starts with a copy of regions and the level read from the arguments.
        adapter = new RegionAdapterNew(this, new ArrayList<RegionModelNew>(regions), countryType);
        recyclerViewRegions.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewRegions.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewRegions.getContext());
        recyclerViewRegions.addItemDecoration(dividerItemDecoration);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased here and compared against lowercased names in filter, so "UNI" and
                // "uni" both match "United States".
                String text = etSearch.getText().toString().toLowerCase();

                // Country search always runs over the full regions list, while city search runs
                // over whatever the adapter currently holds.
                if(countryType){
                    filter(text, regions);
                } else {
                    filter(text, adapter.getList());
                }


            }


        });
    }

    /**
     * Keeps, in their existing order, the entries whose lowercased name contains the text
     * anywhere; for example "ger" keeps both "Germany" and "Nigeria". Empty text hands the adapter
     * its own current list instead of the full one.
     */
    private void filter(String text, Collection<RegionModelNew> list) {
        //new array list that will hold the filtered data
        ArrayList<RegionModelNew> filterdNames = new ArrayList<>();
        // An empty query skips matching entirely.
        if (text.length() != 0) {
            for (RegionModelNew s : list) {
                //if the existing elements contains the search input
                if (s.getName().toLowerCase().contains(text)) {
                    //adding the element to filtered list
                    filterdNames.add(s);
                }
            }
            adapter.notify(filterdNames);
        } else {
            adapter.notify(adapter.getList());
        }


    }

    /**
     * A null projection and null selection and sort order ask the provider for every column of
     * every server row.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contentUri = BrariliaVpnContentProvider.getServerUri();
        String[] projection = null;
        return new CursorLoader(getActivity(), contentUri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (!isAdded()) {
            return;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A country with at least one city opens its cities; one with a null or empty city map is
     * reported straight away as the chosen server.
     */
    @Override
    public void onCountrySelected(RegionModelNew model) {

        // Do city pagination
        if (model.getCitiesList() != null && model.getCitiesList().size() > 0) {
            // Switched before the search text is cleared, so back and search already act on the
            // city level.
            countryType = false;
            etSearch.setText("");
            recyclerViewRegions.scrollTo(0, 0);
            NativeHelper.getInstnace().hideKeyBoard(getActivity());
            // The cities are copied out of the country's map and sorted by name before they are
            // shown.
            adapter.notify(getSortedList(new ArrayList<RegionModelNew>(model.getCitiesList().values())), false);
            showCityList();


        } else {
            // The listener has to be set through setRegionSelectedListener before any selection,
            // as it is called without a null check.
            regionSelectedLinstener.regionSelected(model.getServerId(), model.getRegion(), model.getName(), model.getCountryFlag());
        }

    }

    @Override
    public void onCitySelected(RegionModelNew model) {
        regionSelectedLinstener.regionSelected(model.getServerId(), model.getRegion(), model.getName(), model.getCountryFlag());
    }

    /**
     * Receives the chosen server's id, region code, display name and flag value.
     */
    public interface RegionSelectedLinstener {
        void regionSelected(long serverId, String serverRegion, String serverName, int flagId);
    }


    /**
     * Flattens countries into a single list: each country with cities is replaced by its cities,
     * which are changed in place to be cities, with the arrow hidden and the parent's flag; a
     * country without cities is added as it is. For example a "us" entry with two cities gives two
     * entries and no "us" entry. Every element needs a non-null city map.
     */
    public static ArrayList<RegionModelNew> prepareAllLocaitonList(ArrayList<RegionModelNew> list) {
        ArrayList<RegionModelNew> allLocations = new ArrayList<>();

        for (RegionModelNew location : list) {
            if (location.getCitiesList().size() > 0) {
                for (RegionModelNew city : location.getCitiesList().values()) {
                    city.setIsCity(true);
                    city.setShowArrow(View.GONE);
                    city.setCountryFlag(location.getCountryFlag());
                    allLocations.add(city);
                }

            } else {
                allLocations.add(location);
            }
        }

        return allLocations;
    }


    /**
     * For example, names sorted as Canada, Germany, Nearest, United States end up as Nearest,
     * United States, Canada, Germany; the lookups use map keys, which are region codes or country
     * prefixes.
     */
    public static ArrayList<RegionModelNew> prepareCountryList(Context context) {
        HashMap<String, RegionModelNew> regionsList = getRegionsList(context);
        ArrayList<RegionModelNew> countriesList = new ArrayList<RegionModelNew>(regionsList.values());
        // Sorts countriesList in place; the returned reference is the same list and is not needed.
        getSortedList(countriesList);

        // After the alphabetical sort, "nearest" is moved to index 0 and "us" to index 1. If
        // "us" is the only entry, it is placed at index 0 instead.
        if (regionsList.containsKey("nearest")) {
            RegionModelNew model = regionsList.get("nearest");
            countriesList.remove(model);
            countriesList.add(0, model);
        }

        if (regionsList.containsKey("us")) {
            RegionModelNew model = regionsList.get("us");
            countriesList.remove(model);
            countriesList.add(Math.min(1, countriesList.size()), model);
        }


        return countriesList;
    }

    /**
     * Sorts in place with String.compareTo, so ordering is case-sensitive and every name must be
     * non-null; the same list is returned for chaining.
     */
    private static ArrayList<RegionModelNew> getSortedList(ArrayList<RegionModelNew> arrayList) {
        Collections.sort(arrayList, new Comparator<RegionModelNew>() {
            @Override
            public int compare(RegionModelNew object1, RegionModelNew object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });

        return arrayList;
    }

    /**
     * Reads the last used server's name, then turns each server row into a model keyed by region.
     * Rows whose region contains "_" are grouped under a country keyed by the text before the
     * first "_", so "us_ny" and "us_ca" become cities of one "us" entry, while rows without "_"
     * are stored by their full region. A plain region equal to a prefix shares that key, so the
     * result depends on row order.
     */
    private static HashMap<String, RegionModelNew> getRegionsList(Context context) {
        String lastUsedServer = TalretorVpnPrefs.getLastUsedServer(context);
        HashMap<String, RegionModelNew> regions = new HashMap<String, RegionModelNew>();
        String lastUsedCountryName = null;
        Cursor cursorForName = null;
        // The stored last used server is looked up only when one is saved; otherwise no row is
        // marked as selected.
        if (!TextUtils.isEmpty(lastUsedServer)) {
            ContentProviderClient client = new ContentProviderClient();
            cursorForName = client.getServer(context, lastUsedServer);
            if(cursorForName != null){
                if (cursorForName.moveToNext()) {
                    cursorForName.getLong(cursorForName.getColumnIndex("_id"));
                    lastUsedCountryName = cursorForName.getString(cursorForName.getColumnIndex("name"));
                }

                AutoClose.closeSilently(cursorForName);
            }
        }

        if (TextUtils.isEmpty(lastUsedCountryName)) {
            lastUsedCountryName = "";
        }

        ContentProviderClient client = new ContentProviderClient();
        Cursor cursor = client.getAllServers(context);
        if ( cursor != null) {
            while (cursor.moveToNext()) {
                RegionModelNew model = new RegionModelNew();
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String region = cursor.getString(cursor.getColumnIndex("region"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String ip = cursor.getString(cursor.getColumnIndex("port"));
                String protocol = cursor.getString(cursor.getColumnIndex("protocol"));
                model.setServerId(id);
                model.setRegion(region);
                model.setName(name);
                model.setPort(ip);
                model.setProtocol(protocol);
                model.setShowArrow(View.GONE);

                // Matching is by name, ignoring case, so every row whose name equals the last used
                // server's name is marked selected.
                if (model.getName().equalsIgnoreCase(lastUsedCountryName)) {
                    model.setSelected(true);
                } else {
                    model.setSelected(false);
                }
                String region_id;
                // For example "de_berlin" gives "de", and "fr" stays "fr"; this id also picks the
                // flag.
                if (model.getRegion().contains("_")) {
                    region_id = model.getRegion().split("_")[0];
                } else {
                    region_id = model.getRegion();
                }

                model.setCountryId(region_id);
                model.setCountryFlag(CountryFlags.getInstance().getCountryFlag(region_id));
                if (model.getRegion().contains("_")) {
                    String countryId;
                    countryId = model.getRegion().split("_")[0];


                    // The first row seen for a prefix seeds the country entry with its own id,
                    // port, protocol and flag and shows the arrow; later rows for that prefix only
                    // add cities.
                    if (!regions.containsKey(countryId)) {
                        RegionModelNew country = new RegionModelNew();
                        country.setServerId(model.getServerId());
                        country.setRegion(model.getRegion());
                        country.setName(model.getName());
                        country.setPort(model.getPort());
                        country.setProtocol(model.getProtocol());
                        country.setCountryId(model.getCountryId());
                        country.setCountryFlag(model.getCountryFlag());
                        country.setShowArrow(View.VISIBLE);

                        // Only "us" and "gb" get fixed country names; other countries keep the
                        // name of their first city row.
                        if (countryId.equalsIgnoreCase("us")) {
                            country.setName("United States");
                        } else if (countryId.equalsIgnoreCase("gb")) {
                            country.setName("United Kingdom");
                        }


                        regions.put(countryId, country);
                    }

                    // Cities are keyed by full region, so a repeated region replaces the earlier
                    // row.
                    regions.get(countryId).getCitiesList().put(model.getRegion(), model);
                } else {
                    regions.put(model.getRegion(), model);
                }
            }

            AutoClose.closeSilently(cursor);
        } else {
            // With no cursor the map stays empty, so the country list is empty too.
            Logger.logE(TAG, "Database request failed");
        }

        return regions;
    }
}
