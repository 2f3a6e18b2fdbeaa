/*
 * Finds known tracker strings in a page's script tags and reports them, grouped by category, to a
 * TrackerListener. On API 19 and up it asks the WebView for one script element's outerHTML at a
 * time and hands each result to a new background thread, which matches it against each non-empty
 * category of the ModelManager tracker model. Below 19 it downloads the page with an AsyncTask and
 * cuts the HTML between each "<script" and the next "</script". Matches are appended under this
 * helper's lock to one shared list, and each match posts a fresh copy of that list to the listener
 * on the UI thread. The static getUpdatedTrackerList later turns such a list into one entry per
 * category with name counts, de-duplicated URLs and names flagged by the tracker database.
 */
package com.talretor.securebrowser.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talretor.securebrowser.fragment.ParentHomeFragment;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.model.ModelManager;
import com.talretor.securebrowser.model.TrackerCount;
import com.talretor.securebrowser.model.TrackerDataModel;
import com.talretor.securebrowser.model.TrackerFoundModel;
import com.talretor.securebrowser.model.TrackerListModel;
import com.talretor.securebrowser.model.TrackerModel;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import webHistoryDatabase.Tracker;
import webHistoryDatabase.TrackerDao;

public class TrackerHelper {

    private final static String TAG = TrackerHelper.class.getSimpleName();

    /**
     * Position of the next script element to ask the WebView for; reset to 0 when a scan starts
     * and advanced once per non-null result.
     */
    private int index;
    private TrackerListener trackerListener;
    /**
     * Background matcher threads add to this list while the UI thread reads it. Adds and the copies
     * handed to the listener lock on this helper, so the size seen in a callback can lag behind.
     */
    private ArrayList<TrackerFoundModel> trackerFoundList = new ArrayList<>();

    private ParentHomeFragment parentHomeFragment;

    public interface TrackerListener {
        void trackerFound(int trackerCount, ArrayList<TrackerFoundModel> trackerFoundList);

        void updateTrackerCount(int trackerCount);

        void showLoader();

        void hideLoader();
    }

    public interface TrackerTurnOnListener {
        void onTurnOn();
    }

    public TrackerHelper(ParentHomeFragment parentHomeFragment, TrackerListener trackerListener) {
        this.parentHomeFragment = parentHomeFragment;
        this.trackerListener = trackerListener;
    }

    /**
     * Groups raw matches by tracker type. For example, two Analytics matches named GA plus one
     * Disconnect match named X become an Analytics entry with count GA=2 and a Content entry with
     * count X=1. Because the groups sit in a HashMap, the order of categories in the result is not
     * fixed.
     */
    public static List<TrackerFoundModel> getUpdatedTrackerList(ArrayList<TrackerFoundModel> listTracker) {

        ArrayList<TrackerFoundModel> trackerList = new ArrayList<>();
        trackerList.clear();

        // Empty input returns at once, without touching the tracker database.
        if (listTracker.size() == 0) {
            return trackerList;
        }

        HashMap<String, ArrayList<TrackerListModel>> userScript = new HashMap<>();

        for (int i = 0; i < listTracker.size(); i++) {
            TrackerFoundModel trackerFoundModel = listTracker.get(i);

            // Get-or-create the list for this type; putting it back each time is harmless because
            // it is the same list object.
            ArrayList<TrackerListModel> track = userScript.get(trackerFoundModel.getTrackerType());

            if (track == null) {
                track = new ArrayList<>();
            }
            track.add(new TrackerListModel(trackerFoundModel.getTrackerName(), trackerFoundModel.getTrackerScript()));
            userScript.put(trackerFoundModel.getTrackerType(), track);
        }

        // Folding Disconnect into Content here means no Disconnect group ever appears in the
        // result.
        if (userScript.containsKey("Disconnect")) {
            userScript = manageDisconnectCatagory(userScript);
        }

        for (String mapKey : userScript.keySet()) {

            ArrayList<TrackerListModel> listModelTracker = userScript.get(mapKey);

            TrackerFoundModel trackerFoundModel = new TrackerFoundModel();

            trackerFoundModel.setTrackerType(mapKey);
            trackerFoundModel.setTrackerCounts(getTrackerCount(listModelTracker));
            trackerFoundModel.setTrackerURL(getTrackerUrlList(listModelTracker));

            trackerList.add(trackerFoundModel);

        }

        // Marks, in place, the names whose URL is stored in the tracker database.
        return checkTrackerDatabase(trackerList);
    }

