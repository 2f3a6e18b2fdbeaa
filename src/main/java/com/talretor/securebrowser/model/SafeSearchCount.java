/*
 * Reads the available credit count from a JSON reply as soon as the object is built, so malformed
 * JSON throws JSONException. count stays null when "creditdetails" or its "avaliable_credits" key
 * is missing.
 */
package com.talretor.securebrowser.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeSearchCount {

    private String count;

    public SafeSearchCount(String response) throws JSONException{
        JSONObject object=new JSONObject(response);
        if(object.has("creditdetails")){
            JSONObject creditdetails=object.getJSONObject("creditdetails");
            if(creditdetails!=null && creditdetails.has("avaliable_credits")){
                count=creditdetails.getString("avaliable_credits");
            }
        }
    }

    public String getCount() {
        return count;
    }
}
