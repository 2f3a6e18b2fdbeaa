/*
 * Robolectric tests that drive shared library helpers from the app: a fragment-based dialog
 * builder, the rate-prompt state, a hashing helper, a connectivity check, drawable tinting, the
 * VPN settings screen layout, and social sign-out with event logging. Most tests build their own
 * activity through Robolectric, using host() when they only need a themed AppCompatActivity. The
 * dialog tests idle the main looper after showing and after clicking, because fragment
 * transactions and the work a click starts are queued on the main thread and have not run when the
 * call returns.
 */
package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.dialogs.RateMeDialogUtils;
import com.brarilia.common.utils.DrawableUtils;
import com.brarilia.common.utils.HashUtility;
import com.brarilia.common.utils.NetworkConnectionManager;
import com.facebook.AccessToken;
import com.solvario.sociallogin.socialLogin.FbSignInHandler;
import com.solvario.sociallogin.socialLogin.GoogleSignInHandler;
import com.solvario.sociallogin.tracking.facebook.FbTrackingConfig;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.vpn.ui.main.VPNSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The company libraries as the app calls them (the encrypted settings store is SettingsTest#writesEncryptedReadsBackAndWipes). */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Builds a fully set-up AppCompatActivity and applies the app theme, so views inflated into it
     * later, such as the dialog layouts, can resolve the app's theme attributes.
     */
    private static AppCompatActivity host() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme);
        return host;
    }

    /** Title, two buttons; the positive button runs its listener and closes the dialog. */
    @Test
    public void dialogShowsTitleAndButtons() {
        AppCompatActivity host = host();
        // A one-element array lets the anonymous listener set a flag the test can read afterwards,
        // since captured locals must be effectively final.
        final boolean[] confirmed = {false};
        BrariliaDialog dialog = new BrariliaDialog.Builder(host).setTitle("Clear history?")
                .setNegativeButton(R.string.cancel)
                .setPositiveButton(R.string.alert_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmed[0] = true;
                    }
                }).show(host.getSupportFragmentManager());
        // show() commits a fragment transaction that runs later; idling the main looper executes
        // it, so getView() returns the inflated dialog layout rather than null.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getView();
        assertEquals("Clear history?", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_negative).getVisibility());
        root.findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        // Dismissal is checked by tag: once the removal transaction has run, the manager holds no
        // fragment with the dialog's tag.
        assertNull(host.getSupportFragmentManager().findFragmentByTag(dialog.getTag()));
    }

    /** A shown dialog is rebuilt with its buttons when the screen turns. */
    @Test
    public void dialogSurvivesRotation() {
        // Keeps the controller rather than the activity, because recreate() replaces the activity
        // instance and the test must reach the new one through controller.get().
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().setTheme(R.style.AppTheme);
        BrariliaDialog dialog = new BrariliaDialog.Builder(controller.get()).setTitle("Clear history?")
                .setNegativeButton(R.string.cancel).setPositiveButton(R.string.alert_ok)
                .show(controller.get().getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() tears the activity down and rebuilds it from saved state; the fragment
        // manager restores the dialog under the same tag, and the idle afterwards lets that
        // restoration finish.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The old dialog object belongs to the destroyed activity, so only its tag is reused to
        // find the restored instance.
        View root = controller.get().getSupportFragmentManager().findFragmentByTag(dialog.getTag()).getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_negative).getVisibility());
    }

    /** Rated once the store page opened from the rate dialog; sha1, connectivity and tinting. */
    @Test
    public void rateStateHashNetworkAndTint() {
        AppCompatActivity host = host();
        // The rated flag starts false here, so the true result at the end must come from the
        // positive click.
        assertFalse(RateMeDialogUtils.isAppRated(host));
        RateMeDialogUtils.showRateMeDialog(host, R.string.rateMeDialog_possitiveBtn, "Enjoying the app?");
        shadowOf(Looper.getMainLooper()).idle();
        // The rate dialog is taken as the first fragment in the manager, which holds only because
        // host() adds no fragments of its own.
        BrariliaDialog dialog = (BrariliaDialog) host.getSupportFragmentManager().getFragments().get(0);
        dialog.getView().findViewById(R.id.btn_positive).performClick();
        // getNextStartedActivity returns the intent the click started; its data must be the store
        // details URI built from this package name.
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("market://details?id=" + host.getPackageName(), store.getDataString());
        assertTrue(RateMeDialogUtils.isAppRated(host));

        // The hash helper must return this exact lowercase hexadecimal digest for the three-letter
        // input.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtility.sha1("abc"));

        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network reports connected; installing a disconnected Wi-Fi
        // NetworkInfo must then make the same helper return false.
        assertTrue(NetworkConnectionManager.hasNetworkConnectivity(host));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkConnectionManager.hasNetworkConnectivity(host));

        ColorDrawable icon = new ColorDrawable(Color.WHITE);
        DrawableUtils.colorizeDrawable(icon, Color.RED);
        // Tinting must install a SRC_ATOP filter in the given color; the assertion relies on
        // PorterDuffColorFilter comparing by color and mode rather than by identity.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
    }

    /** The VPN settings screen fills the dashboard's content, header and background; unused parts stay empty. */
    @Test
    public void parallaxDashboardInflatesItsParts() {
        // An inflated ViewStub is replaced by its layout and can no longer be found by its stub
        // id, so a null lookup marks a part that was filled, while the toolbar stub still being a
        // ViewStub means that part was never inflated.
        VPNSettingsActivity settings = Robolectric.buildActivity(VPNSettingsActivity.class).setup().get();
        // Finding a settings control shows the settings content went into the dashboard's content
        // area.
        assertNotNull(settings.findViewById(R.id.settings_enable_mixpanel));
        assertNull(settings.findViewById(R.id.pxscrollview_content_stub));
        assertNull(settings.findViewById(R.id.pxscrollview_header_stub));
        assertNull(settings.findViewById(R.id.pxscrollview_top_overscroll_bg_stub));
        assertTrue(settings.findViewById(R.id.pxscrollview_toolbar_stub) instanceof ViewStub);
    }

    /**
     * With tracking on, a registration and a login are logged through the Facebook SDK the app
     * starts, and Facebook's sign-out runs; Google sign-out without a connection (no Play services
     * here) is skipped quietly.
     */
    @Test
    public void signOutAndEventLogging() {
        // The tracking config is a shared instance reached through the Kotlin companion; the two
        // logging calls return nothing, so they only have to finish without throwing.
        FbTrackingConfig tracking = FbTrackingConfig.Companion.getInstance();
        tracking.logRegistration(RuntimeEnvironment.getApplication(), "jane@mail.example", "jane");
        tracking.logLogin(RuntimeEnvironment.getApplication(), "jane@mail.example", "jane");
        FbSignInHandler.Companion.LogoutUser();
        // The Facebook sign-out must leave no current access token; this is the only assertion in
        // the test.
        assertNull(AccessToken.getCurrentAccessToken());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        GoogleSignInHandler google = new GoogleSignInHandler();
        // The Google handler is initialised against a live activity before logout, and logout must
        // return without throwing even though no sign-in client can connect.
        google.handle_initialization(controller.get());
        google.logout();
        // Runs the activity through the rest of its lifecycle, so anything the handler tied to it
        // must also survive pause, stop and destroy.
        controller.pause().stop().destroy();
    }
}
