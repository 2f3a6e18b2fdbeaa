/*
 * Handles push messages from Firebase Cloud Messaging. A payload flagged is_silent_push refreshes
 * the traffic profile in Localytics and logs whether the VPN is on or off. It then posts a local
 * notification only if the plist setting allows it. A payload flagged firebase only refreshes the
 * profile. Any other message is shown as a notification that opens SplashScreen.
 */
package com.talretor.securebrowser.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.SplashScreen;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.talretor.securebrowser.vpn.util.VpnUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * The refreshed token is logged; nothing in this class stores or uploads it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.logD(TAG, "new token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> data = remoteMessage.getData();
        Logger.logE("FirebaseMessage", "notification recevied");
        if(remoteMessage != null && remoteMessage.getData() != null) {
            // The value is compared case-insensitively, so "TRUE" also counts. A silent push
            // returns early and never reaches the generic notification at the end.
            if(remoteMessage.getData().containsKey("is_silent_push") && remoteMessage.getData().get("is_silent_push").equalsIgnoreCase("true")){
                Logger.logE("FirebaseMessage", "traffic profile updated");
                LocalyticsTrackers.Companion.getInstance().updateTrafficProfile();
                // Recording the VPN state right after the profile update tags that update with
                // whether the tunnel is currently up.
                if (VpnUtil.isVpnActive(TalretorVPNApplication.getInstance())) {
                    LocalyticsTrackers.Companion.getInstance().addVPNONEvent();
                } else {
                    LocalyticsTrackers.Companion.getInstance().addVPNOFFEvent();
                }
                // The text joins any server message with the consumed traffic. For example,
                // message "Hi" gives "Hi consumed = <traffic> and updated on lacalytics". An empty
                // or absent message leaves only the traffic part.
                if(PlistHelper.getInstance().shouldShowLocalNotificationForTraffic()) {
                    String message =  data.get("message");
                    String mess = "consumed = "+ TrafficController.getInstance(getApplicationContext()).getConsumedTraffic() +
                                  " and updated on lacalytics";
                    sendNotification((!TextUtils.isEmpty(message) ? message+" "+mess : mess));
                }
                return;
            }
            // This flag refreshes the profile without posting anything or checking VPN state.
            if(remoteMessage.getData().containsKey("firebase") && remoteMessage.getData().get("firebase").equalsIgnoreCase("true")){
                Logger.logE("FirebaseMessage", "traffic profile updated");
                LocalyticsTrackers.Companion.getInstance().updateTrafficProfile();
                return;
            }
        }
        // Payloads with neither flag fall through to here, and their "message" field becomes the
        // notification body.
        String messageBody = data.get("message");
        sendNotification(messageBody);
    }


    /**
     * Builds a notification titled with the app name, with the default sound, that dismisses
     * itself when tapped. It posts the notification on the fixed channel below.
     */
    private void sendNotification(String messageBody) {
            Intent intent = new Intent(this, SplashScreen.class);
            // SplashScreen can read this extra to tell that a notification tap launched it.
            intent.putExtra("fromNotification",true);
            // If SplashScreen is already in the task, the activities above it are cleared, which
            // avoids stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 is shared by every notification, so the intent stays reusable and
            // can fire from each of them.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // This id must match the channel created below, or Android 8.0 and later will not show
            // the notification.
            String channelId = "com.invincibull.messaging";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri);
            notificationBuilder.build().flags = Notification.FLAG_AUTO_CANCEL;
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            // Channels exist only from Android 8.0. Creating a channel whose id already exists
            // does not reset settings the user changed, so doing it on every message is fine.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Invincibill VPN";
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // The id is the low 32 bits of the current time in milliseconds. Notifications posted
            // at different moments therefore usually get distinct ids and do not replace one
            // another.
            notificationManager.notify((int) Calendar.getInstance().getTimeInMillis(), notificationBuilder.build());
    }



}