    /**
     * Returns the same list it was given, mutated: each group's checkedString collects the names
     * of URL entries that match a stored Tracker URL, ignoring case.
     */
    private static List<TrackerFoundModel> checkTrackerDatabase(ArrayList<TrackerFoundModel> trackerFoundList) {

        TrackerDao trackerDao = DbHelper.getInstnace().getTrackerDao();
        // With no DAO or no stored trackers, the list is returned unchanged.
        if (null == trackerDao || null == trackerDao.loadAll() || trackerDao.loadAll().size() <= 0) {
            return trackerFoundList;
        }

        List<Tracker> trackerList = trackerDao.loadAll();
        if (null == trackerList || trackerList.size() <= 0) {
            return trackerFoundList;
        }

        for (TrackerFoundModel model : trackerFoundList) {
            for (TrackerListModel listModel : model.getTrackerURL()) {
                for (Tracker tracker : trackerList) {
                    if (tracker.getUrl().equalsIgnoreCase(listModel.getTrackerURl())) {

                        // Names are joined with "#$%", so matches A then B give "A#$%B".
                        if (TextUtils.isEmpty(model.getCheckedString())) {
                            model.setCheckedString(listModel.getTrackerName());
                        } else {
                            model.setCheckedString(model.getCheckedString() + "#$%" + listModel.getTrackerName());
                        }
                        // Stop at the first stored match, so each URL entry adds its name at most
                        // once.
                        break;
                    }
                }
            }
        }

        return trackerFoundList;
    }

    /**
     * merges the "Disconnect" category into "Content"
     */
    private static HashMap<String, ArrayList<TrackerListModel>> manageDisconnectCatagory
            (HashMap<String, ArrayList<TrackerListModel>> hashMapTemp) {

        // Only called when the key exists, so the Disconnect list is present; it is removed before
        // merging.
        ArrayList<TrackerListModel> listDisconnect = hashMapTemp.get("Disconnect");
        hashMapTemp.remove("Disconnect");

        // Appending to the list already held in the map changes the Content entry directly, so
        // nothing needs to be put back.
        if (hashMapTemp.containsKey("Content")) {
            ArrayList<TrackerListModel> listTemp = hashMapTemp.get("Content");

            for (int i = 0; i < listDisconnect.size(); i++) {
                listTemp.add(listDisconnect.get(i));
            }

        } else {
            // Without a Content group, the Disconnect list is moved over whole.
            hashMapTemp.put("Content", listDisconnect);
        }

        return hashMapTemp;
    }

    /**
     * Keeps the first entry for each URL, compared without case, in input order; this is quadratic
     * in the number of entries.
     */
    private static ArrayList<TrackerListModel> getTrackerUrlList(ArrayList<TrackerListModel> listTracker) {

        ArrayList<TrackerListModel> trackerList = new ArrayList<>();

        for (TrackerListModel model : listTracker) {
            if (!isContainTracker(trackerList, model)) {
                trackerList.add(model);
            }

        }
        return trackerList;
    }

