/*
 * Keeps the models loaded at run time in one shared instance: the launch plist tree, rate-prompt
 * settings, tracker data, the credit count model and a purchase flag. Callers reach it through
 * getInstance and set or read each model on its own. The two String setters build their models
 * from JSON text and keep the earlier model when the text is null or empty.
 */
package com.talretor.securebrowser.model;

import android.text.TextUtils;

import com.talretor.securebrowser.parser.PList;

import org.json.JSONException;

public class ModelManager {

    private RateUsModel rateUsModel = null;
    private PList launchModel=null;
    private int orientation = 0;
    private TrackerModel trackerModel=null;
    private SafeSearchCount safeSearchCount=null;
    private boolean safeSearchPurchase;

    private ModelManager() {
        // set constructor of the model manager class Private
    }

    public static ModelManager getInstance() {
        // The nested holder class is initialized only on this first call, and class initialization
        // runs once, so the single instance is created lazily without explicit locking.
        return ModelManagerHolder.INSTANCE;
    }

    public void setPList(PList model) {
        // set launch screen plist
        try {
            this.launchModel = model;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PList getPList() {
        // return the launch screen plist
        return launchModel;
    }

    public void setRateUsModel(RateUsModel rateUsModel) {
        // set the rate us model
        this.rateUsModel = rateUsModel;
    }

    public RateUsModel getRateUsModel() {
        // return the rate us model
        return rateUsModel;
    }

    public void setTrackerModel(String response) throws JSONException {
        if(TextUtils.isEmpty(response)){
            return;
        }
        // The field is assigned only after the TrackerModel constructor returns, so if
        // construction throws JSONException the caller gets the exception and the earlier model
        // stays in place.
        trackerModel=new TrackerModel(response);
    }

    public TrackerModel getTrackerModel() {
        return trackerModel;
    }

    public void setSafeSearchCountModel(String response)  {
        if(TextUtils.isEmpty(response)){
            return;
        }
        try {
            // Unlike setTrackerModel, a parse failure is printed and swallowed here, so callers
            // never see it and the earlier count model is kept.
            safeSearchCount=new SafeSearchCount(response);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public SafeSearchCount getSafeSearchCountModel() {
        return safeSearchCount;
    }

    public void setSafeSearchPurchase(boolean payment){
        this.safeSearchPurchase=payment;
    }

    public boolean getSafeSearchPurchase(){
        return safeSearchPurchase;
    }

    private static final class ModelManagerHolder{
        private static final ModelManager INSTANCE =new ModelManager();
    }



}
