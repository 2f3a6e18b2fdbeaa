package com.talretor.securebrowser.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Container node of a plist tree (an array, or children grouped under one name): getAt and size
 * walk its items instead of the single-node view of PList.
 */
public class PListArray extends PList {

    private static final long serialVersionUID = 1L;

    public PListArray(String qName, Attributes atts) {
        super(qName, atts);
        array = new ArrayList<PList>();
    }

    public PListArray(PList parent, ArrayList<PList> items) {
        super(parent);
        array = items;
    }

    @Override
    public PList getAt(int idx) {
        return array.get(idx);
    }

    @Override
    public int size() {
        return array.size();
    }
}
