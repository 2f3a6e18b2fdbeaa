/*
 * Open Gson model with two string fields serialized under snake_case keys, which subclasses
 * inherit in their JSON.
 */
package com.brarilia.common.backend.models

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

open class BaseTokenPayloadSocial : GSONModel {
    @SerializedName("client_id")
    var client_id: String="YOUR_CLIENT_ID"

    @SerializedName("client_secret")
    var client_secret: String="YOUR_CLIENT_SECRET"

}
