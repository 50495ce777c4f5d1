package com.tortavia.clingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortavia.clingsdk.bleservice.BaseBleService;
import com.tortavia.clingsdk.listener.OnSdkReadyListener;
import com.tortavia.clingsdk.model.UserProfile;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.stubs.Band;
import com.tortavia.clingsdk.stubs.SdkHost;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/** Start, licence check, sign up, sign in, sign out and the profile, against the server stand-in. */
public class AccountJobsTest extends SdkTestBase {

    @Test
    public void startReportsReadyOnceAndStopUnbinds() {
        // A one-element array lets the anonymous listener raise a count the test can read, since
        // captured locals must be effectively final.
        final int[] readyCount = {0};
        ClingSdk.init(app, APP_ID, APP_SECRET, new OnSdkReadyListener() {
            @Override
            public void onClingSdkReady() {
                readyCount[0]++;
            }

            @Override
            public void onFailed(String reason) {
            }
        });
        ClingSdk.start(app);
        SdkHost.install();
        ClingSdk.onResume(app);
        await(() -> readyCount[0] > 0);
        // A second onResume after ready must not report ready again; idling the host lets any
        // extra callback run before the count of 1 is checked.
        ClingSdk.onResume(app);
        SdkHost.idle();
        assertEquals(1, readyCount[0]);

        ClingSdk.onPause(app);
        ClingSdk.stop(app);
        SdkHost.idle();
        // Stopping must release two service connections, counted through Robolectric's shadow of
        // the application.
        assertEquals(2, Shadows.shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void destroyingTheBleServiceEndsItsPolling() {
        // Threads already inside BaseBleService.run before the start are subtracted below, so only
        // the threads this start created are watched.
        Set<Thread> before = threadsRunning(BaseBleService.class, "run");
        AppContext.getInstance().debugMode = true; // polls once a second
        startSdk();
        Set<Thread> started = threadsRunning(BaseBleService.class, "run");
        started.removeAll(before);
        assertFalse(started.isEmpty());
        // Destroying the service must let every one of those new threads finish; await polls until
        // none is alive.
        host.communicator.onDestroy();
        await(() -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void customModeLicenceCheckIsRefused() {
        Result licence = new Result();
        ClingSdk.init(app, APP_ID, APP_SECRET, licence);
        ClingSdk.start(app);
        SdkHost.install();
        ClingSdk.onResume(app);
        licence.await();
        assertFalse(licence.succeeded);
        // The refusal follows a real licence request, shown by the server having seen sdk/checked.
        assertTrue(server.requests().contains("sdk/checked"));

        Result signIn = new Result();
        ClingSdk.signIn("ann@example.com", "password1", signIn);
        Band band = new Band("CLING BAND 1A2B", "AA:BB:CC:DD:EE:01", "CLING00001A2B", "1.0.3");
        band.advertise();
        ClingSdk.registerDevice(band.device(), null);
        // Two seconds of idle time give sign-in and registration the chance to finish; neither
        // may, since custom mode runs no account jobs and the band must stay unconnected.
        SdkHost.idleFor(2000);
        assertFalse("custom mode has no account jobs", signIn.done);
        assertFalse("nothing passes the licence check", band.isConnected());
    }

    @Test
    public void signUpMakesTheAccountAndSignsIn() {
        startSdk();
        Result result = signUp("ann@example.com", "password1");
        assertTrue(result.message, result.succeeded);
        assertNotNull(server.user("ann@example.com"));
        // Only the MD5 hex of the password reaches the server, so the stored value equals md5Hex
        // of the plain password.
        assertEquals(ClingUtils.md5Hex("password1"), server.user("ann@example.com").get("password"));
        assertNotNull(AppContext.getInstance().accessToken);
        // The SDK's profile user id must be the id the server gave the new account.
        assertEquals(((Number) server.user("ann@example.com").get("userid")).intValue(),
                AppContext.getInstance().getProfileUserId());
    }

    @Test
    public void signUpRefusesABadEmailAShortPasswordAndATakenName() {
        startSdk();
        // Both bad inputs are refused without making an account, as the null user afterwards
        // confirms.
        assertFalse(signUp("not-an-email", "password1").succeeded);
        assertFalse(signUp("ann@example.com", "short").succeeded);
        assertNull(server.user("ann@example.com"));
        assertTrue(signUp("ann@example.com", "password1").succeeded);
        // A second sign-up with the same email is refused with the server's message "user exists",
        // even with a different password.
        Result taken = signUp("ann@example.com", "password2");
        assertFalse(taken.succeeded);
        assertEquals("user exists", taken.message);
    }

    @Test
    public void signInStoresTokensAndProfileAndRefusesAWrongPassword() {
        startSdk();
        signUp("ann@example.com", "password1");
        // Clearing the token after sign-up means a non-null token later can only come from the
        // sign-in below.
        AppContext.getInstance().accessToken = null;

        Result wrong = new Result();
        ClingSdk.signIn("ann@example.com", "password2", wrong);
        wrong.await();
        assertFalse(wrong.succeeded);
        // A refused sign-in leaves the cleared token unset.
        assertNull(AppContext.getInstance().accessToken);

        Result right = new Result();
        ClingSdk.signIn("ann@example.com", "password1", right);
        right.await();
        assertTrue(right.message, right.succeeded);
        assertNotNull(AppContext.getInstance().accessToken);
        // The profile arrives after the sign-in result, so the nickname is polled rather than
        // checked at once.
        await(() -> "ann".equals(AppContext.getInstance().getProfile().mMemberNickName));
    }

    @Test
    public void signOutDropsTheTokens() {
        startSdk();
        signUp("ann@example.com", "password1");
        Result out = new Result();
        ClingSdk.signOut(out);
        out.await();
        assertTrue(out.succeeded);
        assertNull(AppContext.getInstance().accessToken);
        assertNull(AppContext.getInstance().userToken);
    }

    @Test
    public void profileIsReadFromAndEditedOnTheServer() {
        startSdk();
        signUp("ann@example.com", "password1");
        // An unparseable birthdate and a goals list are written into the stored profile to check
        // that reading the profile still succeeds with such fields.
        Map<String, Object> stored = (Map<String, Object>) server.user("ann@example.com").get("profile");
        stored.put("birthdate", "not a date");
        stored.put("goals", Arrays.asList(8000, 9000));
        Result get = new Result();
        ClingSdk.requestUserProfile(get);
        get.await();
        assertTrue(get.message, get.succeeded);
        assertEquals("ann", ((UserProfileModel) get.data).mMemberNickName);

        UserProfile edit = new UserProfile();
        edit.mMemberNickName = "annie";
        // The field name mMemberHight stands as declared; the server stores it as height.
        edit.mMemberHight = 181;
        Result set = new Result();
        ClingSdk.updateUserProfile(edit, set);
        set.await();
        assertTrue(set.message, set.succeeded);
        Map<String, Object> profile = (Map<String, Object>) server.user("ann@example.com").get("profile");
        assertEquals("annie", profile.get("nickname"));
        assertEquals(181, ((Number) profile.get("height")).intValue());
    }

    @Test
    public void aWrongAppSecretIsRefused() {
        // Started with a different secret, the SDK's sign-up fails and no account is made on the
        // server.
        startSdk("another-secret");
        Result result = signUp("ann@example.com", "password1");
        assertFalse(result.succeeded);
        assertNull(server.user("ann@example.com"));
    }

    @Test
    public void anExpiredTokenIsRequestedAgain() {
        startSdk();
        signUp("ann@example.com", "password1");
        String oldToken = AppContext.getInstance().accessToken;
        // Expiring tokens on the server makes the next profile request meet a stale token.
        server.expireAccessTokens();
        Result get = new Result();
        ClingSdk.requestUserProfile(get);
        get.await();
        assertTrue(get.succeeded);
        // The profile request still succeeds, and the SDK ends up holding a token different from
        // the old one.
        await(() -> !oldToken.equals(AppContext.getInstance().accessToken));
        // Exactly two auth/token requests are logged, so the renewal after expiry happens once
        // rather than repeatedly.
        assertEquals(2, server.requests().stream().filter(r -> r.equals("auth/token")).count());
    }
}
