package com.talretor.securebrowser.vpn.licensing;

import android.content.Context;

import com.brarilia.common.backend.Backend;
import com.brarilia.common.backend.oe.OeRequest;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.brarilia.common.backend.oe.RESTRequest;
import com.brarilia.common.utils.AccessTokenUtil;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.models.billing.SkuDetails;
import com.talretor.securebrowser.vpn.licensing.models.restful.License;
import com.talretor.securebrowser.vpn.licensing.models.restful.LicenseArray;
import com.talretor.securebrowser.vpn.licensing.models.server.ProcessPurchasePayload;
import com.talretor.securebrowser.vpn.licensing.models.server.ProcessPurchaseResponse;
import com.talretor.securebrowser.vpn.licensing.models.server.TrialRequestPayload;
import com.talretor.securebrowser.vpn.licensing.models.server.TrialResponse;
import com.talretor.securebrowser.vpn.licensing.utils.SubscriptionVPN;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.util.Date;

public class Licensing {
    private final static int LICENSING_TIMEOUT = 5 * 1000;
    private static final int TRIAL_DURATION = 15;
    private static final String LICENSES_RESOURCE = "licenses";
    private static final String PROCESS_PURCHASE = "processWalletSubscription";

    /**
     * Query BE for all licenses on the same account and execute the callback with the result.
     *
     *
     * @param context to instantiate the queue
     * @param gpiAdid is used to generate the access token sent with the query
     * @param callback is the caller who's interested to be notified when the response arrives
     * @return the constructed URL to be executed
     */
    public static String queryLicenses(Context context, String gpiAdid,
                               LicensesCallback callback) {
        String accessToken = AccessTokenUtil.generateToken(context, gpiAdid);
        LicensesInternalCallback internalCallback = new LicensesInternalCallback(callback);
        String url = String.format("%s%s/?access_token=%s", Backend.BACKEND_URL.replace("/android", ""),
                LICENSES_RESOURCE, accessToken);
        RESTRequest<LicenseArray> request = new RESTRequest<>(url, LicenseArray.class, internalCallback,
                internalCallback);

        // add instructions in the Volley Request Queue
        OeRequestQueue.getInstance(context).add(request);

        return url;
    }

    /**
     * Process a Google purchase on the server side. This executes
     * the <code>processWalletSubscription</code> command; the result is received
     * inside {@link ProcessPurchaseResponse}.
     *
     * @param context to instantiate the queue
     * @param purchase the Purchase which contains all the information we need
     * @param skuDetails the details of the purchased sku
     * @param gpiAdid to identify the client
     * @param callback to be notified after the response returns
     */
    public static void processPurchase(Context context,
                                       Purchase purchase,
                                       SkuDetails skuDetails,
                                       String gpiAdid,
                                       ProcessPurchaseCallback callback) {
        processPurchase(context, purchase, skuDetails, gpiAdid, callback, null);
    }
    public static void processPurchase(Context context,
                                       Purchase purchase,
                                       SkuDetails skuDetails,
                                       String gpiAdid,
                                       ProcessPurchaseCallback callback,
                                       SubscriptionVPN subscriptionDetail) {
        ProcessPurchaseInternalCallback internalCallback = new ProcessPurchaseInternalCallback(context, gpiAdid, callback);
        ProcessPurchasePayload requestPayload = new ProcessPurchasePayload(context, purchase, skuDetails, gpiAdid, subscriptionDetail);
        String url = Backend.BACKEND_URL + PROCESS_PURCHASE;
        OeRequest<ProcessPurchasePayload, ProcessPurchaseResponse> request = new OeRequest<>(url, requestPayload, ProcessPurchaseResponse.class,
                internalCallback, internalCallback, LICENSING_TIMEOUT);

        // add instructions in the Volley Request Queue
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Request to BE a trial license.
     * @param context to instantiate the queue
     * @param gpiAdid to identify the client
     * @param callback to be notified after the response returns
     */
    public static void requestTrialLicense(Context context, String gpiAdid, TrialRequestCallback callback) {
        TrialRequestInternalCallback internalCallback = new TrialRequestInternalCallback(context, gpiAdid, callback);
        TrialRequestPayload requestPayload = new TrialRequestPayload(context, gpiAdid);
        String url = Backend.BACKEND_URL + PROCESS_PURCHASE;
        OeRequest<TrialRequestPayload, TrialResponse> request = new OeRequest<>(url, requestPayload, TrialResponse.class,
                internalCallback, internalCallback);

        // add instructions in the Volley Request Queue
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Generate a license with 30 days expiration date from a given appToken, purchase token or trial
     * @param appToken is an arbitrary string which identifies the app for which license is generated
     * @param isTrial true if it's a trial token
     * @return {@link License} or null, if it wasn't able to parse the json
     */
    public static License generateLicense(String appToken, boolean isTrial) {
        return generateLicense(appToken, isTrial, null);
    }

    /**
     * Generate a license from a given appToken, purchase token or trial
     * @param appToken is an arbitrary string which identifies the app for which license is generated
     * @param isTrial true if it's a trial token
     * @param serverDate used as expiration date if it can be parsed, otherwise local time + 30 days is used
     * @return {@link License} or null, if it wasn't able to parse the json
     */
    public static License generateLicense(String appToken, boolean isTrial, String serverDate) {
        String expirationDateMidnight = License.iso8601format.format(
                new Date(System.currentTimeMillis() + 30/*days*/ * 24 * 60 * 60 * 1000L/*millisec*/));
        if (serverDate != null) {
            try {
                // Returns null when Gson rejects the formatted JSON, so callers must handle a null
                // license.
                Date date = License.serverFormat.parse(serverDate);
                expirationDateMidnight = License.iso8601format.format(date.getTime());
            } catch (ParseException e) {
                // keep the local expiration date
            }
        }

        String tokenLicense = "{\"relationships\": {\"app\": {\"data\": {\"type\": \"apps\", \"id\": \"%s\"}}, \"user\": {\"data\": {\"type\": \"users\", \"id\": 0}}}, \"attributes\": {\"runtime_unit\": \"months\", \"expiration_date\": \"%s\", \"key\": \"\", \"devices_limit\": 1, \"runtime\": 240, \"type\": \"%s\"}, \"type\": \"licenses\", \"id\": \"generated-at-purchase\"}";
        String formattedToken = String.format(tokenLicense,
                appToken, expirationDateMidnight, isTrial ? "eval" : "paid");
        License license = null;
        try {
            license = new Gson().fromJson(formattedToken, License.class);
        } catch (JsonSyntaxException e) {
            // return null if the json can't be parsed
        }

        return license;

    }
}
