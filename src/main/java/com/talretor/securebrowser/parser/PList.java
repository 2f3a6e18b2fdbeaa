/*
 * Represents parsed XML or plist data as a tree in which each node has a name (qname), text
 * (data), optional attributes and an ordered child list. Parsers build the tree through add.
 * Readers then look nodes up by dot-separated paths, walking a name-to-child map that is built
 * from the children on first lookup. Children that share a name are grouped into one PListArray
 * entry, and a single node answers getAt and size as a one-element list so both shapes can be read
 * alike.
 */
package com.talretor.securebrowser.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xml.sax.Attributes;

public class PList implements Serializable {

    public static final int     SEP_CHAR =  '.';

    private static final long serialVersionUID = 1803789952277586238L;
    public String               qname;
    public String               data = "";
    public String               pin_section;
    public String               pin_row;
    public String               pin_seat;
    public ArrayList<PList>     array;
    public TreeMap<String,PList> map;
    public HashMap<String,String> attrs;
    
    /**
     * Only the name, the text and the attribute map reference are copied, so the copy shares attrs
     * with the original and starts with no children and no map.
     */
    protected PList(PList obj) {
        qname = obj.qname;
        data = obj.data;
        attrs = obj.attrs;
    }
    
    public PList(String qName, String data) {
        this.qname = qName;
        this.data = data;
    }

    public PList(String qName, Attributes atts) {
        this.qname = qName;
        this.attrs = new HashMap<String,String>();
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); i++) {
                this.attrs.put(atts.getQName(i), atts.getValue(i));
            }
        }
    }

    /**
     * @return the pin_section
     */
    public String getPin_section() {
        return pin_section;
    }
    
    /**
     * @return the pin_row
     */
    public String getPin_row() {
        return pin_row;
    }

    /**
     * @param pin_row the pin_row to set
     */
    public void setPin_row(String pin_row) {
        this.pin_row = pin_row;
    }

    /**
     * @return the pin_seat
     */
    public String getPin_seat() {
        return pin_seat;
    }

    /**
     * @param pin_seat the pin_seat to set
     */
    public void setPin_seat(String pin_seat) {
        this.pin_seat = pin_seat;
    }

    /**
     * @param pin_section the pin_section to set
     */
    public void setPin_section(String pin_section) {
        this.pin_section = pin_section;
    }

    @Override
    public String toString() {
        return "QName : " + qname + " : data : " + data;
    }

    /**
     * Writes the node as <qname>…</qname> plus a newline. Children are written recursively and
     * take precedence, so data appears only for a node without children, and it is appended as is.
     */
    public void dump(StringBuilder out) {
        out.append('<');
        out.append(qname);
        out.append('>');
        if (array != null) {
            for (PList obj : array) {
                obj.dump(out);
            }
        } else if (data != null) {
            out.append(data);
        }
        out.append("</");
        out.append(qname);
        out.append(">\n");
    }

    public void add(PList obj) {
        if (array == null) {array = new ArrayList<PList>(1);}
        array.add(obj);
    }

    /**
     * Builds the map in two passes: the first groups children by qname, and the second wraps each
     * group of two or more in a PListArray whose parent is this node. For children a, b, a the map
     * sends "a" to a PListArray of both a nodes and "b" to the b node. A childless node still gets
     * an empty map, so lookups return null rather than failing.
     */
    private void create_map () {
        TreeMap<String,Object> tempMap = new TreeMap<String,Object>();

        map = new TreeMap<String,PList>();
        if (array == null) return;
        // children sharing a name are grouped into a PListArray
        for (PList obj : array) {
            Object val = tempMap.get(obj.qname);
            if (val instanceof ArrayList) {
                ((ArrayList) val).add(obj);
            }
            else if (val instanceof PList) {
                // A second node with the same name turns the stored single node into a two-element
                // list, and later duplicates are appended to it.
                ArrayList entry = new ArrayList(2);
                entry.add(val);
                entry.add(obj);
                tempMap.put(obj.qname, entry);
            }
            else {
                tempMap.put(obj.qname, obj);
            }
        }
        for (Map.Entry<String,Object> entry  : tempMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ArrayList) {
                map.put(entry.getKey(),new PListArray(this, (ArrayList<PList>)value));
            }
            else {
                map.put(entry.getKey(),(PList)value);
            }
        }
    }

    /* ===== Methods to access the plist tree data ===== */
    public PList get(String key) {
        // The key is split on literal dots, so "games.date" gives ["games","date"], and limit 0
        // drops trailing empty segments.
        return this.get(key.split("\\.",0),0);
    }

    public String getData(String key) {
        PList obj = this.get(key.split("\\.",0),0);
        if (obj != null) {
            return obj.data;
        }
        return null;
    }

    public Map<String,PList> getMap() {
        // The map is built once and cached, so children added after the first lookup are not in
        // it.
        if (map == null) { create_map(); }
        return map;
    }

    // both getAt and size are simulated here just to make handling this
    // simpler in the UI logic
    public PList getAt(int idx) {
        // Index 0 returns this node and any other index returns null.
        if (idx == 0) { return this; }
        return null;
    }

    public int size() {
        return 1;
    }

    /**
     * Handles one path segment per call. Past the end it returns this node, on the last segment it
     * returns the direct child of that name, and otherwise it recurses into that child. For "a.b"
     * it finds child a and returns a's child b, or null as soon as a segment is missing.
     */
    public PList get(String []p, int next) {
        if (next >= p.length) return this;
        if (next == p.length-1) {
            if (map == null) { create_map(); }
            return map.get(p[next]);
        }
        if (map == null) { create_map(); }
        PList obj = map.get(p[next]);
        if (obj != null) return obj.get(p,next+1);
        return null;
    }

    public void set(String key, String new_data) {
        this.set(key.split("\\.",0),0,new_data);
    }

    /**
     * Walks the path like get but only updates nodes that exist and never creates them. A missing
     * segment makes map.get return null, so the call throws NullPointerException.
     */
    public void set(String []p, int next, String new_data) {
        if (next >= p.length) {
            data = new_data;
            return;
        }
        if (next == p.length-1) {
            if (map == null) { create_map(); }
            map.get(p[next]).data = new_data;
            return;
        }
        if (map == null) { create_map(); }
        map.get(p[next]).set(p,next+1,new_data);
    }
}
