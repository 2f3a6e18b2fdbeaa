/*
 * Gson fills these fields from a licence's attributes JSON; there are no accessors, so License
 * reads and rewrites them directly through package access.
 */
package com.talretor.securebrowser.vpn.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * The "attributes" object of a licence resource.
 */
public class Attributes implements GSONModel
{
	@SerializedName("runtime_unit")
	protected String runtimeUnit;

	@SerializedName("expiration_date")
	protected String expirationDate;

	@SerializedName("key")
	protected String key;

	/**
	 * Stays 0 when the key is absent.
	 */
	@SerializedName("devices_limit")
	protected int devicesLimit;

	@SerializedName("runtime")
	protected int runtime;

	@SerializedName("type")
	protected String type;
}
