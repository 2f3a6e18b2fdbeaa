/*
 * Builds Firebase JobDispatcher jobs that run ScheduleJobService, which branches on the job tags
 * defined here. A one-off purchase job carries the purchase fields in its extras Bundle. A
 * recurring job sets up connectivity listening. getInstance builds a new dispatcher into a static
 * field that the scheduling methods read.
 */
package com.talretor.securebrowser.jobScheduler;

import android.os.Bundle;

import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class ScheduleHitConfig {

    /**
     * Replaced on every getInstance call, so scheduling always uses the most recently built
     * dispatcher.
     */
    private static FirebaseJobDispatcher jobDispatcher;
    private static Driver myDriver;

    private static final String TAG = ScheduleHitConfig.class.getSimpleName();
    /**
     * ScheduleJobService's onStartJob and onStopJob switch on these two tag values.
     */
    public static final String schedulePurchaseJobTAG = "schedulePurchaseJob";
    public static final String scheduleWifiStatusChange = "scheduleWifiStatusChange";

    private static final int START_TIME = 30000;
    private static final int END_TIME = 40000;


    public static ScheduleHitConfig getInstance() {
        jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(TalretorVPNApplication.getInstance()));
        return ScheduleHitHolder.instance;
    }

    private static final class ScheduleHitHolder {
        private static final ScheduleHitConfig instance = new ScheduleHitConfig();
    }

    public void scheduleFirebaseJobSchedule(String tag_job, Bundle bundle) {

        // Lifetime.FOREVER keeps the job scheduled across device reboots. mustSchedule throws
        // rather than returning a status if scheduling fails.
        Job myJob = jobDispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(ScheduleJobService.class)
                // uniquely identifies the job
                .setTag(tag_job)
                .setLifetime(Lifetime.FOREVER)
                .setExtras(bundle)
                .build();

        jobDispatcher.mustSchedule(myJob);
    }

    public void schedulePurchase(Purchase purchase, String userName) {
        // ScheduleJobService hands these extras unchanged to SubscriptionHelper.createSubc, so the
        // key names must match what that method reads.
        Bundle purchasebBundle = new Bundle();

        purchasebBundle.putString("BKEY_ITEMTYPE", purchase.getItemType());
        purchasebBundle.putString("BKEY_originalJson", purchase.getOriginalJson());
        purchasebBundle.putString("BKEY_ORDERID", purchase.getOrderId());
        purchasebBundle.putString("BKEY_PACKAGENAME", purchase.getPackageName());
        String sku = purchase.getSku();
        purchasebBundle.putString("BKEY_SKU", sku);
        purchasebBundle.putLong("BKEY_PURCHASETIME", purchase.getPurchaseTime());
        purchasebBundle.putInt("BKEY_purchaseState", purchase.getPurchaseState());
        purchasebBundle.putString("BKEY_developerPayload", purchase.getDeveloperPayload());
        purchasebBundle.putString("BKEY_token", purchase.getToken());
        purchasebBundle.putLong("BKEY_expiryTimeMillis", purchase.getmExpiryTimeMillis());
        purchasebBundle.putBoolean("BKEY_autoRenewing", purchase.getAutoRenewing());
        purchasebBundle.putString("BKEY_signature", purchase.getSignature());
        purchasebBundle.putString("BKEY_USERNAME", userName);
        // Every purchase is scheduled under the same tag.
        scheduleFirebaseJobSchedule(schedulePurchaseJobTAG, purchasebBundle);

    }


    public void scheduleWifiStatusChange() {
        // The job is recurring with replaceCurrent set, so scheduling it again replaces the
        // existing job with this tag. The zero-width execution window lets each run start as soon
        // as possible. The linear retry strategy applies when a run asks to be retried.
        Job myJob = jobDispatcher.newJobBuilder().setService(ScheduleJobService.class).setTag(scheduleWifiStatusChange).setLifetime(Lifetime.FOREVER).setRetryStrategy(
                RetryStrategy.DEFAULT_LINEAR).setRecurring(true).setReplaceCurrent(true).setTrigger(Trigger.executionWindow(0, 0)).setConstraints(1).build();
        jobDispatcher.mustSchedule(myJob);
    }

}
