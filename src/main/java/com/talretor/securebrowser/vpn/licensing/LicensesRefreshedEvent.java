/*
 * Event holding the license list given at construction; getLicenses returns that same reference,
 * not a copy.
 */
package com.talretor.securebrowser.vpn.licensing;

import com.talretor.securebrowser.vpn.licensing.models.restful.License;

import java.util.List;

public class LicensesRefreshedEvent {

    List<License> mLicenses;

    public LicensesRefreshedEvent(List<License> licenses){
        this.mLicenses = licenses;
    }

    public List<License> getLicenses(){
        return mLicenses;
    }
}
