/*
 * Backs the region ListView in RegionDialogFragment with an ArrayAdapter whose count and items
 * come from mData rather than the adapter's own storage. Rows reuse a view holder kept in the view
 * tag, show the region title and a radio button for the selected flag, and report taps back to the
 * dialog fragment by position through refreshDialogList.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.model.RegionModel;
import com.talretor.securebrowser.vpn.util.Util;

import java.util.List;

public class RegionAdapter extends ArrayAdapter<RegionModel> {

    /**
     * Source for getCount and getItem; it is the list passed in, not a copy, so changes to that
     * list change what is shown.
     */
    private List<RegionModel> mData = null;
    private RegionDialogFragment regionDialogFragment;

    public RegionAdapter(Context context, List<RegionModel> objects, RegionDialogFragment regionDialogFragment) {
        // The row layout is given to ArrayAdapter, but rows are built in getView and the adapter's
        // own item storage starts empty.
        super(context, R.layout.region_list_item);
        this.mData = objects;
        this.regionDialogFragment = regionDialogFragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            //Inflate view
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.region_list_item, null);
        }
        RegionViewHolder holder;

        // A recycled row carries its holder in the tag, so findViewById runs only once per row
        // view.
        if (convertView.getTag() != null) {
            //Get Viewholder if exists
            holder = (RegionViewHolder) convertView.getTag();
        } else {
            //If view holder doesn't exist create it.
            holder = new RegionViewHolder(convertView);
            convertView.setTag(holder);
        }

        //Get item from original list for position
        RegionModel item = getItem(position);
        if (item != null) {

            //Set title
            holder.mTitle.setText(item.getTitle());
            Util.getIconForRegion(TalretorVPNApplication.getInstance(), item.getRegion());

            // The radio state is set from the model on every bind, so a recycled row does not keep
            // the check of the item it showed before.
            holder.radioButton.setChecked(item.isSelected());

        }

        //Add click listener for view
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionDialogFragment.refreshDialogList(position);
            }
        });

        return convertView;
    }


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public RegionModel getItem(int position) {
        return mData.get(position);
    }

    /**
     * Empties both the ArrayAdapter storage and mData; since mData is the caller's list, that list
     * is emptied too.
     */
    @Override
    public void clear() {
        super.clear();
        mData.clear();
    }

    /**
     * Switches the backing list and redraws; because getCount reads mData, the new list's size
     * applies immediately.
     */
    public void notifyAdapter(List<RegionModel> objects) {
        this.mData = objects;
        this.notifyDataSetChanged();
    }

    class RegionViewHolder {

        private RadioButton radioButton;
        protected TextView mTitle;

        public RegionViewHolder(View itemView) {
            radioButton = (RadioButton) itemView.findViewById(R.id.rb_regional_dialog);
            mTitle = (TextView) itemView.findViewById(R.id.txtItemRegionTitle);

        }

    }
}
