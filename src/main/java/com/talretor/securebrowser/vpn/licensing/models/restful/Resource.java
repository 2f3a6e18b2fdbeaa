/*
 * GSON model of one JSON resource object whose id, type, attributes and relationships members map
 * by serialized name. Only id and type have getters; the protected fields stay reachable from
 * subclasses and the same package.
 */
package com.talretor.securebrowser.vpn.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class Resource implements GSONModel
{
	@SerializedName("id")
	protected String id;

	@SerializedName("type")
	protected String type;

	@SerializedName("attributes")
	protected Attributes attributes;

	@SerializedName("relationships")
	protected Relationships relationships;

	public String getType()
	{
		return type;
	}

	public String getId()
	{
		return id;
	}
}
