/*
 * Robolectric test of AuthenticationHelper.autoLogin against the replacement server. It registers
 * an account, stores that account's email and password in UserPref as the cached login, and runs
 * autoLogin, whose boolean result is awaited by running the main looper. A correct password must
 * store an auth token in TalretorVpnPrefs and leave the token-expired flag false. A wrong password
 * must make the same call report false.
 */
package com.talretor.securebrowser.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brarilia.common.authentication.Authentication;
import com.brarilia.common.authentication.BasicApiCallback;
import com.brarilia.common.authentication.BasicApiListener;
import com.brarilia.common.authentication.models.BasicApiResponse;
import com.brarilia.common.authentication.models.UserAttributesPayload;
import com.brarilia.common.backend.Backend;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtReplacementServer() throws Exception {
        AppHost.server();
    }

    @After
    public void clearSetting() {
        // Removes the server URL so later test classes do not use this server.
        System.clearProperty(Backend.SERVER_PROPERTY);
    }

    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds. If no answer came, null is returned and
        // unboxing it in autoLogin throws.
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    private boolean autoLogin(String email, String password) throws InterruptedException {
        // The cached entry is the word "email", then the address, then the password, in this
        // order.
        UserPref.getInstance().setCachedUserForAutoLogin(new String[]{"email", email, password});
        final AtomicReference<Boolean> result = new AtomicReference<>();
        // result::set is the callback, so the first result reported ends the wait.
        AuthenticationHelper.autoLogin(context, result::set);
        return await(result);
    }

    @Test
    public void cachedCredentialsLogInAgainAndStoreTheTokens() throws Exception {
        UserAttributesPayload account = new UserAttributesPayload();
        account.setEmail("cara@mail.example");
        account.setPassword("Secret123");
        account.setSource();
        final AtomicReference<Object> registered = new AtomicReference<>();
        Authentication.registerUser(context, account, new BasicApiListener() {
            @Override
            public void onApiSuccess(BasicApiResponse response) {
                registered.set(response);
            }

            @Override
            public void onApiFailled(BasicApiCallback.BasicError error, String msg) {
                registered.set(error);
            }
        });
        // Checks that registration succeeded before the login is tried.
        assertEquals(BasicApiResponse.class, await(registered).getClass());

        assertTrue(autoLogin("cara@mail.example", "Secret123"));
        // getAuthToken gives "" when nothing is stored, so a non-empty value shows the login saved
        // a token.
        assertFalse(TalretorVpnPrefs.getAuthToken(context).isEmpty());
        assertFalse(UserPref.getInstance().getIsTokenExpires());
        // Replaces the cached password with a wrong one for the same account, which must make
        // autoLogin report false.
        assertFalse(autoLogin("cara@mail.example", "Wrong1234"));
    }
}
