/*
 * Static helpers used across the browser: cache and file deletion, soft keyboard control, asset
 * and network checks, number and date arithmetic, the public Downloads path and starting the VPN.
 * A group of lookups reads the parsed property-list tree held by ModelManager; three of them
 * search the array under the appstrings key, fetched by getPlistArray, matching entries by qname
 * without regard to case. Those lookups return an empty string, an empty list or null when an
 * entry is missing instead of reporting an error. Nothing is stored here between calls.
 */
package com.talretor.securebrowser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.model.ModelManager;
import com.talretor.securebrowser.parser.PList;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.talretor.securebrowser.vpn.util.VpnUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Deletes the app's cache directory, the directory itself included; any exception is printed
     * and ignored.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file, or a directory after first deleting its contents depth first. It stops at
     * the first child that can't be deleted and returns false, leaving the rest in place; a null
     * or nonexistent path also returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose keyboard is closed; flag 0 adds no extra
        // conditions for hiding.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Checks only the top level of the app's assets for a file named section.extension; for inputs
     * a and b it looks for a.b, so files inside asset subfolders are never found.
     */
    public static boolean isAssetExists(String main_section, String whatForAssetFileSection) {
        try {
            if (TalretorVPNApplication.getInstance().getResources().getAssets().list("") != null) {
                List<String> res = Arrays.asList(TalretorVPNApplication.getInstance().getResources().getAssets().list(""));
                String txt_p = main_section + "." + whatForAssetFileSection;
                return res.contains(txt_p);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Reads the top-level plist map: with an empty key_name it returns the section's own data,
     * otherwise the data of the named child. A missing section or no loaded plist gives an empty
     * string, and any exception during the lookup is caught and also gives an empty string.
     */
    public static String getPlistvalue(String section_name, String key_name) {

        String myValue = "";
        PList list_object = ModelManager.getInstance().getPList();
        if (list_object == null)
            return "";


        try {
            Map<String, PList> map = list_object.getMap();
            if (map.containsKey(section_name)) {
                PList getValue = map.get(section_name);
                if (getValue != null) {
                    if (TextUtils.isEmpty(key_name))
                        myValue = getValue.data.toString();
                    else
                        myValue = getValue.get(key_name).data.toString();
                }
            }
        } catch (Exception e) {

        }

        return myValue;
    }

    /**
     * Scans the appstrings entries for one whose qname matches key_value ignoring case and that
     * has a from_section_name child. It returns that child's valued_section_name child's data, or
     * the child's own data when valued_section_name is empty. The loop stops at the first entry
     * that has the child, even if the valued child is missing; when nothing is found the result is
     * an empty string.
     */
    public static String getPlistvalue(String key_value, String from_section_name, String valued_section_name) {
        PList list_object = null;
        String str_value = "";
        ArrayList<PList> plist_array = getPlistArray();

        if (plist_array != null) {
            if (plist_array.size() > 0) {
                for (int array_pos = 0; array_pos < plist_array.size(); array_pos++) {
                    if (plist_array.get(array_pos).qname.equalsIgnoreCase(key_value)) {
                        list_object = plist_array.get(array_pos);
                        if (list_object != null) {
                            PList plistData = list_object.get(from_section_name);
                            if (plistData != null) {
                                if (!TextUtils.isEmpty(valued_section_name)) {
                                    if (plistData.get(valued_section_name) != null) {
                                        str_value = plistData.get(valued_section_name).data;
                                    }
                                } else {
                                    str_value = plistData.data;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return str_value;
    }

    /**
     * List form of the lookup above: in each matching appstrings entry it takes the array of the
     * from_section_name child, finds the first element named valued_section_name and collects the
     * data of that element's array. The outer loop has no break, so values from every entry with a
     * matching qname are appended in order. An empty valued_section_name yields an empty list.
     */
    public static ArrayList<String> getPlistvalueArray(String key_value, String from_section_name, String valued_section_name) {
        PList list_object = null;
        PList plistData;
        ArrayList<String> str_value = new ArrayList<String>();

        ArrayList<PList> plist_valueArray = null;
        ArrayList<PList> plist_array = getPlistArray();

        if (plist_array != null) {
            if (plist_array.size() > 0) {
                for (int array_pos = 0; array_pos < plist_array.size(); array_pos++) {
                    if (plist_array.get(array_pos).qname.equalsIgnoreCase(key_value)) {
                        list_object = plist_array.get(array_pos);
                        if (list_object != null) {
                            plistData = list_object.get(from_section_name);
                            if (plistData != null) {
                                plist_valueArray = plistData.array;
                                if (plist_valueArray != null) {
                                    if (plist_valueArray.size() > 0) {
                                        if (!TextUtils.isEmpty(valued_section_name)) {
                                            for (int position = 0; position < plist_valueArray.size(); position++) {
                                                if (plist_valueArray.get(position).qname.equalsIgnoreCase(valued_section_name)) {
                                                    ArrayList<PList> plist = plist_valueArray.get(position).array;
                                                    if (plist != null) {
                                                        if (plist.size() > 0) {
                                                            for (int i = 0; i < plist.size(); i++) {
                                                                str_value.add(plist.get(i).data);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        return str_value;
    }

    /**
     * Walks three nested array levels under the top-level key and returns the data of the first
     * third-level element whose qname matches valued_section_name. No loaded plist gives null,
     * while no match or any exception gives an empty string, so callers must handle both.
     */
    public static String getNotificationPlistvalue(String key, String key_value, String valued_section_name) {
        PList list_object = ModelManager.getInstance().getPList();
        if (list_object == null)
            return null;


        try {
            Map<String, PList> map = list_object.getMap();
            if (map.containsKey(key)) {
                PList getValue = map.get(key);

                if (getValue.array != null && getValue.array.size() > 0) {
                    for (int pos = 0; pos < getValue.array.size(); pos++) {
                        if (getValue.array.get(pos).array != null && getValue.array.get(pos).array.size() > 0) {
                            for (int i = 0; i < getValue.array.get(pos).array.size(); i++) {
                                if (getValue.array.get(pos).array.get(i).array != null && getValue.array.get(pos).array.get(i).array.size() > 0)
                                    for (int h = 0; h < getValue.array.get(pos).array.get(i).array.size(); h++) {
                                        if (getValue.array.get(pos).array.get(i).array.get(h).qname.equalsIgnoreCase(valued_section_name)) {
                                            return getValue.array.get(pos).array.get(i).array.get(h).data.toString();

                                        }
                                    }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            return "";

        }
        return "";
    }

    /**
     * Collects the data of every element in the array of each appstrings entry named key_value,
     * across all matching entries. An element whose data can't be turned into a string is skipped
     * by the inner catch instead of ending the scan.
     */
    public static ArrayList<String> getPlistvalue(String key_value) {
        PList list_object = null;
        PList plistData;
        ArrayList<String> str_value = new ArrayList<String>();

        ArrayList<PList> plist_valueArray = null;
        ArrayList<PList> plist_array = getPlistArray();

        if (plist_array != null) {
            if (plist_array.size() > 0) {
                for (int array_pos = 0; array_pos < plist_array.size(); array_pos++) {
                    if (plist_array.get(array_pos).qname.equalsIgnoreCase(key_value)) {
                        plist_valueArray = plist_array.get(array_pos).array;
                        if (plist_valueArray != null) {
                            if (plist_valueArray.size() > 0) {
                                for (int position = 0; position < plist_valueArray.size(); position++) {
                                    try {
                                        str_value.add(plist_valueArray.get(position).data.toString());
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return str_value;
    }

    /**
     * Source for the appstrings-based lookups: the array under the top-level appstrings key. It
     * returns null when no plist is loaded, the key is absent or the lookup throws, and those
     * callers check for null before looping.
     */
    public static ArrayList<PList> getPlistArray() {
        PList list_object = ModelManager.getInstance().getPList();
        if (list_object == null)
            return null;

        try {
            Map<String, PList> map = list_object.getMap();
            if (map.containsKey("appstrings")) {
                PList getValue = map.get("appstrings");
                return getValue.array;
            }
        } catch (Exception ignored) {

        }

        return null;
    }


    /**
     * Parses a decimal string after trimming it, and null or empty input gives 0. Example: " 2.5 "
     * gives 2.5. A string of only spaces passes the empty check, trims to empty and makes
     * Float.parseFloat throw, as does any non-numeric text.
     */
    public static float convertToFloat(String myData) {
        float myFlote = 0;

        if (myData != null && !myData.isEmpty()) {
            myData = myData.trim();
            myFlote = Float.parseFloat(myData);
        }

        return myFlote;
    }


    public static String getRecommendedValue() {
        // Joins the two PlistHelper values directly, with no separator between them.
        return PlistHelper.getInstance().getRecommend() + PlistHelper.getInstance().getAboutUrl();
    }

    /**
     * Check if the Network is Available
     *
     * @return boolean value
     */
    public static boolean isNetworkConnected(Context context) {
        // Stays false when NativeHelper rejects the context or there is no active network, and
        // becomes true only when the active network reports itself connected.
        boolean isconnected = false;
        if (NativeHelper.getInstnace().checkContext(context)) {

            ConnectivityManager con = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = con.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                isconnected = true;
            }
        }

        return isconnected;
    }

    /**
     * validate the url
     */
    public static boolean isValidURL(String url) {
    try {
        Pattern pattern = Pattern.compile("^((https?:[/][/])?(\\w+[.])+com|((https?:[/][/])?(\\w+[.])+com[/]|[.][/])?\\w+([/]\\w+)*([/]|[.]html|[.]php|[.]gif|[.]jpg|[.]png)?)$");
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }catch (RuntimeException e){
        return false;
    }
    }

    /**
     * Builds the id by joining day of month, 12-hour hour, minute and second as decimal text
     * without padding. Example: day 5, hour 3, minute 7, second 9 gives "5379" and so 5379; the
     * largest, day 31, hour 11, 59 minutes and 59 seconds, gives 31115959, well within int range.
     */
    public static int getNotificationId() {
        Calendar c = Calendar.getInstance();
        int seconds = c.get(Calendar.SECOND);
        int minutes = c.get(Calendar.MINUTE);
        int hour = c.get(Calendar.HOUR);
        String finalNotiId = "" + c.get(Calendar.DAY_OF_MONTH) + hour + minutes + seconds;
        return Integer.parseInt(finalNotiId);
    }

    /**
     * Counts whole days from the created date to the expiry date, both given as dd/MM/yyyy, and a
     * negative result means the expiry comes first. All three branches below end up with the
     * created date's day, since the last one runs only when today equals it, so today only decides
     * which branch runs.
     */
    public static int get_count_of_days(String Created_date_String, String Expire_date_String) {

        Date Created_convertedDate = null, Expire_CovertedDate = null, todayWithZeroTime = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        try {
            Created_convertedDate = sdf.parse(Created_date_String);
            Expire_CovertedDate = sdf.parse(Expire_date_String);

            Date today = new Date();

            // Formatting today and parsing it back drops the time of day, so today compares with
            // the created date, which parses to midnight, one whole day at a time.
            todayWithZeroTime = sdf.parse(sdf.format(today));
        } catch (ParseException e) {
            // A parse failure is only printed; the comparisons below need both inputs to have
            // parsed.
            e.printStackTrace();
        }

        int c_year = 0, c_month = 0, c_day = 0;

        if (Created_convertedDate.after(todayWithZeroTime)) {
            Calendar c_cal = Calendar.getInstance();
            c_cal.setTime(Created_convertedDate);
            c_year = c_cal.get(Calendar.YEAR);
            c_month = c_cal.get(Calendar.MONTH);
            c_day = c_cal.get(Calendar.DAY_OF_MONTH);

        } else if (Created_convertedDate.before(todayWithZeroTime)) {
            Calendar c_cal = Calendar.getInstance();
            c_cal.setTime(Created_convertedDate);
            c_year = c_cal.get(Calendar.YEAR);
            c_month = c_cal.get(Calendar.MONTH);
            c_day = c_cal.get(Calendar.DAY_OF_MONTH);

        } else {
            //same day
            Calendar c_cal = Calendar.getInstance();
            c_cal.setTime(todayWithZeroTime);
            c_year = c_cal.get(Calendar.YEAR);
            c_month = c_cal.get(Calendar.MONTH);
            c_day = c_cal.get(Calendar.DAY_OF_MONTH);

        }
        Calendar ex_cal = Calendar.getInstance();
        ex_cal.setTime(Expire_CovertedDate);
        int ex_year = 0, ex_month = 0, ex_day = 0;
        ex_year = ex_cal.get(Calendar.YEAR);
        ex_month = ex_cal.get(Calendar.MONTH);
        ex_day = ex_cal.get(Calendar.DAY_OF_MONTH);

        Calendar t_cal = Calendar.getInstance();
        Calendar e_cal = Calendar.getInstance();
        // clear all fields so only the date parts are compared
        t_cal.clear();
        t_cal.set(c_year, c_month, c_day);
        e_cal.clear();
        e_cal.set(ex_year, ex_month, ex_day);
        // The millisecond gap is divided by the milliseconds in one day as a float, and the cast
        // truncates toward zero. Example: dates ten days apart give 864000000 / 86400000 = 10.
        return (int) ((e_cal.getTimeInMillis() - t_cal.getTimeInMillis()) / (24 * 60 * 60f * 1000));
    }

    /**
     * for Downloading files code
     */
    public static String getFilePath() {
        // Absolute path of the directory that getDownlaodDirectory returns.
        return getDownlaodDirectory().getAbsolutePath();
    }

    /**
     * Environment.getExternalStoragePublicDirectory gives the shared Downloads folder on external
     * storage, not an app-private one.
     */
    public static File getDownlaodDirectory() {
        return Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * A null or empty lastServer falls back to the last server saved in TalretorVpnPrefs, and its
     * id is then looked up through ContentProviderClient before connecting.
     */
    public static void connectToVpn(Context context, String lastServer) {
        if (TextUtils.isEmpty(lastServer)) {
            lastServer = TalretorVpnPrefs.getLastUsedServer(context);
        }


        long serverId = new ContentProviderClient().getServerId(context, lastServer);
        TrafficController trafficController = TrafficController.getInstance(context);
        // Data counts as available when the limit minus the used traffic is above zero or the
        // account is paid. Example: a limit of 500 with 500 used leaves 0, so only a paid account
        // connects.
        boolean isDataAvailable = (((trafficController.getTrafficLimit() - trafficController.getTraffic()) > 0) || TrafficController.getInstance(context).isPaid());
        if (isDataAvailable) {
            VpnUtil.startVpnConnection(context, serverId, true);
        } else {
            // Without data the VPN is not started; the user only sees a long toast.
            Toast.makeText(context, "You have run out of your monthly free VPN data and are no longer protected. Update now to our unlimited plan to remain protected!", Toast.LENGTH_LONG).show();
        }

    }


}
