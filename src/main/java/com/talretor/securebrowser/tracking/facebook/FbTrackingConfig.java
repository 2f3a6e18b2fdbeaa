/*
 * Forwards registration, login, purchase and renewal events to the Facebook tracking singleton
 * from the sociallogin library. Each event is given the user's email and name from
 * AuthenticationHelper. The static flag set by plistConfig turns every log call into a no-op. It
 * does not affect init, which always forwards. Purchase dates are formatted by DateHelper. Amounts
 * from PurchaseHelper are divided by 100.0 before sending.
 */
package com.talretor.securebrowser.tracking.facebook;

import android.app.Application;
import android.content.Context;

import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.helpers.DateHelper;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.utils.PurchaseHelper;

public class FbTrackingConfig {
    /**
     * Logging is on by default until plistConfig turns it off.
     */
    private static boolean enabled = true;
    private static String appId;
    /**
     * This is the delegate that does the actual reporting. Every method here forwards to it.
     */
    private com.solvario.sociallogin.tracking.facebook.FbTrackingConfig instance =
            com.solvario.sociallogin.tracking.facebook.FbTrackingConfig.Companion.getInstance();

    /**
     * The holder class is loaded on the first getInstance call, which gives lazy, thread-safe
     * creation without locking.
     */
    private static final class FbTrackingConfigHolder {
        private static final FbTrackingConfig Instance = new FbTrackingConfig();
    }

    public static final FbTrackingConfig getInstance() {
        return FbTrackingConfigHolder.Instance;
    }

    /**
     * Not gated by the enabled flag, so the delegate is initialised even when logging is off.
     */
    public void init(Application application){
        instance.init(application);
    }

    public void logRegistration(Context context) {
        if(!enabled) return;
        instance.logRegistration(context, AuthenticationHelper.getInstnace().getUserEmail(context), AuthenticationHelper.getInstnace().getUserName(context));
    }

    public void logLogin(Context context) {
        if(!enabled) return;
        instance.logLogin(context, AuthenticationHelper.getInstnace().getUserEmail(context), AuthenticationHelper.getInstnace().getUserName(context));
    }

    public void logPurchase(Context context, Purchase purchase) {
        if(!enabled) return;
        String expireDate;
        // A positive expiry time in milliseconds is formatted directly. A value of 0 or less falls
        // back to the expiry PurchaseHelper derives from the purchase.
        if(purchase.getmExpiryTimeMillis() > 0){
            expireDate = DateHelper.getInstnace().getServerFormatDate(purchase.getmExpiryTimeMillis());
        }else{
            expireDate = PurchaseHelper.getExpireTime(purchase);
        }
        // The amount is divided by 100.0, so 499 becomes 4.99.
        instance.logPurchase(context, AuthenticationHelper.getInstnace().getUserEmail(context),
                                      AuthenticationHelper.getInstnace().getUserName(context),
                                      DateHelper.getInstnace().getServerFormatDate(purchase.getPurchaseTime()),
                                      expireDate,
                                      purchase.getSku(),
                                      PurchaseHelper.getExpireInterval(purchase),
                                      PurchaseHelper.getPurchaseAmount(purchase.getSku())/100.0
                            );
    }

    /**
     * The purchaseId is passed to PurchaseHelper as the key for both the amount and the interval.
     * The amount is scaled by 100.0 the same way as in logPurchase.
     */
    public void logPurchaseRenew(Context context, String purchaseId) {
        if(!enabled) return;
        instance.logPurchaseRenew(context, AuthenticationHelper.getInstnace().getUserEmail(context),
                                         AuthenticationHelper.getInstnace().getUserName(context),
                                         purchaseId,
                                         PurchaseHelper.getPurchaseAmount(purchaseId)/100.0,
                                         PurchaseHelper.getExpireInterval(purchaseId)
                            );
    }

    /**
     * Static, so it applies to the shared instance and to any log call made after it runs.
     */
    public static void plistConfig(boolean enable, String appid){
       enabled = enable;
        appId = appid;
    }

}
