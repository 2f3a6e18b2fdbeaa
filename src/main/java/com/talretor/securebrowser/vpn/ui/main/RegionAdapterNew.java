/*
 * Feeds a RecyclerView of regions that shows either countries or cities, with one row layout for
 * both. The mode is one flag for the whole list, so every row gets the same view type; country
 * rows show a flag and arrow, city rows hide the flag. Two lists are kept: regionArrayList is what
 * is displayed and orignalList is the last full set, so a search can swap in a filtered list
 * through notify(searchList) while getList still returns the full set. Taps go to the owning
 * RegionFragment through CountryClickListener.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.custom_views.BaseTextview;
import com.talretor.securebrowser.helpers.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;

public class RegionAdapterNew extends RecyclerView.Adapter<RegionAdapterNew.ParentHolder> {

    private static final int CountryType = 0;
    private static final int CountryCityType = 1;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<RegionModelNew> regionArrayList;
    /**
     * Copy of the last full list; the constructor and notify(list, bool) refresh it,
     * notify(searchList) leaves it unchanged.
     */
    private ArrayList<RegionModelNew> orignalList = new ArrayList<>();
    private CountryClickListener countryClickListener;
    private boolean showCountryList;

    public RegionAdapterNew(RegionFragment regionFragment, Collection<RegionModelNew> regionModelNews, boolean showCountryList) {
        this.countryClickListener = regionFragment;
        this.showCountryList = showCountryList;
        // The collection is cast, not copied, so it must really be an ArrayList and the adapter
        // shares it with the caller.
        regionArrayList = (ArrayList<RegionModelNew>) regionModelNews;
        orignalList.addAll(regionModelNews);
        inflater = LayoutInflater.from(regionFragment.getContext());
    }

    @Override
    public ParentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.region_list_item_country, parent, false);
        // Both view types inflate the same layout; the type only decides which holder subclass
        // onBindViewHolder receives.
        return viewType == CountryType ? new CountryViewHolder(view) : new CountryCityViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so changing between country and city mode takes
        // notify(list, bool), which changes the flag and redraws all rows.
        return showCountryList ? CountryType : CountryCityType;
    }

    /**
     * Replaces the displayed list and the stored full list together and sets the mode; passing
     * false shows the new rows as cities.
     */
    public void notify(ArrayList<RegionModelNew> regionModelNews, boolean switchToCountryView) {
        this.regionArrayList = regionModelNews;
        orignalList.clear();
        orignalList.addAll(regionArrayList);
        this.showCountryList = switchToCountryView;
        notifyDataSetChanged();
    }

    public ArrayList<RegionModelNew> getList() {
        return orignalList;
    }

    /**
     * Swaps only the displayed list, so the list from getList can be passed back here to undo a
     * filter.
     */
    public void notify(ArrayList<RegionModelNew> searchList) {
        this.regionArrayList = searchList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ParentHolder holder, int position) {
        // The position indexes regionArrayList, so it must be the list set by the latest notify.
        RegionModelNew rmn = regionArrayList.get(position);

        if (holder instanceof CountryViewHolder) {
            holder.imgCountryFlag.setImageResource(rmn.getCountryFlag());
            holder.tvCountryName.setText(rmn.getName());
            // getShowArrow goes straight into setVisibility, so it must hold a View visibility
            // constant such as VISIBLE or GONE.
            holder.imgRightArrow.setVisibility(rmn.getShowArrow());

            holder.layoutForCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not captured at bind, so a tap after the
                    // list changed picks the current item, and a detached row (NO_POSITION) does
                    // nothing.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        countryClickListener.onCountrySelected(regionArrayList.get(pos));
                    }
                }
            });
        } else {
            holder.tvCountryName.setText(regionArrayList.get(position).getName());
            // City rows hide the flag and leave the arrow's visibility untouched.
            holder.imgCountryFlag.setVisibility(View.GONE);
            holder.layoutForCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        countryClickListener.onCitySelected(regionArrayList.get(pos));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Logs the size on every call, and RecyclerView calls this often.
        Logger.logE("RegionAdapterNew adapter",""+regionArrayList.size());
        return regionArrayList.size();
    }

    /**
     * Implemented by RegionFragment, which receives the tapped row's model in either mode.
     */
    public interface CountryClickListener {
        void onCountrySelected(RegionModelNew regionModelNew);

        void onCitySelected(RegionModelNew regionModelNew);
    }

    class CountryCityViewHolder extends ParentHolder {

        public CountryCityViewHolder(View itemView) {
            super(itemView);
        }
    }

    class CountryViewHolder extends ParentHolder {

        public CountryViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the four row views once per holder; both subclasses share these fields and add
     * nothing of their own.
     */
    class ParentHolder extends RecyclerView.ViewHolder {
        private LinearLayoutCompat layoutForCountry;
        private ImageView imgCountryFlag, imgRightArrow;
        private BaseTextview tvCountryName;

        public ParentHolder(View itemView) {
            super(itemView);
            layoutForCountry = (LinearLayoutCompat) itemView.findViewById(R.id.layout_for_country);
            imgCountryFlag = (ImageView) itemView.findViewById(R.id.country_flag);
            tvCountryName = (BaseTextview) itemView.findViewById(R.id.country_name);
            imgRightArrow = (ImageView) itemView.findViewById(R.id.arrow_right);
        }
    }
}
