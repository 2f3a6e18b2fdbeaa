package com.talretor.securebrowser.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.talretor.securebrowser.R;

import java.util.ArrayList;

/**
 * The safety report of one URL as the safety service answers it: rating ("dangerous", "suspicious", "safe",
 * "invalid"...), status ("queued", "overloaded"...), how many scanners flagged it out of how many, when it was last
 * scanned and each scanner's verdict. setAttributes derives the colour, button text and image from the rating.
 */
public class SafetyResult implements Cloneable {
    public static final String DANGEROUS = "dangerous";
    public static final String SUSPICIOUS = "suspicious";
    public static final String SAFE = "safe";

    @SerializedName("url")
    public String url = "";

    @SerializedName("rating")
    public String rating = "";

    @SerializedName("status")
    public String status = "";

    @SerializedName("country")
    public String country = "";

    @SerializedName("categories")
    public ArrayList<String> categories = new ArrayList<>();

    /** Colour resource of the rating; 0 when the rating is unknown. */
    public transient int color;

    @SerializedName("positives")
    private int positive;

    @SerializedName("total")
    private int total;

    /** "yyyy-MM-dd HH:mm:ss". */
    @SerializedName("last_seen")
    private String lastSeen = "";

    /** Scanner name -> verdict text. */
    @SerializedName("scans")
    private JsonObject scans = new JsonObject();

    private transient String buttonString = "";
    private transient int buttonImage;

    public void setAttributes() {
        String value = rating == null ? "" : rating.toLowerCase();
        if (value.equals(DANGEROUS)) {
            color = R.color.red_1;
            buttonString = "Dangerous";
            buttonImage = R.drawable.scan_status_big_dangerous;
        } else if (value.equals(SUSPICIOUS)) {
            color = R.color.yellow_1;
            buttonString = "Suspicious";
            buttonImage = R.drawable.scan_status_big_suspicious;
        } else if (value.equals(SAFE) || value.equals("clean")) {
            color = R.color.green_colour_1;
            buttonString = "Safe";
            buttonImage = R.drawable.scan_status_big_safe;
        } else {
            color = 0;
            buttonString = "Not rated";
            buttonImage = 0;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getRating() {
        return rating;
    }

    public int getColor() {
        return color;
    }

    public int getPositive() {
        return positive;
    }

    public int getTotal() {
        return total;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public JsonObject getScans() {
        return scans;
    }

    public String getButtonString() {
        return buttonString;
    }

    public int getButtonImage() {
        return buttonImage;
    }

    /** A copy with its own category list and scans. */
    @Override
    public SafetyResult clone() throws CloneNotSupportedException {
        SafetyResult copy = (SafetyResult) super.clone();
        copy.categories = categories == null ? null : new ArrayList<>(categories);
        copy.scans = scans == null ? null : scans.deepCopy();
        return copy;
    }

    /** The same copy as clone(), for callers that cannot handle CloneNotSupportedException. */
    public SafetyResult copyMe() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
