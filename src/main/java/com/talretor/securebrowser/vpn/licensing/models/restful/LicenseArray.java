/*
 * Gson maps the "data" array to licenses, which starts as an empty list so a body without "data"
 * gives an empty list.
 */
package com.talretor.securebrowser.vpn.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of licences: {"data":[licence, ...]}.
 */
public class LicenseArray implements GSONModel
{
	@SerializedName("data")
	private List<License> licenses = new ArrayList<>();

	public List<License> getLicenses()
	{
		return licenses;
	}

	public void setLicenses(List<License> licenses)
	{
		// Stores the given list itself.
		this.licenses = licenses;
	}
}
