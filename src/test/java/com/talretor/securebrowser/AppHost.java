package com.talretor.securebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.brarilia.common.backend.Backend;
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ReplacementServer;

/**
 * What the job tests share: the replacement server behind the server setting, the in-process VPN
 * service binding the host gives, and the main looper run until the app's network answers arrived.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the replacement server once per test JVM and points the app at it. */
    public static String server() throws Exception {
        String url = ReplacementServer.start();
        System.setProperty(Backend.SERVER_PROPERTY, url);
        return url;
    }

    /** Lets the VPN screens bind BrariliaOpenVpnService as the device would. */
    public static BrariliaOpenVpnService bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, BrariliaOpenVpnService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        BrariliaOpenVpnService service = Robolectric.buildService(BrariliaOpenVpnService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BrariliaOpenVpnService.class), service.onBind(bind));
        return service;
    }

    /**
     * The next service the app started or bound for itself. Bindings of outside SDKs (the Facebook
     * SDK asks Play services for the advertising id) are passed over.
     */
    public static Intent nextAppService() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()))
                return next;
        return null;
    }

    /** The service connections the app holds, those of outside SDKs (see nextAppService) left out. */
    public static List<ServiceConnection> appConnections() {
        List<ServiceConnection> own = new ArrayList<>();
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections())
            if (!connection.getClass().getName().startsWith("com.facebook."))
                own.add(connection);
        return own;
    }

    /** Runs the main looper for about the given time, so answers from background threads are handled. */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one started last, built and set up; null when it started none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return null;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
