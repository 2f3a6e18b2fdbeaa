package com.talretor.securebrowser;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretor.securebrowser.activity.SplashScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ReplacementServer;

/**
 * Starts the app the way a launcher does (the Application from the manifest, then the launcher
 * activity) with the replacement server running, follows the launcher to the screen it opens and
 * prints what that screen shows. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.server();
    }

    @AfterClass
    public static void stopServer() {
        ReplacementServer.stop();
    }

    @Test
    public void start() throws Exception {
        AppHost.bindVpnService();
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity next;
        while (screen.isFinishing() && (next = AppHost.next(screen)) != null)
            screen = next;
        AppHost.settle(2000);
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
