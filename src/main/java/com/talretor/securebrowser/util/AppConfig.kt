/*
 * Holds app-wide constants and flags, plus LocalDataHelper, which keeps three JSON documents
 * (license, traffic, regions) as text files in app-private storage. A read returns the stored
 * file. If no file exists yet, the read falls back to the bundled asset under jsons/ and queues a
 * copy of it to be stored. Writes go through updateJson onto a single-thread executor and run
 * under the same companion lock that reads take.
 */
package com.talretor.securebrowser.util

import android.content.Context
import com.talretor.securebrowser.helpers.logger.Logger
import com.talretor.securebrowser.vpn.TalretorVPNApplication
import org.json.JSONObject
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.util.concurrent.Executors

/**
 * Configuration helpers
 */
class AppConfig {

    class CustomUser {


        companion object {
            val token = "YOUR_API_TOKEN"
            val deviceId: String = "YOUR_DEVICE_ID"
        }
    }

    class Colours {

        companion object {
            val col_desc = "#F77C03"
            val col_content = "#BC202E"
        }
    }

    class LocalDataHelper {
        companion object {
            /**
             * Type codes passed to getFileName, getLocalJson and updateJson; each code selects one
             * file name.
             */
            val LICENSE = 0
            val TRAFFIC = 1
            val REGIONS = 2

            /**
             * This executor is shared by all three file types, so a write to one file waits behind
             * writes already queued for the others.
             */
            private val writeExecutor = Executors.newSingleThreadExecutor()

            /**
             * Each getter parses the current local text; an empty string from a failed read makes
             * the JSONObject constructor throw JSONException.
             */
            fun getOneGBUser(): JSONObject {
                return JSONObject(getLocalJson(LICENSE))
            }

            fun getOnGBTrafficUsage(): JSONObject {
                return JSONObject(getLocalJson(TRAFFIC))
            }

            fun getLocalRegions(): JSONObject {
                return JSONObject(getLocalJson(REGIONS))
            }

            /**
             * Reads assets/jsons/<name>.json into a single buffer sized by available() and decodes
             * it as UTF-8; returns an empty string on any IOException.
             */
            fun getAssetsJson(type: Int): String {
                var json: String?

                try {
                    val `is` = TalretorVPNApplication.getInstance().assets.open("jsons/" + getFileName(type) + ".json")

                    val size = `is`.available()

                    val buffer = ByteArray(size)

                    `is`.read(buffer)

                    `is`.close()


                    val charset = Charset.forName("UTF-8")

                    json = String(buffer, charset)

                } catch (ex: IOException) {
                    ex.printStackTrace()
                    return ""
                }

                return json

            }

            /**
             * This locks on the companion object, the same monitor the queued writer takes, so a
             * read never runs while a write is in progress.
             */
            @Synchronized
            fun getLocalJson(type: Int): String {

                try {
                    // For TRAFFIC this opens traffic.txt in the app's private files directory.
                    val inputStream = TalretorVPNApplication.getInstance().openFileInput(getFileName(type) + ".txt") ?: return ""

                    val sb = StringBuilder()
                    val intList = mutableListOf<String>()

                    // useLines closes the reader when done; lines are joined without separators,
                    // so line breaks in the stored JSON are dropped.
                    inputStream.bufferedReader().useLines { lines -> lines.forEach { intList.add(it) } }

                    for (text in intList) {
                        sb.append(text)
                    }

                    inputStream.close()
                    return sb.toString()

                } catch (e: FileNotFoundException) {
                    // no local copy yet: use the bundled asset and store it locally
                    var finalJson = getAssetsJson(type)
                    // This only queues the write, so reads made before the executor runs it still
                    // find no file and read the asset again. Queuing while this lock is held
                    // cannot deadlock, because the writer waits for the lock on its own thread.
                    updateJson(finalJson, type)

                    Logger.logE("login activity", "File not found: " + e.toString())

                    return finalJson

                } catch (e: IOException) {
                    Logger.logE("login activity", "Can not read file: " + e.toString())
                    // Any other read error gives an empty string and no asset fallback.
                    return ""
                }

            }


            /**
             * Read-modify-write of the traffic file: for example, a totalTraffic of 5000 sets
             * "used" to 5000 and keeps the other keys. Any exception, including unparseable text,
             * is logged and the update is lost.
             */
            fun updateConsumedData(totalTraffic: Long) {
                try {

                    var json = JSONObject(getLocalJson(TRAFFIC))
                    json.put("used", totalTraffic)

                    updateTrfficJson(json)

                } catch (e: java.lang.Exception) {
                    Logger.logE("Exception", "Traffic update failed: " + e.toString())
                }
            }


            /**
             * Any code other than 0, 1 or 2 yields an empty name, giving paths such as ".txt".
             */
            fun getFileName(type: Int): String {
                return if (type == LICENSE) {
                    "license"
                } else if (type == TRAFFIC) {
                    "traffic"
                } else if (type == REGIONS) {
                    "regions"
                } else {
                    ""
                }
            }

            fun updateTrfficJson(jsonObject: JSONObject) {
                updateJson(jsonObject, TRAFFIC)
            }

            fun updateLicenseJson(jsonObject: JSONObject) {
                updateJson(jsonObject, LICENSE)

            }

            fun updateRegions(jsonObject: JSONObject) {
                updateJson(jsonObject, REGIONS)

            }


            /**
             * The object is turned into a string at call time, so later changes to jsonObject do
             * not reach the queued write.
             */
            fun updateJson(jsonObject: JSONObject, type: Int) {
                updateJson(jsonObject.toString(), type)
            }

            fun updateJson(data: String, type: Int) {
                // When supportOfLocalJsons is false, the data is silently discarded.
                if (supportOfLocalJsons) {
                    // Writes run one at a time on a single background thread, in call order.
                    writeExecutor.execute(Runnable {
                        synchronized(LocalDataHelper.Companion) {
                        try {
                            // MODE_PRIVATE replaces the whole file rather than appending to it.
                            val outputStreamWriter = OutputStreamWriter(TalretorVPNApplication.getInstance().openFileOutput(getFileName(type) + ".txt", Context.MODE_PRIVATE))
                            outputStreamWriter.write(data)
                            outputStreamWriter.close()
                        } catch (e: IOException) {
                            Logger.logE("Exception", "File write failed: " + e.toString())
                        }
                        }
                    })

                }
            }
        }


    }


