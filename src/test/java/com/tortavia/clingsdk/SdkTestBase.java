/*
 * Before each test, freshSdk uses reflection to set the statics of ClingSdk, BaseBleService,
 * AppContext, PreferenceHelper and ClingUtils back. It then points ClingUtils at the new
 * application, resets the database singleton and starts a CloudServer for the same app ID and
 * secret the tests pass to init. Tests drive the SDK through startSdk and signUp, which block in
 * await. await turns the main looper until a condition holds, so tasks posted to that looper run
 * during the wait. Result gathers what a network listener received so that a test can poll it.
 */
package com.tortavia.clingsdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tortavia.clingsdk.bleservice.BaseBleService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.listener.OnNetworkListener;
import com.tortavia.clingsdk.listener.OnSdkReadyListener;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.stubs.CloudServer;
import com.tortavia.clingsdk.stubs.SdkHost;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.PreferenceHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs each test as an app on a fresh Robolectric host. The SDK keeps its state in statics, which
 * outlive one test's application, so they are put back as a newly loaded SDK has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The server is started with these, and startSdk passes them to init unless a test supplies
     * another secret.
     */
    protected static final String APP_ID = "test-app";
    protected static final String APP_SECRET = "test-secret";

    /**
     * Set anew for each test; host stays null until startSdk installs it.
     */
    protected Application app;
    protected CloudServer server;
    protected SdkHost host;

    @Before
    public void freshSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(ClingSdk.class, "mbSdkReady", false);
        setStatic(ClingSdk.class, "mbBleServiceBound", false);
        setStatic(ClingSdk.class, "mbNetworkServiceBound", false);
        setStatic(ClingSdk.class, "mbDatabaseInitialized", false);
        setStatic(ClingSdk.class, "mBleService", null);
        setStatic(ClingSdk.class, "mNetworkService", null);
        setStatic(ClingSdk.class, "mNetworkApi", null);
        setStatic(ClingSdk.class, "mFirmwareInfo", null);
        // The one flag put back to true rather than false or null.
        setStatic(ClingSdk.class, "mbUpgradeFirstDisconnect", true);
        setStatic(ClingSdk.class, "mbFirmwareUpgrading", false);
        setStatic(ClingSdk.class, "mFirmwareData", null);
        setStatic(ClingSdk.class, "mSdkUserId", 0);
        // Every non-final static of BaseBleService is cleared whatever its name, so a new static
        // added there needs no change here.
        clearStatics(BaseBleService.class);
        // A nested class is found by its binary name with $; nulling INSTANCE leaves no AppContext
        // from an earlier test in the holder.
        setStatic(Class.forName("com.tortavia.clingsdk.util.AppContext$InstanceHolder"), "INSTANCE", null);
        setStatic(PreferenceHelper.class, "sharedPreferences", null);
        setStatic(PreferenceHelper.class, "instance", null);
        setStatic(ClingUtils.class, "mbCustomSdk", false);
        // The device type goes back to all, and the app context is set to this test's application
        // before the database reset below.
        ClingUtils.setDeviceType(ClingSdk.CLING_DEVICE_TYPE_ALL);
        ClingUtils.setAppContext(app);
        ClingDatabase.getInstance().resetInstance();
        server = CloudServer.start(APP_ID, APP_SECRET);
    }

    /**
     * getDeclaredField sees only fields declared in the type itself, not inherited ones, so a
     * renamed field throws NoSuchFieldException and fails every test during setup.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Static links of the BLE service: references to null (locks to a new Boolean), numbers to 0. */
    private static void clearStatics(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            // Final fields are skipped, since Field.set on a static final field throws.
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            field.setAccessible(true);
            // Boolean, boolean, int and long get false or 0, and any reference type gets null;
            // other primitives such as double or char keep their value.
            Class<?> t = field.getType();
            if (t == Boolean.class) {
                field.set(null, Boolean.FALSE);
            } else if (t == boolean.class) {
                field.setBoolean(null, false);
            } else if (t == int.class) {
                field.setInt(null, 0);
            } else if (t == long.class) {
                field.setLong(null, 0);
            } else if (!t.isPrimitive()) {
                field.set(null, null);
            }
        }
    }

    /** init (basic mode), start, the host's part, onResume: until onClingSdkReady. */
    protected void startSdk() {
        startSdk(APP_SECRET);
    }

    protected void startSdk(String appSecret) {
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local yet must still record the call.
        final boolean[] ready = {false};
        ClingSdk.init(app, APP_ID, appSecret, new OnSdkReadyListener() {
            @Override
            public void onClingSdkReady() {
                ready[0] = true;
            }

            @Override
            public void onFailed(String reason) {
            }
        });
        // The order is init, start, SdkHost.install, onResume, then the wait for onClingSdkReady.
        ClingSdk.start(app);
        host = SdkHost.install();
        ClingSdk.onResume(app);
        await(() -> ready[0]);
    }

    /** Runs the main looper, its clock going 100 ms a round, until the condition holds (20 s at most). */
    protected static void await(BooleanSupplier condition) {
        // The 20 s limit counts real time, not the looper's clock; the 10 ms sleep gives other
        // threads real time to run between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SdkHost.idleFor(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs tasks already due once the condition holds; if the condition held
        // from the start, this is the only looper run.
        SdkHost.idle();
    }

    /** The threads running the method of the class or of a class inside it. */
    protected static Set<Thread> threadsRunning(Class<?> type, String method) {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // A prefix match on the class name also takes nested classes such as Outer$Inner, and
            // any class whose name begins with the same text; the set is a snapshot taken at the
            // call.
            if (Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith(type.getName())
                    && e.getMethodName().equals(method))) {
                threads.add(thread);
            }
        });
        return threads;
    }

    /** What a network call gave its listener. */
    protected static class Result implements OnNetworkListener {
        /**
         * Volatile so that the polling in await sees writes made by callbacks on other threads;
         * done is written last, so once it reads true the other fields are visible too.
         */
        public volatile boolean done = false;
        public volatile boolean succeeded = false;
        public volatile Object data = null;
        public volatile int errorCode = 0;
        public volatile String message = null;

        @Override
        public void onSucceeded(Object data, Object extra) {
            this.data = data;
            succeeded = true;
            done = true;
        }

        @Override
        public void onFailed(int errorCode, String message) {
            this.errorCode = errorCode;
            this.message = message;
            done = true;
        }

        /**
         * Returns itself so that the wait can be chained.
         */
        public Result await() {
            SdkTestBase.await(() -> done);
            return this;
        }
    }

    protected Result signUp(String email, String password) {
        Result result = new Result();
        ClingSdk.signUp(email, password, "nick", result);
        result.await();
        // On failure it returns at once; on success it also waits until the profile's nickname is
        // set.
        if (result.succeeded) {
            // signing in goes on with the profile
            SdkTestBase.await(() -> AppContext.getInstance().getProfile().mMemberNickName != null);
        }
        return result;
    }

    protected static MinuteData find(List<MinuteData> list, long timestamp) {
        // Gives the first minute with exactly this timestamp, or null when none is in the list.
        for (MinuteData m : list) {
            if (m.minuteTimeStamp == timestamp) {
                return m;
            }
        }
        return null;
    }

    /** A firmware image as ClingUtils.verifyFirmware takes it: body with the version, then its 16-bit sum. */
    protected static byte[] firmwareImage(String version) {
        byte[] body = ("FW" + version + "-image-body-0123456789").getBytes();
        byte[] image = Arrays.copyOf(body, body.length + 2);
        int sum = 0;
        for (byte b : body) {
            // The body bytes are read unsigned and summed, with the sum kept to 16 bits.
            sum = (sum + (b & 0xff)) & 0xffff;
        }
        // The sum is stored high byte first: a sum of 0x1234 ends the image with 0x12, 0x34.
        image[body.length] = (byte) (sum >> 8);
        image[body.length + 1] = (byte) sum;
        return image;
    }
}
