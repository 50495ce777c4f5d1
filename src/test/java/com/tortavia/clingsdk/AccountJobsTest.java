package com.tortavia.clingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortavia.clingsdk.util.AppContext;

import org.junit.Test;

/** Start, sign up, sign in and sign out against the server stand-in. */
public class AccountJobsTest extends SdkTestBase {

    @Test
    public void signUpMakesTheAccountAndSignsIn() {
        startSdk();
        Result result = signUp("ann@example.com", "password1");
        assertTrue(result.message, result.succeeded);
        assertNotNull(server.user("ann@example.com"));
        assertNotNull(AppContext.getInstance().accessToken);
        assertEquals(((Number) server.user("ann@example.com").get("userid")).intValue(),
                AppContext.getInstance().getProfileUserId());
    }
}
