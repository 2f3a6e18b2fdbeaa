/*
 * GSON model that unwraps a JSON body's top-level "data" object into one Resource; null when
 * absent.
 */
package com.talretor.securebrowser.vpn.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class DataContainer implements GSONModel
{
	@SerializedName("data")
	private Resource data;

	public Resource getData()
	{
		return data;
	}
}
