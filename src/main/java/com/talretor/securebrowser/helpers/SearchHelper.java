package com.talretor.securebrowser.helpers;

import java.util.ArrayList;

/**
 * Holds the scanner names and their verdicts of the last safety report, in matching order (the
 * name at index i goes with the verdict at index i). The home fragment fills it when a report
 * arrives and the report screen reads it.
 */
public class SearchHelper {

    private static SearchHelper instance;

    private ArrayList<String> keyArrayList = new ArrayList<>();
    private ArrayList<String> valueArrayList = new ArrayList<>();

    private SearchHelper() {
    }

    public static synchronized SearchHelper getInstance() {
        if (instance == null) {
            instance = new SearchHelper();
        }
        return instance;
    }

    public ArrayList<String> getKeyArrayList() {
        return keyArrayList;
    }

    public void setKeyArrayList(ArrayList<String> keyArrayList) {
        this.keyArrayList = keyArrayList != null ? keyArrayList : new ArrayList<String>();
    }

    public ArrayList<String> getValueArrayList() {
        return valueArrayList;
    }

    public void setValueArrayList(ArrayList<String> valueArrayList) {
        this.valueArrayList = valueArrayList != null ? valueArrayList : new ArrayList<String>();
    }
}
