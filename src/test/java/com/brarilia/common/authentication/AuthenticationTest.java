/*
 * Robolectric tests that drive Authentication's register, login and token refresh calls against
 * the replacement server. Before each test AppHost.server starts that server and stores its URL in
 * Backend.SERVER_PROPERTY, then Backend.SERVER is selected. Each call reports through a listener
 * that fills an AtomicReference, and await runs the main looper until that reference is set. The
 * cases are a full register, login and refresh run, then a duplicate registration and a wrong
 * password, each checked by its error code.
 */
package com.brarilia.common.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.brarilia.common.authentication.models.BasicApiResponse;
import com.brarilia.common.authentication.models.LoginResponse_1;
import com.brarilia.common.authentication.models.RefreshTokenResponse;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;
import com.brarilia.common.authentication.models.UserAttributesPayload;
import com.brarilia.common.backend.Backend;
import com.talretor.securebrowser.AppHost;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtReplacementServer() throws Exception {
        AppHost.server();
        Backend.selectServer(Backend.SERVER);
    }

    @After
    public void clearSetting() {
        // Clears the URL so it does not reach later test classes, then selects the server again
        // without the property set.
        System.clearProperty(Backend.SERVER_PROPERTY);
        Backend.selectServer(Backend.SERVER);
    }

    /** Runs the main looper (where Volley answers) until the answer arrived. */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds. When no answer came, null is returned
        // and the caller fails at once, for example with a NullPointerException on getClass().
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            Thread.sleep(50);
            // Runs the tasks queued on the main looper, which is where the listener callbacks get
            // run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    /**
     * The password here is the one the login calls use, so a login after this registration
     * succeeds.
     */
    private static UserAttributesPayload account(String email) {
        UserAttributesPayload payload = new UserAttributesPayload();
        payload.setFirst_name("Ann");
        payload.setLast_name("");
        payload.setEmail(email);
        payload.setSource();
        payload.setPassword("Secret123");
        payload.setEmail_verified(null);
        return payload;
    }

    /**
     * Success and failure write to the same reference, so await stops on either one, and the
     * object's class tells which it was.
     */
    private static BasicApiListener into(final AtomicReference<Object> answer) {
        return new BasicApiListener() {
            @Override
            public void onApiSuccess(BasicApiResponse response) {
                answer.set(response);
            }

            @Override
            public void onApiFailled(BasicApiCallback.BasicError error, String msg) {
                answer.set(error);
            }
        };
    }

    private AtomicReference<Object> login(String email, String password) {
        final AtomicReference<Object> answer = new AtomicReference<>();
        Authentication.loginUser(context, email, password, new AuthenticationListener() {
            @Override
            public void onAuthSuccess(LoginResponse_1 loginResponse) {
                answer.set(loginResponse);
            }

            // This overload leaves the reference empty, so if login answered through it, await
            // would wait out its full time.
            @Override
            public void onAuthSuccess(User user, Subscription purchase) {
            }

            @Override
            public void onAuthError(int errorCode, String errorMessage, String strJson, String email) {
                // Keeps only the int code, so the test can compare it with 910.
                answer.set(errorCode);
            }
        });
        return answer;
    }

    @Test
    public void newAccountLogsInAndRefreshesItsTokens() throws Exception {
        AtomicReference<Object> registered = new AtomicReference<>();
        Authentication.registerUser(context, account("ada@mail.example"), into(registered));
        // Checking the class tells a successful answer apart from a BasicError.
        assertEquals(BasicApiResponse.class, await(registered).getClass());

        LoginResponse_1 tokens = (LoginResponse_1) await(login("ada@mail.example", "Secret123"));
        final AtomicReference<RefreshTokenResponse> refreshed = new AtomicReference<>();
        // Uses the refresh token from the login just made.
        Authentication.refereshToken(context, tokens.getRefresh_token(), new RefreshTokenLintener() {
            @Override
            public void onRefershSuccess(RefreshTokenResponse refreshTokenResponse) {
                refreshed.set(refreshTokenResponse);
            }

            @Override
            public void onErrorResponse(int errorCode, String errorMessage, String response) {
            }
        });

        // The new access token must differ from the one login returned, and its lifetime must be
        // positive.
        assertNotEquals(tokens.getAccess_token(), await(refreshed).getAccess_token());
        assertTrue(refreshed.get().getExpires_in() > 0);
    }

    @Test
    public void existingAccountAndWrongPasswordAreReportedByCode() throws Exception {
        // The answer to the first registration is never awaited, so the test relies on the second
        // call getting the duplicate-email error.
        Authentication.registerUser(context, account("bob@mail.example"), into(new AtomicReference<Object>()));
        AtomicReference<Object> again = new AtomicReference<>();
        Authentication.registerUser(context, account("bob@mail.example"), into(again));

        assertEquals("email_exists", ((BasicApiCallback.BasicError) await(again)).getCode());
        // 910 is the code that WebUtilityTest maps to INVALID_PASSWORD.
        assertEquals(910, await(login("bob@mail.example", "Wrong1234")));
    }
}