    companion object {


        /**
         * When set, hardCodedPromoResponse below can be used in place of a fetched promo
         * response.
         */
        var isHardCodedPromoResponse = false



        /**
         * The val flags here are fixed; only the var entries, such as supportOfLocalJsons and
         * dataMultiplier, can be changed while the app is running.
         */
        val isStagingUrl = false

        val onlyRegisteredUserCanPlay = true

        val showAutoConnect = true

        val customDevice = false

        val LoadPlistOnce = true

        val HandleSocialBackPress = true

        val requestPhoneStatePermission = false

        val letsMakeRegisteredChangeReg = false


        val reddem_offer_show_msg_befor_act_promo = false


        val MakeVpnConnectEventOnTrafficReached = false

        val MakeConfigListExpiry = false

        /**
         * This flag is checked on every updateJson call, so setting it to false stops later
         * writes, and reads with no local file then fall back to the asset each time.
         */
        var supportOfLocalJsons = true

        var useTalretorLicenseApii = true

        val feature_reddem_offer = true

        val DebugReporting = true

        var upAndDownBarShowing = true
        val testHalfInapp = true

        var dataMultiplier = 1

        val promo_offer = true;


        // hard-coded promo response
        var hardCodedPromoResponse = JSONObject("{\n" +
                "    \"data\": [\n" +
                "        {\n" +
                "            \"id\": \"7\",\n" +
                "            \"type\": \"promos\",\n" +
                "            \"attributes\": {\n" +
                "                \"title\": \"Change Location Promo\",\n" +
                "                \"title_2\": \"Promo\",\n" +
                "                \"popup\": \"1\",\n" +
                "                \"popup_begin_title\": \"Change Location - Enjoy Unlimited Plan for 3 days!\",\n" +
                "                \"popup_begin_text\": \"Enjoy unlimited plan with unlimited data and choose any location for the next 3 days on us!\",\n" +
                "                \"popup_end_title\": \"Change Location - Unlimited Plan Promo Over\",\n" +
                "                \"popup_end_text\": \"We hope you enjoyed the unlimited plan.  \",\n" +
                "                \"popup_button_text\": \"Purchase Now!\",\n" +
                "                \"promo_type\": \"profile_event\",\n" +
                "                \"start_date\": \"0000-00-00 00:00:00\",\n" +
                "                \"end_date\": \"0000-00-00 00:00:00\",\n" +
                "                \"days\": \"3\",\n" +
                "                \"redeem_code\": \"0\",\n" +
                "                \"localytics_event_no\": \"1\",\n" +
                "                \"max_redemptions\": \"0\",\n" +
                "                \"iap_button_text\": \"\",\n" +
                "                \"profile_event_type\": \"location_change\",\n" +
                "                \"iap_discount\": \"\"\n" +
                "            }\n" +
                "        }\n" +
                "    ]\n" +
                "}")


    }
}
