/*
 * Singleton that builds the backend URL templates once and sends the app's regions, licence,
 * subscription, device, promo, user and other HTTP calls through one shared Volley queue. Public
 * methods build a URL, either on a new worker thread or on the calling thread, and pass it to
 * fetchJson, fetchJsonPost, fetchAppStatus or an inline request. Each request's listeners wrap the
 * outcome in ResultData and post it to a main-looper Handler, which calls the caller's listener.
 * GETs flagged for caching store the response text in EventManeger and a timestamp in UserPref,
 * which isFachedFromCacheTraffic reads back. A 400 or 401 on a fetchJson GET triggers refreshToken
 * and one repeat; a failed refresh, or a 400/401 on a body request, shows the login screen and
 * keeps the request in failedRequest.
 */
package com.talretor.securebrowser.vpn.controller.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.ClientError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brarilia.common.authentication.Authentication;
import com.brarilia.common.authentication.RefreshTokenLintener;
import com.brarilia.common.authentication.models.RefreshTokenResponse;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.id.HardwareId;
import com.brarilia.common.utils.HashUtility;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.custom_exceptions.CreateDeviceApiException;
import com.talretor.securebrowser.custom_exceptions.CreateSubsApiException;
import com.talretor.securebrowser.custom_exceptions.CustomExceptionConfig;
import com.talretor.securebrowser.custom_exceptions.GetDevicesListApiException;
import com.talretor.securebrowser.custom_exceptions.LaunchAppApiException;
import com.talretor.securebrowser.custom_exceptions.LicenceFetchApiException;
import com.talretor.securebrowser.custom_exceptions.NeverBounceApiException;
import com.talretor.securebrowser.custom_exceptions.RegionFectchApiException;
import com.talretor.securebrowser.custom_exceptions.RenewSubsApiException;
import com.talretor.securebrowser.custom_exceptions.SubscriptionFetchApiException;
import com.talretor.securebrowser.custom_exceptions.TokenRefreshApiException;
import com.talretor.securebrowser.custom_exceptions.TrafficConsumptionApiException;
import com.talretor.securebrowser.custom_exceptions.UpdateDeviceApiException;
import com.talretor.securebrowser.custom_exceptions.UpdateSubcApiException;
import com.talretor.securebrowser.custom_exceptions.UserFetchApiException;
import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.JsonCreater;
import com.talretor.securebrowser.vpn.controller.network.eventManeger.EventManeger;
import com.talretor.securebrowser.vpn.controller.network.eventManeger.Response;
import com.talretor.securebrowser.vpn.ui.main.VpnHomeFragment;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    /**
     * Created lazily by getInstance. The constructor reads resources from the first Context it is
     * given and keeps no reference to that Context.
     */
    private static NetworkManager mInstance;
    public static final String TAG = NetworkManager.class.getSimpleName();
    /**
     * The URL fields are final and set once in the constructor. Those later passed to
     * String.format hold format specifiers, which callers fill with a locale, a hashed or raw
     * hardware id, an IP address or an email.
     */
    private final String mTrafficUrl;
    private final String mLicenceUrlAvia;
    /**
     * Set in the constructor from getUseTalretorLicenseApii. When the flag is true it is the
     * second licence resource on BACKEND_URL; when false it is the same template as
     * mLicenceUrlAvia. fetchLicence reads the flag again to pick the query suffix it appends.
     */
    private final String mLicenceUrlULM;
    private final String mRegionsUrl;
    /**
     * In test mode mredeemurl ends with ?status=test. Any method that appends a path or a query to
     * it must either strip that text or continue the query with &, as redeemCode, getSinglePromo
     * and homeRedeem do.
     */
    private final String mSubs, mDevices, mPromos, mredeemurl;
    private final String mUser;
    private final String myIPLocationURL;
    private final String socialUserCheckUrl;
    private final String socialUserAccessTokenUrl;
    private final String socialUserRegisterUrl;
    /**
     * Built once by getRequestQueue. Every request made by this class is added to this one queue.
     */
    private RequestQueue mRequestQueue;
    /**
     * Bound to the main looper, so every listener callback routed through it runs on the UI
     * thread, whichever thread produced the result.
     */
    private Handler handler;
    private final String mNeverBounceUrl;

    /**
     * Holds only the latest request that could not be recovered after an auth failure. Each new
     * failure overwrites it, and a caller can replay it through hitReqest.
     */
    public FailedRequest failedRequest;

    private NetworkManager(Context context) {
        // This is the base for the regions, traffic and mLicenceUrlAvia templates, and for
        // mLicenceUrlULM when the licence flag is off. It is read from a string resource and
        // passed through Backend.onServer.
        String url_str = Backend.onServer(context.getString(R.string.vpn_backend_configuration));

        // Every result of this class ends here. A message with what 1 calls executeOnSuccess with
        // result; any other value calls executeOnError with error. Either payload may be null
        // (refreshToken posts both as null), so listeners must accept a null argument.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is always a ResultData here, because every obtainMessage call in this
                // class passes one.
                ResultData resultData = (ResultData) msg.obj;
                if (msg.what == 1) {
                    resultData.listener.executeOnSuccess(resultData.result);
                } else {
                    resultData.listener.executeOnError(resultData.error);
                }
                super.handleMessage(msg);
            }
        };
        String BACKEND_URL;
        // Staging uses the v2 API path and production uses v1. This one choice moves
        // subscriptions, devices, promos, the user endpoint, the redeem URL and, with the flag on,
        // licences.
        if (AppConfig.Companion.isStagingUrl()) {
            BACKEND_URL = Backend.onServer("https://staging-backend.example/wp-json/api/v2/");
        } else {
            BACKEND_URL = Backend.onServer("https://backend.example/wp-json/api/v1/");
        }

        mRegionsUrl = url_str + context.getString(R.string.vpn_regions_url);

        mTrafficUrl = url_str + context.getString(R.string.vpn_traffic_url);

        mLicenceUrlAvia = url_str + context.getString(R.string.vpn_license_url);

        if (AppConfig.Companion.getUseTalretorLicenseApii()) {
            mLicenceUrlULM = BACKEND_URL + context.getString(R.string.vpn_license_url_2);
        } else {
            mLicenceUrlULM = url_str + context.getString(R.string.vpn_license_url);
        }

        mSubs = BACKEND_URL + context.getString(R.string.vpn_subs_url);
        // Example: if the promos resource resolves to X, test mode stores X?status=test and normal
        // mode stores X.
        if (PlistHelper.getInstance().isTestmode()) {
            mredeemurl = BACKEND_URL + context.getString(R.string.vpn_promos_url) + "?status=test";
        } else {
            mredeemurl = BACKEND_URL + context.getString(R.string.vpn_promos_url);
        }
        mDevices = BACKEND_URL + context.getString(R.string.vpn_devices);
        mPromos = BACKEND_URL + context.getString(R.string.vpn_promos);
        mUser = BACKEND_URL + context.getString(R.string.vpn_user);
        myIPLocationURL = Backend.onServer(context.getString(R.string.ip_locator));
        socialUserCheckUrl = Backend.onServer(context.getString(R.string.social_user_check_url));
        socialUserAccessTokenUrl = Backend.onServer(context.getString(R.string.access_token_social_user_url));
        socialUserRegisterUrl = Backend.onServer(context.getString(R.string.register_social_user_url));
        mNeverBounceUrl = Backend.onServer(context.getString(R.string.never_bounce_url));
        // The queue is built last. getRequestQueue only uses the context to reach its application
        // context.
        mRequestQueue = getRequestQueue(context);

    }

    /**
     * synchronized stops two threads from both building an instance on first use. After that the
     * context argument is ignored.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkManager(context);
        }
        return mInstance;
    }

    /**
     * Returns the shared queue and builds it on the first call.
     * Authentication.initializeSSLContext is called before the queue is created. The queue is
     * built from the application context, so an Activity passed here is not held by it.
     */
    public RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            Authentication.initializeSSLContext(context);
            HurlStack hurlStack = new HurlStack();
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Runs on a worker thread. The hit time for regions is recorded before the request is sent.
     */
    public void fetchRegionsList(final Context context, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserPref.getInstance().setHitTime("regions");
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The template is formatted with the default locale, for example en_US. device_id
                // is then appended with &, so the template must already contain a query. Its value
                // is 0211- followed by the SHA-1 of the hardware id. A successful reply is cached
                // under regions.
                fetchJson(context, networkResultListener, String.format(mRegionsUrl, Locale.getDefault().toString()) + "&device_id=" + "0211-" + HashUtility.sha1(id), RegionFectchApiException.class.getSimpleName(), true, "regions");
            }
        }).start();
    }

    /**
     * Fetches a fixed config plist URL on the calling thread without caching. Failures that are
     * reported go under LaunchAppApiException's simple name.
     */
    public void fetchConfigList(Context context, NetworkResultListener networkResultListener) {
        fetchJson(context, networkResultListener, Backend.onServer("https://config.example/api/v1/v5.03.02/config_options_android.plist"), LaunchAppApiException.class.getSimpleName(), false, "");
    }

    /**
     * Same path as fetchConfigList but for any URL the caller gives. The reply must parse as a
     * JSON object; otherwise Volley calls the error listener.
     */
    public void fetchFile(Context context, String url, NetworkResultListener networkResultListener) {
        fetchJson(context, networkResultListener, url, LaunchAppApiException.class.getSimpleName(), false, "");

    }

    public void redeemCode(Context context, String code, NetworkResultListener caller) {
        String id = HardwareId.get(context);
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Worked example in test mode with code ABC: X?status=test + /ABC gives X?status=test/ABC.
        // The replace turns it into X/ABC, and the next line adds ?device_id=…&appVer=….
        String url = mredeemurl + "/" + code;
        if (mredeemurl.contains("?status=test")){
            url = url.replace("?status=test","");
        }
        fetchJson(context, caller, url + "?device_id=" + id + "&appVer=" + version, LaunchAppApiException.class.getSimpleName(), false, "");
    }

    /**
     * Uses mredeemurl unchanged, so in test mode the request still carries ?status=test.
     */
    public void allRedeemCode(Context context, NetworkResultListener caller) {
        fetchJson(context, caller, mredeemurl, LaunchAppApiException.class.getSimpleName(), false, "");
    }

    public void getSinglePromo(Context context, String code, NetworkResultListener caller) {
        // Test mode example: X?status=test/ABC?verify=false becomes X/ABC?verify=false after the
        // replace, so only one query string remains.
        String url = mredeemurl + "/" + code + "?verify=false";
        if (mredeemurl.contains("?status=test")){
            url = url.replace("?status=test","");
        }
        fetchJson(context, caller, url, LaunchAppApiException.class.getSimpleName(), false, "");
    }

    public void getCategory(Context context, NetworkResultListener caller, String authtocken) {

        String url = Backend.onServer("https://staging-backend.example/wp-json/api/v2/watch-contents");
        // This call has seven arguments and a String last, so it goes to the authtoken overload.
        // The header comes from authtocken, not the stored token.
        fetchJson(context, caller, url, LaunchAppApiException.class.getSimpleName(), false, "", authtocken);
    }


    /**
     * Fetches the promo list on a worker thread and caches it under allpromolist. Both pre-checks
     * return false, so the request is always sent.
     */
    public void homeRedeem(Context context, NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFachedFromCacheData("allpromolist", networkResultListener))
                    return;
                if (isHitTheApiBeforeFewTime("allpromolist", networkResultListener))
                    return;
                UserPref.getInstance().setHitTime("allpromolist");
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // In test mode the URL already has a query, so appVer is joined with &. For
                // example X?status=test becomes X?status=test&appVer=1.0, while in normal mode X
                // becomes X?appVer=1.0.
                if (mredeemurl.contains("?status=test"))
                fetchJson(context, networkResultListener, mredeemurl+"&appVer=" + version, LaunchAppApiException.class.getSimpleName(), true, "allpromolist");
                else
                    fetchJson(context, networkResultListener, mredeemurl+"?appVer=" + version, LaunchAppApiException.class.getSimpleName(), true, "allpromolist");

            }
        }).start();
    }

    /**
     * This is the only fetch here whose pre-check can stop it. isFachedFromCacheTraffic may answer
     * from the cached traffic reply and return true, and then no request is made.
     */
    public void fetchTrafficConsumption(Context context, NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFachedFromCacheTraffic("traffic", networkResultListener))
                    return;
                if (isHitTheApiBeforeFewTime("traffic", networkResultListener))
                    return;
                // Only reached when the cache check failed, so the hit time marks an actual
                // network attempt.
                UserPref.getInstance().setHitTime("traffic");
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.logD(TAG, "fetchTrafficConsumption deviceId " + id);
                // The template is filled with the SHA-1 of the hardware id, not the raw id. A
                // successful reply is cached under traffic, which restarts the window checked by
                // isFachedFromCacheTraffic.
                fetchJson(context, networkResultListener, String.format(mTrafficUrl, HashUtility.sha1(id)), TrafficConsumptionApiException.class.getSimpleName(), true, "traffic");
            }
        }).start();
    }

    /**
     * isUserinitiated only decides whether the cache check runs. That check returns false, so both
     * paths reach the network.
     */
    public void fetchLicence(final boolean isUserinitiated, final Context context, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isUserinitiated) {
                    if (isFachedFromCacheData("licence", networkResultListener))
                        return;
                }
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.logD(TAG, "fetchLicence deviceId " + id);

                // With the flag on, the raw hardware id fills the template and appVer is appended.
                // With it off, the SHA-1 of the id fills it and a version parameter is added. This
                // request alone is cached under licence and reaches the caller.
                if (AppConfig.Companion.getUseTalretorLicenseApii()) {
                    fetchJson(context, networkResultListener, String.format(mLicenceUrlULM, id) + "&appVer=" + version, LicenceFetchApiException.class.getSimpleName(), true, "licence");
                } else {
                    fetchJson(context, networkResultListener, String.format(mLicenceUrlULM, HashUtility.sha1(id)) + "&version=" + version, LicenceFetchApiException.class.getSimpleName(), true, "licence");
                }
                // A second licence call goes to the Brarilia URL on every run. Its result is only
                // logged and never reaches the caller's listener.
                fetchJson(context, new NetworkResultListener() {
                    @Override
                    public void executeOnSuccess(JSONObject response) {
                        Logger.logE("NetworkManager", "brarilia license api success");
                    }

                    @Override
                    public void executeOnError(VolleyError error) {
                        Logger.logE("NetworkManager", "brarilia license api failed " + error.getMessage());
                    }
                }, String.format(mLicenceUrlAvia, HashUtility.sha1(id)) + "&version=" + version, LicenceFetchApiException.class.getSimpleName(), false, "");
            }
        }).start();
    }

    /**
     * Unlike fetchLicence, this runs on the calling thread and forwards the Brarilia response to the
     * caller.
     */
    public void fetchBrariliaLicence(final Context context, final NetworkResultListener networkResultListener) {
        // Unlike the worker-thread fetches, the id lookup and package query run on whatever thread
        // calls this.
        String id = HardwareId.get(context);
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.logD(TAG, "fetchLicence deviceId " + id);
        fetchJson(context, new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                final ResultData resultData = new ResultData(networkResultListener, response, null);
                // The handler first calls this wrapper on the main thread, then it posts again.
                // The caller's listener therefore runs one handler message later, still on the
                // main thread.
                handler.obtainMessage(1, resultData).sendToTarget();
                Logger.logE("NetworkManager", "brarilia license api success");
            }

            @Override
            public void executeOnError(VolleyError error) {
                // The error is forwarded unchanged. Its reporting has already been decided inside
                // fetchJson.
                final ResultData resultData = new ResultData(networkResultListener, null, error);
                handler.obtainMessage(0, resultData).sendToTarget();
                Logger.logE("NetworkManager", "brarilia license api failed " + error.getMessage());
            }
        }, String.format(mLicenceUrlAvia, HashUtility.sha1(id)) + "&version=" + version, LicenceFetchApiException.class.getSimpleName(), false, "");
    }

    /**
     * Creates a {@link SSLSocketFactory} that verifies certificates with the platform's default trust managers.
     *
     * @return the socket factory, or null if the TLS context could not be set up
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.logE(TAG, "" + e);
        } catch (KeyManagementException e) {
            Logger.logE(TAG, "" + e);
        }
        // Reached only after one of the two caught exceptions, so callers must handle a null
        // factory.
        return null;
    }

    /************************* begin API methods ***************************************************/

    public void fetchSubs(final boolean isUserinitiated, final Context context, final NetworkResultListener networkResultListener) {
        // Requests running subscriptions for the raw hardware id and app version, and caches the
        // reply under allsubscription. A user-initiated call skips the cache check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isUserinitiated) {
                    if (isFachedFromCacheData("allsubscription", networkResultListener))
                        return;
                }
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.logD(TAG, "fetchSubscription deviceId " + id);
                fetchJson(context, networkResultListener, mSubs + "?status=running&device_id=" + id + "&appVer=" + version, SubscriptionFetchApiException.class.getSimpleName(), true, "allsubscription");
            }
        }).start();
    }

    /**
     * Posts the cached reply for key to the listener as a success and returns true. It returns
     * false when the cache has no entry or the stored text does not parse as JSON, so the caller
     * can fall back to the network. Unlike isFachedFromCacheTraffic, it ignores how old the entry
     * is.
     */
    private boolean returnDataFromCache(String key, NetworkResultListener networkResultListener) {
        // initialisingCache(0) is called before every read or write of cache slot 0 in this class.
        EventManeger.getInstance().initialisingCache(0);
        com.talretor.securebrowser.vpn.controller.network.eventManeger.Response response = EventManeger.getInstance().getCacheValue(key);
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response.getResponseText().toString());
                final ResultData resultData = new ResultData(networkResultListener, jsonObject, null);
                handler.obtainMessage(1, resultData).sendToTarget();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns false for every key, so callers never return early and always go on to the network.
     */
    private boolean isFachedFromCacheData(String key, NetworkResultListener networkResultListener) {
        return false;
    }

    /**
     * Returns false for every key, so callers always continue to setHitTime and the request.
     */
    private boolean isHitTheApiBeforeFewTime(String key, NetworkResultListener networkResultListener) {
        return false;
    }

    private boolean isFachedFromCacheTraffic(String key, NetworkResultListener networkResultListener) {
        // lastTime is the moment fetchJson last cached a reply under this key, as stamped with
        // setChecheAvilable.
        long lastTime = UserPref.getInstance().getChecheAvilable(key);
        long currentTime = System.currentTimeMillis();
        // The interval from PlistHelper is in hours and is converted to milliseconds; the 60L
        // keeps the product in long arithmetic. Example: an interval of 2 gives 7,200,000 ms, so
        // an entry stored one hour ago (3,600,000 ms) is served from cache.
        if (currentTime - lastTime < PlistHelper.getInstance().getTimeIntervalToUpdateCacheoftraffic() * 60L * 60 * 1000) {
            EventManeger.getInstance().initialisingCache(0);
            com.talretor.securebrowser.vpn.controller.network.eventManeger.Response response = EventManeger.getInstance().getCacheValue(key);
            if (response != null) {
                try {
                    // If the stored text does not parse, the exception is swallowed and the method
                    // returns false, so the caller sends a fresh request.
                    JSONObject jsonObject = new JSONObject(response.getResponseText().toString());
                    final ResultData resultData = new ResultData(networkResultListener, jsonObject, null);
                    handler.obtainMessage(1, resultData).sendToTarget();
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Fetches cancelled subscriptions including promos and caches them under
     * allpromocancledsubscriptionlist. isUserinitiated only skips a cache check that returns false
     * anyway.
     */
    public void fetchCancelledSubs(final Context context, final NetworkResultListener networkResultListener, final boolean isUserinitiated) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isUserinitiated) {
                    if (isFachedFromCacheData("allpromocancledsubscriptionlist", networkResultListener))
                        return;
                }
                if (isHitTheApiBeforeFewTime("allpromocancledsubscriptionlist", networkResultListener))
                    return;
                // Recorded before the request is queued, so it is stamped even if the request
                // later fails.
                UserPref.getInstance().setHitTime("allpromocancledsubscriptionlist");
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.logD(TAG, "fetchSubscription deviceId " + id);
                fetchJson(context, networkResultListener, mSubs + "?status=cancelled&promos=true&device_id=" + id + "&appVer=" + version, SubscriptionFetchApiException.class.getSimpleName(), true, "allpromocancledsubscriptionlist");
            }
        }).start();
    }

    /**
     * Same query as fetchSubs but with promos=true. It has no cache check, records no hit time and
     * does not cache the reply.
     */
    public void fetchAllPromoSubs(final Context context, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.logD(TAG, "fetchSubscription deviceId " + id);
                // catchRespnse is false, so a success is passed on but not stored.
                fetchJson(context, networkResultListener, mSubs + "?status=running&promos=true&device_id=" + id + "&appVer=" + version, SubscriptionFetchApiException.class.getSimpleName(), false, "");
            }
        }).start();
    }

    /**
     * Queries mDevices with the raw hardware id and app version on a worker thread. The reply is
     * not cached.
     */
    public void listDevices(final Context context, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fetchJson(context, networkResultListener, mDevices + "?device_id=" + id + "&appVer=" + version, GetDevicesListApiException.class.getSimpleName(), false, "");
            }
        }).start();
    }

    public void createDevice(Context context, JSONObject request, NetworkResultListener networkResultListener) {
        // If request is null or has no top-level data key, the method returns without calling the
        // listener, so the caller gets no callback. createSubs, createRenew, updateSubs and
        // updateDevice use the same guard.
        if (request == null || !request.has("data"))
            return;

        fetchJsonPost(context, networkResultListener, mDevices, request, CreateDeviceApiException.class.getSimpleName());
    }

    public void createSubs(Context context, JSONObject request, NetworkResultListener networkResultListener) {
        if (request == null || !request.has("data")) {
            return;
        }
        Logger.logE("Purchase Testing", "" + request.toString());
        // The body goes to mSubs itself. fetchJsonPost picks the HTTP method from this URL.
        fetchJsonPost(context, networkResultListener, mSubs, request, CreateSubsApiException.class.getSimpleName());
    }

    /**
     * GET on mPromos followed by /promoCode. Failures that are reported are filed under the
     * device-list exception name.
     */
    public void redeemCoupen(Context context, String promoCode, NetworkResultListener networkResultListener) {
        fetchJson(context, networkResultListener, mPromos + "/" + promoCode, GetDevicesListApiException.class.getSimpleName(), false, "");
    }

    /**
     * Same endpoint and body check as createSubs; only the exception name used for reporting
     * differs.
     */
    public void createRenew(Context context, JSONObject request, NetworkResultListener networkResultListener) {
        if (request == null || !request.has("data"))
            return;
        Logger.logE("Purchase Testing", "" + request.toString());
        fetchJsonPost(context, networkResultListener, mSubs, request, RenewSubsApiException.class.getSimpleName());
    }

    /**
     * Appends /subsId to mSubs. If mSubs contains /subscription, the URL no longer ends with it,
     * so fetchJsonPost sends PUT.
     */
    public void updateSubs(Context context, JSONObject request, String subsId, NetworkResultListener networkResultListener) {
        if (request == null || !request.has("data"))
            return;
        fetchJsonPost(context, networkResultListener, mSubs + "/" + subsId, request, UpdateSubcApiException.class.getSimpleName());
    }

    /**
     * Targets mDevices/<raw hardware id>. If that URL contains devices/, fetchJsonPost sends
     * PATCH.
     */
    public void updateDevice(Context context, JSONObject request, NetworkResultListener networkResultListener) {
        if (request == null || !request.has("data"))
            return;
        String id = HardwareId.get(context);
        Logger.logD(TAG, "updateDevice deviceId " + id);
        fetchJsonPost(context, networkResultListener, mDevices + "/" + id, request, UpdateDeviceApiException.class.getSimpleName());
    }

    /**
     * Fetches the user record by raw hardware id on a worker thread and caches it under user. Both
     * pre-checks return false, so the request is always sent.
     */
    public void fetchUser(final Context context, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (isFachedFromCacheData("user", networkResultListener))
                    return;
                if (isHitTheApiBeforeFewTime("user", networkResultListener))
                    return;
                UserPref.getInstance().setHitTime("user");
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fetchJson(context, networkResultListener, mUser + "?device_id=" + id + "&appVer=" + version, UserFetchApiException.class.getSimpleName(), true, "user");
            }
        }).start();
    }

    public void fetchLocation(final Context context, final String ipAddr, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // ipAddr is the only value formatted into the locator template. Failures that are
                // reported use the literal name ip_locator, and nothing is cached.
                fetchJson(context, networkResultListener, String.format(myIPLocationURL, ipAddr), "ip_locator", false, "");
            }
        }).start();
    }

    public void checkSocialuser(final Context context, final String socialIdType, final String socialUserId, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The template takes the social id type, the social user id and the current time
                // in milliseconds, in that order; the timestamp makes each URL unique. device_id
                // and appVer are appended with &, so the template must already contain a query.
                fetchJson(context, networkResultListener, String.format(socialUserCheckUrl, socialIdType, socialUserId, System.currentTimeMillis()) + "&device_id=" + id + "&appVer=" + version, "checkSocialuser", false, "");
            }
        }).start();
    }

    public void checkAppStatus(final Context context, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = HardwareId.get(context);
                String version = "";
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The base comes from Backend.BACKEND_URL, not from the constructor's local
                // BACKEND_URL.
                String url = Backend.BACKEND_URL + "wp-json/api/v1/nortonkey";
                // fetchAppStatus runs a refresh on 400 or 401 but never repeats this request.
                fetchAppStatus(context, networkResultListener, url, null);
            }
        }).start();
    }

    /**
     * Unlike createDevice, there is no body check. The body and URL go straight to fetchJsonPost.
     */
    public void checkSocialuserAccessToken(Context context, JSONObject request, NetworkResultListener networkResultListener) {
        fetchJsonPost(context, networkResultListener, socialUserAccessTokenUrl, request, "checkSocialUserAccesToken");
    }

    public void registerSocialuserAccessToken(Context context, JSONObject request, NetworkResultListener networkResultListener) {
        fetchJsonPost(context, networkResultListener, socialUserRegisterUrl, request, "registerSocialuserAccessToken");
    }

    /**
     * Refreshes the OAuth token pair through Authentication using the stored refresh token. On
     * failure it falls back to a silent auto-login when cached credentials exist. Every outcome
     * reaches the listener through the handler with null payloads.
     */
    public void refreshToken(final NetworkResultListener networkResultListener) {
        Authentication.refereshToken(TalretorVPNApplication.getInstance(),
                TalretorVpnPrefs.getRefershToken(TalretorVPNApplication.getInstance()), new RefreshTokenLintener() {
                    @Override
                    public void onRefershSuccess(RefreshTokenResponse refreshTokenResponse) {
                        // The new access and refresh tokens and the expiry are saved before the
                        // listener is told. A request repeated from executeOnSuccess therefore
                        // reads the new token in getHeaders.
                        TalretorVpnPrefs.setAuthToken(TalretorVPNApplication.getInstance().getApplicationContext(), refreshTokenResponse.getAccess_token());
                        TalretorVpnPrefs.setRefereshToken(TalretorVPNApplication.getInstance().getApplicationContext(), refreshTokenResponse.getRefresh_token());
                        int exp = refreshTokenResponse.getExpires_in();
                        UserPref.getInstance().setTokenExpiresIn(exp);
                        // A success carries no JSON, so executeOnSuccess receives null.
                        final ResultData resultData = new ResultData(networkResultListener, null, null);
                        handler.obtainMessage(1, resultData).sendToTarget();
                    }

                    @Override
                    public void onErrorResponse(int errorCode, String errorMessage, String errorResponse) {

                        String url = "https://backend.example/oauth/token";
                        // The failure is reported against a fixed token URL string, together with
                        // the message and body from the callback.
                        CustomExceptionConfig.getInstance().logException(url, errorMessage, errorResponse, TokenRefreshApiException.class.getSimpleName());

                        String userDetails[] = UserPref.getInstance().getCachedUserForAutoLogin();
                        // Auto-login is tried only when the cached login has exactly three entries
                        // and the second one is non-empty. Its boolean result picks a success or
                        // an error message, both with null payloads. Otherwise the error is posted
                        // at once.
                        if (userDetails != null && userDetails.length == 3 && !TextUtils.isEmpty(userDetails[1])) {
                            AuthenticationHelper.autoLogin(TalretorVPNApplication.getInstance(), new AuthenticationHelper.AutoLoginResult() {
                                @Override
                                public void autoLoginResults(boolean result) {
                                    if (result) {
                                        ResultData resultData = new ResultData(networkResultListener, null, null);
                                        handler.obtainMessage(1, resultData).sendToTarget();
                                    } else {
                                        ResultData resultData = new ResultData(networkResultListener, null, null);
                                        handler.obtainMessage(0, resultData).sendToTarget();
                                    }
                                }
                            });
                        } else {
                            final ResultData resultData = new ResultData(networkResultListener, null, null);
                            handler.obtainMessage(0, resultData).sendToTarget();
                        }
                    }
                });
    }
    /************************* end API methods *****************************************************/

    /***************** generic API Fetch method to be used for most services  *****************************/

    private void fetchJson(final Context context, final NetworkResultListener networkResultListener, final String url, final String correspondingExceptionClass, final boolean catchRespnse, final String cacheKey, final String authtoken) {

        // GET variant that sends an explicit bearer token. On success it caches under cacheKey
        // when catchRespnse is true and the key is non-empty, then posts the JSON. On 400 or 401
        // it posts the error and refreshes, as the boolean overload does with refresh enabled.
        Logger.logD(TAG, "fetchJson url " + url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (catchRespnse && !TextUtils.isEmpty(cacheKey)) {
                    EventManeger.getInstance().initialisingCache(0);
                    com.talretor.securebrowser.vpn.controller.network.eventManeger.Response r = new com.talretor.securebrowser.vpn.controller.network.eventManeger.Response();
                    r.setResponseText(response.toString());
                    // The reply text is stored in slot 0 under cacheKey, and the current time is
                    // stamped in UserPref for the age check in isFachedFromCacheTraffic.
                    EventManeger.getInstance().putValuesInCache(r, cacheKey, 0);
                    UserPref.getInstance().setChecheAvilable(cacheKey, System.currentTimeMillis());
                }
                Logger.logD(TAG, "onResponse(JSONObject response) " + response.toString());
                final ResultData resultData = new ResultData(networkResultListener, response, null);
                // Cache writes happen before the success is posted, so a listener that reads the
                // cache sees the new entry.
                handler.obtainMessage(1, resultData).sendToTarget();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg;
                // error may be null. msg then gets fixed text, so the contains checks and
                // reporting below still have a string.
                if (error == null) msg = "Volly error Unknown response";
                else msg = WebUtility.getMessage(error) + " " + error.getMessage();

                if (error != null) {
                    int errorCode = WebUtility.getHTTPErrorCode(error);

                    // The caller is told about the failure at once, and a refresh runs afterwards.
                    // If the refresh succeeds the request is repeated once with the same listener,
                    // so that listener can get an error followed by a success. The retry never
                    // caches and never refreshes again.
                    if (errorCode == 401 || errorCode == 400) {
                        final ResultData resultData = new ResultData(networkResultListener, null, error);
                        handler.obtainMessage(0, resultData).sendToTarget();
                        refreshToken(new NetworkResultListener() {
                            @Override
                            public void executeOnSuccess(JSONObject response) {
                                // Passing false as the seventh argument selects the boolean
                                // overload. The retry is not cached, cannot refresh again, and
                                // takes its header from the stored token rather than from
                                // authtoken.
                                fetchJson(context, networkResultListener, url, correspondingExceptionClass, false, "", false);
                            }

                            @Override
                            public void executeOnError(VolleyError error) {
                                VpnHomeFragment.showLoginScreen();
                                // The listener already received its error before the refresh. Only
                                // the request itself is kept here, for a later hitReqest.
                                failedRequest = new FailedRequest(networkResultListener, url, correspondingExceptionClass);
                            }
                        });

                        return;

                    } else if (errorCode == 409 || errorCode == 404 || errorCode == 401 || isSkippableError(msg)) {
                        final ResultData resultData = new ResultData(networkResultListener, null, error);
                        handler.obtainMessage(0, resultData).sendToTarget();
                        return;
                    }
                }
                // Every other failure, including a null error, is reported with the URL and the
                // exception class name before the error is posted.
                CustomExceptionConfig.getInstance().logException(url, "", msg, correspondingExceptionClass);
                final ResultData resultData = new ResultData(networkResultListener, null, error);
                handler.obtainMessage(0, resultData).sendToTarget();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The header uses the token passed to this call. Volley calls getHeaders each time
                // it performs the request.
                return getHeadersStatic(authtoken);
            }

        };
        // The shared retry policy from Authentication is set on every request this class creates.
        jsonObjectRequest.setRetryPolicy(Authentication.getRetryPolicy());
        getRequestQueue(context).add(jsonObjectRequest);
    }


    /**
     * Default entry point for GETs. refreshOnAuthError is true, so a 400 or 401 leads to one
     * refresh and at most one repeat. FailedRequest and hitCashedRequest replay GETs through here
     * with caching turned off.
     */
    private void fetchJson(final Context context, final NetworkResultListener networkResultListener, final String url, final String correspondingExceptionClass, final boolean catchRespnse, final String cacheKey) {
        fetchJson(context, networkResultListener, url, correspondingExceptionClass, catchRespnse, cacheKey, true);
    }

    /**
     * As above; refreshOnAuthError is false for the retry after a token refresh, so a 400 or 401
     * on the retry only goes to the listener and no further refresh follows.
     */
    private void fetchJson(final Context context, final NetworkResultListener networkResultListener, final String url, final String correspondingExceptionClass, final boolean catchRespnse, final String cacheKey, final boolean refreshOnAuthError) {
        Logger.logD(TAG, "fetchJson url " + url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logD(TAG, "onResponse of url - " + url + " -- " + response.toString());
                // The caching rule is the same as in the authtoken overload: a non-empty key and
                // catchRespnse true.
                if (catchRespnse && !TextUtils.isEmpty(cacheKey)) {
                    EventManeger.getInstance().initialisingCache(0);
                    com.talretor.securebrowser.vpn.controller.network.eventManeger.Response r = new com.talretor.securebrowser.vpn.controller.network.eventManeger.Response();
                    r.setResponseText(response.toString());
                    EventManeger.getInstance().putValuesInCache(r, cacheKey, 0);
                    UserPref.getInstance().setChecheAvilable(cacheKey, System.currentTimeMillis());
                }
                final ResultData resultData = new ResultData(networkResultListener, response, null);
                handler.obtainMessage(1, resultData).sendToTarget();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Logger.logD(TAG, "onResponse of url - " + url + " -- " + error.getMessage());
                } else {
                    Logger.logD(TAG, "onResponse of url - " + url + " -- " + error);
                }
                String msg;
                if (error == null) msg = "Volly error Unknown response";
                else msg = WebUtility.getMessage(error) + " " + error.getMessage();

                if (error != null) {
                    int errorCode = WebUtility.getHTTPErrorCode(error);
                    // Example: the first try gets 401, the error is posted, and refreshToken runs.
                    // On success the URL is requested again with refreshOnAuthError false. A
                    // second 401 then falls into the next branch and is posted without reporting.
                    // A second 400 skips both branches unless msg contains a skippable status, so
                    // it is reported and posted.
                    if ((errorCode == 401 || errorCode == 400) && refreshOnAuthError) {
                        final ResultData resultData = new ResultData(networkResultListener, null, error);
                        handler.obtainMessage(0, resultData).sendToTarget();
                        final String failedUrl = url;
                        refreshToken(new NetworkResultListener() {
                            @Override
                            public void executeOnSuccess(JSONObject response) {
                                // The repeated request reuses the original listener and exception
                                // name, but caching is off even if the first call had it on.
                                fetchJson(context, networkResultListener, url, correspondingExceptionClass, false, "", false);
                            }

                            @Override
                            public void executeOnError(VolleyError error) {
                                VpnHomeFragment.showLoginScreen();
                                // If the refresh and any auto-login both fail, the login screen is
                                // requested and the GET is kept for hitReqest.
                                failedRequest = new FailedRequest(networkResultListener, url, correspondingExceptionClass);
                            }
                        });

                        return;
                    } else if (errorCode == 409 || errorCode == 404 || errorCode == 401 || isSkippableError(msg)) {
                        final ResultData resultData = new ResultData(networkResultListener, null, error);
                        handler.obtainMessage(0, resultData).sendToTarget();
                        return;
                    }
                }
                CustomExceptionConfig.getInstance().logException(url, "", msg, correspondingExceptionClass);
                final ResultData resultData = new ResultData(networkResultListener, null, error);
                handler.obtainMessage(0, resultData).sendToTarget();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The header is read when Volley performs the request, so a token saved by
                // refreshToken is picked up by the repeated request.
                return NetworkManager.this.getHeaders();
            }

        };
        jsonObjectRequest.setRetryPolicy(Authentication.getRetryPolicy());
        getRequestQueue(context).add(jsonObjectRequest);
    }


    /**
     * GET with an optional body (checkAppStatus passes null). It has no caching and never reports
     * to CustomExceptionConfig. On 400 or 401 it posts the error and runs refreshToken with an
     * empty listener, so the new token only helps later requests.
     */
    private void fetchAppStatus(final Context context, final NetworkResultListener networkResultListener, final String url, JSONObject data) {

        Logger.logD(TAG, "fetchJson url " + url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, data, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logD(TAG, "onResponse of url - " + url + " -- " + response.toString());

                final ResultData resultData = new ResultData(networkResultListener, response, null);
                handler.obtainMessage(1, resultData).sendToTarget();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Logger.logD(TAG, "onResponse of url - " + url + " -- " + error.getMessage());
                } else {
                    Logger.logD(TAG, "onResponse of url - " + url + " -- " + error);
                }
                String msg;
                if (error == null) msg = "Volly error Unknown response";
                else msg = WebUtility.getMessage(error) + " " + error.getMessage();

                if (error != null) {
                    int errorCode = WebUtility.getHTTPErrorCode(error);
                    if (errorCode == 401 || errorCode == 400) {
                        final ResultData resultData = new ResultData(networkResultListener, null, error);
                        handler.obtainMessage(0, resultData).sendToTarget();
                        final String failedUrl = url;
                        // The refresh outcome is ignored here. Neither a repeat nor the login
                        // screen follows from this call.
                        refreshToken(new NetworkResultListener() {
                            @Override
                            public void executeOnSuccess(JSONObject response) {


                            }

                            @Override
                            public void executeOnError(VolleyError error) {

                            }
                        });

                        return;
                    } else if (errorCode == 409 || errorCode == 404 || errorCode == 401 || isSkippableError(msg)) {
                        final ResultData resultData = new ResultData(networkResultListener, null, error);
                        handler.obtainMessage(0, resultData).sendToTarget();
                        return;
                    }
                }
                // Other failures are posted without being reported, unlike in fetchJson.
                final ResultData resultData = new ResultData(networkResultListener, null, error);
                handler.obtainMessage(0, resultData).sendToTarget();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return NetworkManager.this.getHeaders();
            }

        };
        jsonObjectRequest.setRetryPolicy(Authentication.getRetryPolicy());
        getRequestQueue(context).add(jsonObjectRequest);
    }

    /**
     * Matches text in the message, not the numeric code, so a status that appears only in the text
     * still counts. The argument must be non-null, which every caller ensures by setting msg
     * first.
     */
    private boolean isSkippableError(String string) {
        return string.contains("status:401") || string.contains("status:404") || string.contains("status:409");
    }

    /**
     * An inner class, so hitReqest can call this manager's fetch methods. The four-argument
     * constructor marks a body request to resend through fetchJsonPost; the three-argument one
     * marks a GET.
     */
    public class FailedRequest {

        private NetworkResultListener networkResultListener;
        private String url;
        private String correspondingClass;
        private JSONObject jsonObject;
        private boolean isJsonRequest = false;

        public FailedRequest(NetworkResultListener networkResultListener, String url, String correspondingClass) {
            this.networkResultListener = networkResultListener;
            this.url = url;
            this.correspondingClass = correspondingClass;
        }

        public FailedRequest(NetworkResultListener networkResultListener, String url, String correspondingClass, JSONObject jsonObject) {
            this.networkResultListener = networkResultListener;
            this.url = url;
            this.correspondingClass = correspondingClass;
            this.jsonObject = jsonObject;
            isJsonRequest = true;
        }

        public void hitReqest(Context context) {
            if (isJsonRequest) {
                // Body replays go through fetchJsonPost again, so the HTTP method is chosen again
                // from the stored URL.
                fetchJsonPost(context, networkResultListener, url, jsonObject, correspondingClass);
            } else {
                // GET replays use the six-argument fetchJson, so caching is off and refresh on
                // auth errors is enabled again.
                fetchJson(context, networkResultListener, url, correspondingClass, false, "");
            }
        }
    }

    /**
     * Replays a connection saved in GlobalVariables, using its own context and listener. Body and
     * GET requests are split the same way as in FailedRequest.hitReqest.
     */
    public void hitCashedRequest(GlobalVariables.LastNetworkConnection lnc) {
        if (lnc.isJsonRequest) {
            fetchJsonPost(lnc.context, lnc.listener, lnc.url, lnc.jsonObject, lnc.correspondingClass);
        } else {
            fetchJson(lnc.context, lnc.listener, lnc.url, lnc.correspondingClass, false, "");
        }
    }

    public void getStagingAuthTocken(Context context, NetworkResultListener networkResultListener) {

        JSONObject bodyDetails = null;
        try {
            bodyDetails = new JSONObject("{\n" +
                    "    \"grant_type\": \"password\",\n" +
                    "    \"username\": \"user@example.com\",\n" +
                    "    \"password\": \"PASSWORD_PLACEHOLDER\",\n" +
                    "    \"client_id\": \"CLIENT_ID_PLACEHOLDER\",\n" +
                    "    \"client_secret\": \"CLIENT_SECRET_PLACEHOLDER\"\n" +
                    "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The fixed token URL matches none of fetchJsonPost's method rules, so it is sent as POST.
        // The exception name is null.
        fetchJsonPost(context, networkResultListener, Backend.onServer("https://staging-backend.example/oauth/token"), bodyDetails, null);
    }

    /**
     * Body request with no caching and no token refresh. The HTTP method comes from the URL:
     * devices/ gives PATCH; otherwise /license, or /subscription not at the end, gives PUT;
     * anything else is POST. Examples: …/devices/abc → PATCH, …/subscription/42 → PUT,
     * …/subscription → POST.
     */
    private void fetchJsonPost(final Context context, final NetworkResultListener networkResultListener, final String url, final JSONObject jsonObject, final String correspondingExceptionClass) {
        Logger.logE(TAG, "fetchJsonPost url " + url);
        // jsonObject must be non-null, because its text is logged before the request is built.
        Logger.logD(TAG, "fetchJsonPost data " + jsonObject.toString());
        int methode = Request.Method.POST;
        if (url.contains("devices/"))
            methode = Request.Method.PATCH;
        else if (url.contains("/license") || (url.contains("/subscription") && !url.endsWith("/subscription")))
            methode = Request.Method.PUT;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(methode, url, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logD(TAG, "fetchJsonPost onResponse of url " + url + " -- " + response.toString());
                final ResultData resultData = new ResultData(networkResultListener, response, null);
                handler.obtainMessage(1, resultData).sendToTarget();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    Logger.logD(TAG, "fetchJsonPost onResponse of url " + url + " -- " + error.getMessage());
                } else {
                    Logger.logD(TAG, "fetchJsonPost onResponse of url " + url + " -- " + error);
                }
                String msg;
                if (error == null) msg = "Volly error Unknown response";
                else msg = WebUtility.getMessage(error) + " " + error.getMessage();
                boolean isClientError = error instanceof ClientError;
                if (error != null) {
                    int errorCode = WebUtility.getHTTPErrorCode(error);
                    // A 400 or 401 posts the error, asks for the login screen and keeps the
                    // request with its body in failedRequest. Body requests never attempt a token
                    // refresh.
                    if (errorCode == 401 || errorCode == 400) {
                        final ResultData resultData = new ResultData(networkResultListener, null, error);
                        handler.obtainMessage(0, resultData).sendToTarget();
                        VpnHomeFragment.showLoginScreen();
                        failedRequest = new FailedRequest(networkResultListener, url, correspondingExceptionClass, jsonObject);
                        return;
                    }
                }
                // msg is always set by this point. Failures whose text mentions 404, 409 or 401
                // are posted without reporting; the others are reported together with the request
                // body.
                if (msg != null && !msg.contains("404") && !msg.contains("409") && !msg.contains("401"))
                    CustomExceptionConfig.getInstance().logException(url, msg, jsonObject, correspondingExceptionClass);
                final ResultData resultData = new ResultData(networkResultListener, null, error);
                handler.obtainMessage(0, resultData).sendToTarget();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return NetworkManager.this.getHeaders();
            }
        };
        jsonObjectRequest.setRetryPolicy(Authentication.getRetryPolicy());
        getRequestQueue(context).add(jsonObjectRequest);
    }

    public void hitNeverBounceAPI(Context context, NetworkResultListener networkResultListener, String email) {

        // The email is formatted into the never_bounce_url template, which is read from resources
        // again on each call.
        final String url = String.format(Backend.onServer(context.getString(R.string.never_bounce_url)), email);
        Logger.logD(TAG, "hitNeverBounceAPI " + url);
        // The body comes from JsonCreater and is built around a string resource key.
        JSONObject jsonObject = JsonCreater.getInstance().getNeverBounceRequest(context.getString(R.string.never_bounce_key));
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logD(TAG, "hitNeverBounceAPI onResponse of url " + url + " -- " + response.toString());
                final ResultData resultData = new ResultData(networkResultListener, response, null);
                handler.obtainMessage(1, resultData).sendToTarget();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Logger.logD(TAG, "hitNeverBounceAPI onResponse of url " + url + " -- " + error.getMessage());
                } else {
                    Logger.logD(TAG, "hitNeverBounceAPI onResponse of url " + url + " -- " + error);
                }
                String msg;
                if (error == null) msg = "Volly error Unknown response";
                else msg = WebUtility.getMessage(error) + " " + error.getMessage();
                // No status gets special handling here: every failure is reported and posted, with
                // no refresh, login screen or caching.
                if (msg != null)
                    CustomExceptionConfig.getInstance().logException(url, "", msg, NeverBounceApiException.class.getSimpleName());
                final ResultData resultData = new ResultData(networkResultListener, null, error);
                handler.obtainMessage(0, resultData).sendToTarget();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return NetworkManager.this.getHeaders();
            }
        };
        jsonObjectRequest.setRetryPolicy(Authentication.getRetryPolicy());
        getRequestQueue(context).add(jsonObjectRequest);
    }


    /************************* auth helper methods *************************************************/
    private static final String AUTHORIZATION = "Authorization";

    /**
     * Reads the stored auth token on every call and sends it as a Bearer value. The prefix makes
     * the string non-empty, so the Authorization header is always added.
     */
    private HashMap<String, String> getHeaders() {
        HashMap<String, String> header = new HashMap<>();
        String token = TalretorVpnPrefs.getAuthToken(TalretorVPNApplication.getInstance());
        token = "Bearer " + token;
        Logger.logD(TAG, "AUTHORIZATION header set");
        if (!TextUtils.isEmpty(token))
            header.put(AUTHORIZATION, token);
        return header;
    }
    /**
     * Builds the same header from the token passed in. Only the authtoken overload of fetchJson
     * uses it.
     */
    private HashMap<String, String> getHeadersStatic( String token) {
        HashMap<String, String> header = new HashMap<>();
        token = "Bearer " + token;
        Logger.logD(TAG, "AUTHORIZATION_staging header set");
        if (!TextUtils.isEmpty(token))
            header.put(AUTHORIZATION, token);
        return header;
    }

    /**
     * Result Data Wrapper to Send Response in Handler.
     */
    private static class ResultData {
        /**
         * Successful replies set result and failures set error. The messages that refreshToken
         * posts leave both null.
         */
        public NetworkResultListener listener;
        public JSONObject result;
        public VolleyError error;

        public ResultData(NetworkResultListener networkResultListener, JSONObject jsonObject, VolleyError error) {
            this.listener = networkResultListener;
            this.result = jsonObject;
            this.error = error;
        }
    }
}
