/*
 * Sends log lines to Android logcat and appends them to a plain-text file in internal storage, all
 * behind one publishLog switch, and can share that file. initLogger sets the switch. Each logX
 * call then writes to logcat and appends a timestamped entry through saveToFile, which reads
 * InitLib.context, so that context must be set first. sendEmailOfLog builds an ACTION_SEND intent
 * that attaches the same file through a FileProvider URI and grants read access to every app that
 * matches the intent.
 */
package com.solvario.logger

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.solvario.utils.DateHelper
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class Logger {

    companion object {
        /**
         * Defaults to false, so every logX call does nothing until initLogger(true) runs.
         */
        private var publishLog = false

        public fun initLogger(publishLog: Boolean) {
            Companion.publishLog = publishLog
        }

        /**
         * The four level methods differ only in logcat level. Logcat gets the value prefixed with
         * "->", while the file entry has no prefix and no level, so levels cannot be told apart in
         * the file.
         */
        public fun logV(key: String, value: String) {
            if (publishLog) Log.v(key, "->$value")
            if (publishLog) saveToFile(key, value)

        }


        public fun logD(key: String, value: String) {
            if (publishLog) Log.d(key, "->$value")
            if (publishLog) saveToFile(key, value)
        }

        public fun logE(key: String, value: String) {
            if (publishLog) Log.e(key, "->$value")
            if (publishLog) saveToFile(key, value)
        }

        public fun logI(key: String, value: String) {
            if (publishLog) Log.i(key, "->$value")
            if (publishLog) saveToFile(key, value)
        }

        /**
         * I/O failures inside the try are printed and swallowed. An unset InitLib.context still
         * throws here, before the try is reached.
         */
        fun saveToFile(title: String, message: String) {
            val myFile =
                File(InitLib.context.filesDir.getPath() + "/invincibull_logs" + ".txt")
            // The target is internal storage, so only the files directory has to be there.
            if (InitLib.context.filesDir.isDirectory || InitLib.context.filesDir.mkdirs()) {
                try {
                    // FileWriter creates a missing file itself; this step only makes sure its
                    // parent directory exists.
                    if (!myFile.exists()) {
                        File(InitLib.context.filesDir.getPath()).mkdirs()
                    }

                    // The true argument opens the file in append mode, so entries build up across
                    // calls and app restarts, and nothing here trims the file.
                    val fw = FileWriter(myFile, true)
                    val bw = BufferedWriter(fw)
                    // Each entry starts with three CRLF breaks, then Time, Title and Message
                    // lines, and ends with a dashed separator that has no trailing break.
                    bw.write("\r\n")
                    bw.write("\r\n")
                    bw.write("\r\n")
                    // The pattern gives day, abbreviated month, four-digit year and 24-hour time
                    // down to seconds.
                    bw.write("Time: " + DateHelper.getInstnace().getCurrentDate("dd MMM yyyy HH:mm:ss"))
                    bw.write("\r\n")
                    bw.write("Title: $title")
                    bw.write("\r\n")
                    bw.write("Message: $message")
                    bw.write("\r\n")
                    bw.write("------------------------------------")

                    // Closing bw flushes the buffered text to the file and also closes the wrapped
                    // fw.
                    bw.close()
                    fw.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                println("File not accessible")
            }
        }


        /**
         * Takes its own Context rather than InitLib.context. It returns without any feedback when
         * no app can handle the send intent.
         */
        fun sendEmailOfLog(context: Context) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // An empty recipient array leaves the To field for the user to fill in.
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>())

            intent.putExtra(Intent.EXTRA_SUBJECT, "InvinciBull Debug Logs")
            intent.putExtra(Intent.EXTRA_TEXT, "Please find attached Log file")
            var file =
                File(context.filesDir.getPath() + "/invincibull_logs" + ".txt")
            // A missing or unreadable log file shows a short toast and sends nothing.
            if (!file.exists() || !file.canRead()) {
                Toast.makeText(context,"Attachment Error",Toast.LENGTH_SHORT).show()
                return
            }

            // The authority must match a FileProvider declared in the manifest whose paths cover
            // filesDir, or getUriForFile throws IllegalArgumentException.
            val uri =
                FileProvider.getUriForFile(context, "com.solvario.logger.provider", file)

            //Link to the email app and start intent
            if (intent.resolveActivity(context.packageManager) != null) {
                // Assigning flags replaces any flags set earlier instead of adding to them.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                val resInfoList = context.packageManager
                    .queryIntentActivities(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    )
                // Each activity that matches the intent gets an explicit read grant on the URI, so
                // whichever target is picked can open the attachment.
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    context.grantUriPermission(
                        packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                // The chooser wrapper shows the app picker every time instead of using a
                // remembered default.
                context.startActivity(Intent.createChooser(intent, "Send Logs via..."))
            }
        }
    }
}
