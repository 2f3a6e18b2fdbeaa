package com.talretor.securebrowser.vpn.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * The "relationships" object of a resource: the app (product) and the user it belongs to.
 */
public class Relationships implements GSONModel
{
	@SerializedName("app")
	protected Link app;

	@SerializedName("user")
	protected Link user;

	/** {"data":{"type":...,"id":...}} */
	public static class Link implements GSONModel
	{
		@SerializedName("data")
		protected Reference data;
	}

	public static class Reference implements GSONModel
	{
		@SerializedName("type")
		protected String type;

		@SerializedName("id")
		protected String id;
	}
}
