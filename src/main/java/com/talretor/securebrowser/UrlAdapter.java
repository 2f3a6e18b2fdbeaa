/*
 * Supplies an AutoCompleteTextView with matches from a fixed list of UrlPojo addresses. The filter
 * computes the matching subset in the background, publishResults copies it into shownUrls, and
 * getCount, getItem and getView read only shownUrls. Nothing is listed until a filter has run.
 */
package com.talretor.securebrowser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for the URL bar: the visited addresses that contain the typed text, ignoring case.
 * Each row is the given layout with the address in the given text view.
 */
public class UrlAdapter extends ArrayAdapter<UrlPojo> {

    private final Activity activity;
    private final int layoutRes;
    private final int textViewId;
    /**
     * The full source list, kept by reference; filtering only reads it.
     */
    private final List<UrlPojo> allUrls;
    private final List<UrlPojo> shownUrls = new ArrayList<>();
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<UrlPojo> matches = new ArrayList<>();
            // Example: "  Mail " becomes "mail" and matches every address containing mail in any
            // case. Blank or null input yields no matches rather than the whole list.
            String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
            if (!typed.isEmpty()) {
                for (UrlPojo pojo : allUrls) {
                    if (pojo.getUrl() != null && pojo.getUrl().toLowerCase(Locale.ROOT).contains(typed)) {
                        matches.add(pojo);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering has finished. The list is rebuilt in
            // place, so getCount and getItem see the new results.
            shownUrls.clear();
            if (results != null && results.values != null) {
                shownUrls.addAll((List<UrlPojo>) results.values);
            }
            // No matches marks the data invalid rather than changed; otherwise the rows are
            // redrawn with the new matches.
            if (shownUrls.isEmpty()) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Gives the text the field is set to when a suggestion is picked: the address, or
            // empty text for any other object.
            return resultValue instanceof UrlPojo ? ((UrlPojo) resultValue).getUrl() : "";
        }
    };

    public UrlAdapter(Activity activity, int layoutRes, int textViewId, List<UrlPojo> urls) {
        super(activity, layoutRes, textViewId);
        this.activity = activity;
        this.layoutRes = layoutRes;
        this.textViewId = textViewId;
        this.allUrls = urls == null ? new ArrayList<UrlPojo>() : urls;
    }

    @Override
    public int getCount() {
        return shownUrls.size();
    }

    @Override
    public UrlPojo getItem(int position) {
        return shownUrls.get(position);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and only its label is reset.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        TextView label = row.findViewById(textViewId);
        label.setText(getItem(position).getUrl());
        return row;
    }
}