    private static boolean isContainTracker(ArrayList<TrackerListModel> trackerList,
                                            TrackerListModel trackerListModel) {

        for (TrackerListModel model : trackerList) {
            if (trackerListModel.getTrackerURl().equalsIgnoreCase(model.getTrackerURl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts how often each tracker name occurs: names [GA, GA, FB] give GA=2 and FB=1. Output
     * order follows the HashMap, not the input.
     */
    private static ArrayList<TrackerCount> getTrackerCount(ArrayList<TrackerListModel> listTracker) {

        ArrayList<TrackerCount> trackerList = new ArrayList<>();
        HashMap<String, Integer> hashMap = new HashMap<>();
        ArrayList<String> tracker = new ArrayList<>();

        for (int i = 0; i < listTracker.size(); i++) {
            tracker.add(listTracker.get(i).getTrackerName());
        }

        for (int i = 0; i < listTracker.size(); i++) {

            String key = listTracker.get(i).getTrackerName();
            // A repeated name is counted again and overwrites the same value, so the map ends with
            // one correct count per name.
            int frequency = Collections.frequency(tracker, key);
            hashMap.put(key, frequency);

        }

        for (String key : hashMap.keySet()) {
            Integer value = hashMap.get(key);
            trackerList.add(new TrackerCount(key, value));
        }

        return trackerList;
    }

    /**
     * Returns the live list, not a copy; background matchers may still be adding to it.
     */
    public ArrayList<TrackerFoundModel> getTrackerList() {
        return trackerFoundList;
    }

    public int getTrackerCount() {
        return null == trackerFoundList || trackerFoundList.size() == 0 ? 0 : trackerFoundList.size();
    }

    /**
     * initialize to get tracker script from webview
     */
    public void initializeTrackerFinding(final String url, final WebView urlWebView) {

        // The reset happens before anything is posted, so the listener sees a count of 0 right
        // away.
        trackerFoundList.clear();
        index = 0;
        trackerListener.updateTrackerCount(null != trackerFoundList ? trackerFoundList.size() : 0);

        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the UI thread; posting delays the first script query until the
        // current message has finished.
        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                showTracker(url, urlWebView);
            }
        });

    }

    /**
     * get script tag from webview
     */
    private void showTracker(final String url, final WebView mWebView) {

        Logger.logE(TAG, "TrackerHelper initializes");

        // Builds document.getElementsByTagName('script')[(index)].outerHTML; once index passes the
        // last script, the expression is undefined and the WebView reports "null".
        StringBuffer functionName = new StringBuffer();
        functionName.append("document.getElementsByTagName(");
        functionName.append("'script')");
        functionName.append("[(" + index + ")]");
        functionName.append(".outerHTML");

        // evaluateJavascript exists only from API 19; older devices fetch the page over HTTP
        // instead.
        if (Build.VERSION.SDK_INT >= 19) {

            mWebView.evaluateJavascript(functionName.toString(), new ValueCallback<String>() {

                @Override
                public void onReceiveValue(final String value) {

                    Logger.logE(TAG, "TrackerHelper onReceiveValue " + value);

                    // A null result ends the walk; otherwise the next index is queried from inside
                    // this callback, so the scripts are visited one after another without nesting
                    // calls on the stack.
                    if (null != value && !value.equalsIgnoreCase("null")) {

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // The value is the JSON-encoded outerHTML, lowercased so it can be
                                // compared with lowercase tracker strings.
                                findTracker(value.toLowerCase());
                            }
                        };

                        // Matching runs off the UI thread, one new thread per script, so several
                        // matchers may add to the shared list at the same time.
                        new Thread(runnable).start();

                        index = index + 1;

                        // The URL is only used by the HTTP branch, so an empty string is passed
                        // from here on.
                        showTracker("", mWebView);
                    }
                }
            });

        } else {
            // The download runs in the background, and the scan is driven from onPostExecute.
            GetWebPageTracker getWebPageTracker = new GetWebPageTracker();
            getWebPageTracker.execute(url);
        }
    }

    /**
     * Checks the five categories in a fixed order, each with its own tag so the category whitelist
     * can apply. It runs on background threads in the WebView path and on the UI thread in the
     * HTTP path.
     */
    private void findTracker(final String value) {
        TrackerModel model = ModelManager.getInstance().getTrackerModel();
        if (null != model) {
            if (null != model.getContent() && model.getContent().size() > 0) {
                findAndAddTracker(value, model.getContent(), model.getTrackerTag());
            }

            if (null != model.getAdvertising() && model.getAdvertising().size() > 0) {
                findAndAddTracker(value, model.getAdvertising(), model.getAdvertisingTag());
            }

            if (null != model.getAnalytics() && model.getAnalytics().size() > 0) {
                findAndAddTracker(value, model.getAnalytics(), model.getAnalyticsTag());
            }

            if (null != model.getDisconnect() && model.getDisconnect().size() > 0) {
                findAndAddTracker(value, model.getDisconnect(), model.getDisconnectTag());
            }

            if (null != model.getSocial() && model.getSocial().size() > 0) {
                findAndAddTracker(value, model.getSocial(), model.getSocialTag());
            }
        }
    }

    /**
     * Each tracker definition adds at most one entry, because findTrackerData returns only the
     * first string it finds.
     */
    private void findAndAddTracker(String value, ArrayList<TrackerDataModel> list, String categoryName) {
        for (int i = 0; i < list.size(); i++) {
            if (i < list.size()) {
                try {
                    String trackerName = findTrackerData(value, list.get(i), categoryName);
                    if (!TextUtils.isEmpty(trackerName)) {
                        // The add is guarded by the same lock the UI snapshot uses, so a copy
                        // never sees a half-finished add.
                        synchronized (this) {
                            trackerFoundList.add(new TrackerFoundModel(list.get(i).getTrackerName(),
                                    list.get(i).getTrackerType(), trackerName));
                        }
                        Logger.logE(TAG, "" + trackerFoundList.size());
                        // Every match posts its own UI callback, so the listener is called once
                        // per match with counts that grow over time.
                        if (NativeHelper.getInstnace().checkActivity(parentHomeFragment.getActivity())) {
                            parentHomeFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity is checked again because it may have gone away
                                    // between posting and running.
                                    if (NativeHelper.getInstnace().checkActivity(parentHomeFragment.getActivity())) {
                                        // A copy is taken under the lock and handed to the
                                        // listener, so later adds from other threads do not change
                                        // what the listener holds.
                                        ArrayList<TrackerFoundModel> snapshot;
                                        synchronized (TrackerHelper.this) {
                                            snapshot = new ArrayList<>(trackerFoundList);
                                        }
                                        int count = snapshot.size();
                                        trackerListener.trackerFound(count, snapshot);
                                        trackerListener.updateTrackerCount(count);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // A failure on one definition is logged and the loop goes on with the next
                    // one.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns "" for null input, or when the category whitelist for this tag lists the tracker
     * name or the wildcard "*"; otherwise it returns the first of the tracker's strings found in
     * the value.
     */
    public String findTrackerData(String value, TrackerDataModel model, String tag) {

        if (null == model || value == null) {
            return "";
        }

        if (!TextUtils.isEmpty(tag)) {
            if (PlistHelper.getInstance().getCategoryWhiteList() != null &&
                    PlistHelper.getInstance().getCategoryWhiteList().containsKey(tag)) {
                ArrayList<String> whiteListData = PlistHelper.getInstance().getCategoryWhiteList().get(tag);
                if (whiteListData.contains(model.getTrackerName()) || (whiteListData.contains("*"))) {
                    return "";
                }
            }
        }

        // Only reached when the tracker is not whitelisted for its category.
        return findTrackerData(value, model.getTrackerDataList());
    }

    private String findTrackerData(String value, ArrayList<String> listData) {

        for (String data : listData) {
            // A plain substring test, so any tracker string inside the script text or its src
            // attribute counts as a match; the first match in list order wins, lowercased.
            if (value.contains(data)) {
                return data.toLowerCase();
            }
        }

        return "";
    }

    /**
     * Downloads the page body with a GET and returns it as a StringBuffer, or null if an
     * IOException occurs, which HttpURLConnection also raises for error responses when the input
     * stream is read.
     */
    private StringBuffer getWebPagedetail(String strURL) throws MalformedURLException {
        URL url = new URL(strURL);
        HttpURLConnection con = null;
        StringBuffer response = null;
        try {
            con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("GET");
            // Only the connect timeout is 60 seconds here.
            con.setConnectTimeout(60000);
            int responseCode = con.getResponseCode();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            response = new StringBuffer();

            // readLine drops the line breaks, so the text is joined into one line; "</script" is
            // still found, but text that spanned two lines now runs together.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            response.toString();
            in.close();
        } catch (IOException e) {
            response = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }

    private void scanWebPage(final StringBuffer response) {

        // A failed download keeps the current list and reports its size.
        if (response == null) {
            trackerListener.updateTrackerCount(null == trackerFoundList ? 0 : trackerFoundList.size());
            return;
        }

        // Runs after onPostExecute has returned, on that same UI thread, so the whole scan runs on
        // the UI thread in this path.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new scan starts empty, and the listener is told 0 before any match is
                // reported.
                trackerFoundList.clear();
                trackerListener.updateTrackerCount(0);

                ArrayList<Integer> scriptOffsets = getScriptTagOffsets(response);

                if (scriptOffsets.size() > 0) {
                    getAllTracker(response, scriptOffsets);
                }

            }
        });
    }

    /**
     * Collects where each "<script" begins, case-sensitive. The search starts at offset 1 and only
     * positive offsets are kept, so a tag at the very first character is not recorded. In
     * "<p><script>..</script><script>" the offsets are 3 and 22; the loop ends when indexOf
     * returns -1.
     */
    private ArrayList<Integer> getScriptTagOffsets(StringBuffer response) {

        ArrayList<Integer> indexOfList = new ArrayList<>();
        int lastIndex = 0;
        String value = response.toString();

        while (lastIndex >= 0) {
            lastIndex = value.indexOf("<script", lastIndex + 1);
            if (lastIndex > 0) {
                indexOfList.add(lastIndex);
            }
        }

        return indexOfList;
    }

    /**
     * Only forwards to getAllScriptTag.
     */
    private void getAllTracker(StringBuffer response, ArrayList<Integer> indexOfList) {
        getAllScriptTag(response, indexOfList);
    }

    private void getAllScriptTag(StringBuffer response, ArrayList<Integer> indexOfList) {

        String value = response.toString();

        for (int i = 0; i < indexOfList.size(); i++) {
            int startIndex = indexOfList.get(i);
            // Each slice runs from the opening tag up to its closing tag, so attributes such as
            // src are part of the text being matched.
            String newValue = value.substring(startIndex);
            // If a script has no closing tag, lastIndex is -1 and the scan of the remaining
            // scripts stops at that point.
            int lastIndex = newValue.indexOf("</script");
            if (lastIndex < 0) {
                break;
            }
            String script = newValue.substring(0, lastIndex);

            // Lowercased to match the lowercase strings the matcher returns.
            findTracker(script.toLowerCase());
        }
    }

    /**
     * Swaps in a new list filled with each entry's clone(); the list passed in is not kept, and
     * the listener is not notified.
     */
    public void makeCloneOf(ArrayList<TrackerFoundModel> strings) {

        trackerFoundList = new ArrayList<>();

        for (TrackerFoundModel s : strings) {
            trackerFoundList.add(s.clone());
        }
    }

    /**
     * Clears without telling the listener, so a count the listener showed earlier stays until the
     * next update.
     */
    public void clearTrackerList() {
        if (null != trackerFoundList && trackerFoundList.size() > 0) {
            trackerFoundList.clear();
        }
    }

    /**
     * Shows nothing when the context fails NativeHelper's check. Otherwise it opens a dialog with
     * the plist message, where only "Turn On" has an effect.
     */
    public static void getDefaultTrackerAlert(Context mContext, final TrackerTurnOnListener trackerTurnOnListener) {

        if (!NativeHelper.getInstnace().checkContext(mContext)) {
            return;
        }

        AppEndDialogueBuilder dialogBuilder = new AppEndDialogueBuilder(mContext);
        dialogBuilder.setMessage(PlistHelper.getInstance().getTrackerDisableMessage()).setPositiveButton("Turn On")
                .setNegativeButton("Cancel").setDialogClickListener(new AppEndDialogueBuilder.DialogClickListener() {
            @Override
            public void onPositivClick() {
                // Turns the tracker feature on, shows the general hint and hides the first-time
                // hint, then calls the optional callback.
                UserPref.getInstance().setTracker(true);
                UserPref.getInstance().setTrackerHintVisibility(true);
                UserPref.getInstance().setFirstTrackerHintVisibility(false);

                if (trackerTurnOnListener != null) {
                    trackerTurnOnListener.onTurnOn();
                }
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onContentClick(String confirmationString) {

            }
        });
        dialogBuilder.show();

    }

    /**
     * Fetches the page in the background, then hides the loader and starts the scan on the UI
     * thread.
     */
    private class GetWebPageTracker extends AsyncTask<String, Void, StringBuffer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected StringBuffer doInBackground(String... params) {
            StringBuffer stringBuffer = null;
            try {
                // A malformed URL yields null, which scanWebPage treats like a failed download.
                stringBuffer = getWebPagedetail(params[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return stringBuffer;
        }

        @Override
        protected void onPostExecute(StringBuffer response) {
            super.onPostExecute(response);
            // The loader is hidden before scanning, whether or not the download succeeded.
            trackerListener.hideLoader();
            try {
                // Any exception thrown while the scan starts is logged here.
                scanWebPage(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled download also hides the loader, so it does not stay on screen.
            trackerListener.hideLoader();
        }
    }
}
