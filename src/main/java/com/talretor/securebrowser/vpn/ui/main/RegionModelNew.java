package com.talretor.securebrowser.vpn.ui.main;

import android.view.View;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of the location list: a server (country or city) from the server table. A country that
 * has cities keeps them in its city map, keyed by the full region string ("us_ny").
 */
public class RegionModelNew implements Serializable {
    private long serverId;
    private String region;
    private String name;
    private String port;
    private String protocol;
    private String countryId;
    private int countryFlag;
    /** Visibility of the row's arrow: VISIBLE for a country that opens a city list. */
    private int showArrow = View.GONE;
    private boolean selected;
    private boolean isCity;
    private final LinkedHashMap<String, RegionModelNew> citiesList = new LinkedHashMap<>();

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public int getCountryFlag() {
        return countryFlag;
    }

    public void setCountryFlag(int countryFlag) {
        this.countryFlag = countryFlag;
    }

    public int getShowArrow() {
        return showArrow;
    }

    public void setShowArrow(int showArrow) {
        this.showArrow = showArrow;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIsCity(boolean isCity) {
        this.isCity = isCity;
    }

    public Map<String, RegionModelNew> getCitiesList() {
        return citiesList;
    }
}
