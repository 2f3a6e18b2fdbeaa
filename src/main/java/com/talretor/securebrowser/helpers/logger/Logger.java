/*
 * Logging front end. When BuildConfig.IsDebuging is set, each message goes to Logcat. When
 * AppConfig debug reporting is on, it is also queued to this HandlerThread, which appends it to a
 * text file in the app's internal files directory. The queue handler only exists once the thread's
 * looper is prepared, which needs getInstance().start() to have been called. Until then queued
 * messages are dropped. sendEmailOfLog shares that same file through a FileProvider URI in an
 * ACTION_SEND chooser.
 */
package com.talretor.securebrowser.helpers.logger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.talretor.securebrowser.BuildConfig;
import com.talretor.securebrowser.helpers.DateHelper;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class Logger extends HandlerThread {
    private static final String LOG_FILE_NAME = "/invincibull_logs.txt";
    /**
     * Created on the first getInstance call; creating it does not start the thread.
     */
    private static Logger myInstance = null;
    /**
     * Assigned on the logger thread in onLooperPrepared and read on caller threads; it stays null
     * until then.
     */
    private Handler handler;

    private Logger() {
        super("LoggerThread");
    }

    public static Logger getInstance() {
        if (myInstance == null) {
            myInstance = new Logger();
        }
        return myInstance;
    }

    /**
     * Bound to the logger thread's looper, so messages are written to the file one at a time, in
     * the order they were sent.
     */
    private Handler getHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogMessage logmsg = (LogMessage)msg.obj;
                saveToFile(logmsg.key, logmsg.message);
            }
        };
    }

    private void sendLogs(LogMessage msg) {
        // A message sent before the looper is ready is discarded, not buffered.
        if (handler == null) {
            return;
        }
        Message m = new Message();
        m.obj = msg;
        handler.sendMessage(m);
    }

    @Override
    protected void onLooperPrepared() {
        Log.e("onLooperPrepared", "onLooperPrepared");
        super.onLooperPrepared();
        // Runs on the logger thread once its looper exists, which is the earliest point a handler
        // can be bound to it.
        handler = getHandler(getLooper());
    }

    public static void logV(String key, String msg) {
        // The two checks are separate: Logcat output has a "->" prefix, e.g. logV("Net", "up")
        // prints "->up" under tag Net, while file output goes only through the queue.
        if (BuildConfig.IsDebuging) {
            Log.v(key, "->"+msg);
        }
        if (AppConfig.Companion.getDebugReporting()) {
            LogMessage logmsg = new LogMessage(key, msg);
            getInstance().sendLogs(logmsg);
        }
    }

    public static void logD(String key, String msg) {
        if (BuildConfig.IsDebuging) {
            Log.d(key, "->"+msg);
        }
        if (AppConfig.Companion.getDebugReporting()) {
            LogMessage logmsg = new LogMessage(key, msg);
            getInstance().sendLogs(logmsg);
        }
    }

    public static void logE(String key, String msg) {
        if (BuildConfig.IsDebuging) {
            Log.e(key, "->"+msg);
        }
        if (AppConfig.Companion.getDebugReporting()) {
            LogMessage logmsg = new LogMessage(key, msg);
            getInstance().sendLogs(logmsg);
        }
    }

    public static void logI(String key, String msg) {
        if (BuildConfig.IsDebuging) {
            Log.i(key, "->"+msg);
        }
        if (AppConfig.Companion.getDebugReporting()) {
            LogMessage logmsg = new LogMessage(key, msg);
            getInstance().sendLogs(logmsg);
        }
    }


    /**
     * title receives the log key and key receives the message text, despite their names.
     */
    private static void saveToFile(String title, String key) {
        String filePath = TalretorVPNApplication.getInstance().getFilesDir() + LOG_FILE_NAME;
        String folderName = TalretorVPNApplication.getInstance().getFilesDir() + "";
        File file = new File(filePath);

        // The file lives in internal storage (getFilesDir()), so only that folder has to be there.
        if (new File(folderName).isDirectory() || new File(folderName).mkdirs()) {
            try {
                if (!file.exists()) {
                    new File(folderName).mkdirs();
                }

                // createNewFile just returns false if the file exists; the FileWriter opened with
                // true then appends to the end.
                file.createNewFile();
                FileWriter fw = new FileWriter(file, true);

                BufferedWriter bw = new BufferedWriter(fw);
                // Each entry is three line breaks, then the Time, Title and Message lines, then a
                // dashed line with no line break after it; the next entry's leading breaks
                // separate the two.
                bw.write("\r\n");
                bw.write("\r\n");
                bw.write("\r\n");
                bw.write("Time: "+ DateHelper.getInstnace().getCurrentDate("dd MMM yyyy HH:mm:ss"));
                bw.write("\r\n");
                bw.write("Title: "+title);
                bw.write("\r\n");
                bw.write("Message: "+key);
                bw.write("\r\n");
                bw.write("------------------------------------");

                // Closing bw flushes its buffer into fw before fw is closed.
                bw.close();
                fw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached only when the files directory is missing and cannot be created.
            System.out.println("File not accessible");
        }
    }

    public static void sendEmailOfLog(Context activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // An empty recipient list, so the user picks the address in the mail app.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "InvinciBull Debug Logs");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please find attached Log file");

        // The same internal-files path that saveToFile appends to.
        String filePath = activity.getFilesDir() + LOG_FILE_NAME;
        File file = new File(filePath);

        if (file.exists() && file.canRead()) {


            // The authority must match a FileProvider declared for this app whose paths cover the
            // files directory, otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(activity, "com.talretor.securebrowser.provider", file);

            // If no app handles a text/plain ACTION_SEND, nothing is shown and no message appears.
            if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Besides the flag on the intent, read access to the URI is granted to each
                // package that can take the intent.
                for (ResolveInfo resolveInfo : resInfoList) {
                    activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                activity.startActivity(Intent.createChooser(emailIntent, "Send Logs via..."));
            }
        } else {
            // Shown when the log file does not exist yet, e.g. before any message has been written
            // with debug reporting on.
            Toast.makeText(activity, "Attachment Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Key and message pair carried in Message.obj from the calling thread to the logger thread.
     */
    private static class LogMessage {
        public String key;
        public String message;

        public LogMessage(String _key, String _msg) {
            key = _key;
            message = _msg;
        }
    }
}
