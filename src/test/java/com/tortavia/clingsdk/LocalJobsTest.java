/*
 * The database tests call ClingSdk.init, reset the database singleton, write minutes or a binding
 * directly through ClingDatabase or BindClingidMacTable, and read them back through ClingSdk or
 * the table. The other tests call ClingSdk or ClingUtils helpers with fixed inputs.
 * SdkTestBase.freshSdk puts the SDK statics back before each test, so the tests can run in any
 * order. No test here calls start or waits on a network answer.
 */
package com.tortavia.clingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.listener.OnNetworkListener;
import com.tortavia.clingsdk.model.DailyGoalModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.BindClingidMacTable;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.TimeUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/** The jobs that ClingSdk does without its services, and the rules they rest on. */
public class LocalJobsTest extends SdkTestBase {

    /**
     * Stores one minute per timestamp, all with the same values, so the reads below can expect 30
     * walking steps, 10 running steps and heart rate 71, and day totals come out as plain
     * multiples.
     */
    private void storeMinutes(long... timestamps) {
        ArrayList<MinuteData> list = new ArrayList<>();
        for (long t : timestamps) {
            list.add(new MinuteData(t, 30, 10, 25, 0, 1, 3, 3.5, 33, 71, 1, 1, 0, 0, 0, 0, 0, 0, 0));
        }
        ClingDatabase.getInstance().saveMinuteData(list);
    }

    @Test
    public void storedMinutesAreReadBackAndClearDatabaseEmptiesThem() {
        // The cast picks the init overload that takes a ready listener, since a bare null would
        // also match the OnNetworkListener overload.
        ClingSdk.init(app, APP_ID, APP_SECRET, (com.tortavia.clingsdk.listener.OnSdkReadyListener) null);
        ClingSdk.setUserId(42);
        ClingDatabase.getInstance().resetInstance();
        // Two hours back, cut down to a whole minute so that lookups by exact timestamp match:
        // 1,000,000,030 gives 999,992,830, then 16,666,547 × 60 = 999,992,820.
        long t = (TimeUtils.nowSeconds() - 7200) / 60 * 60;
        storeMinutes(t, t + 60);

        // The range t - 60 to t + 120 covers both stored minutes, and find picks the second one by
        // its timestamp.
        MinuteData read = find(ClingSdk.getMinuteData(t - 60, t + 120), t + 60);
        assertEquals(30, read.wSteps);
        assertEquals(10, read.rSteps);
        assertEquals(71, read.heartRate);

        ClingSdk.clearDatabase();
        MinuteData cleared = find(ClingSdk.getMinuteData(t - 60, t + 120), t + 60);
        // Either the minute is gone or it reads back with no walking steps; the test accepts both.
        assertTrue(cleared == null || cleared.wSteps == 0);
    }

    @Test
    public void customModeDayTotalsAreComputedFromStoredMinutes() {
        Result licence = new Result();
        // Here init takes a network listener instead of a ready listener, and its answer is never
        // awaited in this test.
        ClingSdk.init(app, APP_ID, APP_SECRET, licence);
        ClingDatabase.getInstance().resetInstance();
        // The start of yesterday, so all three minutes (one hour in and one minute apart) lie
        // within dayBegin to dayBegin + 86399.
        long dayBegin = TimeUtils.getTodayBeginTime() - 86400;
        storeMinutes(dayBegin + 3600, dayBegin + 3660, dayBegin + 3720);

        TreeSet<DayTotalDataModel> totals = ClingSdk.getDayTotalSet(dayBegin, dayBegin + 86399);
        DayTotalDataModel day = totals.first();
        assertEquals(dayBegin, day.mDayBeginTime);
        // Three minutes of 30 + 10 steps give 120, and 75 and 10.5 are three times the 25 and 3.5
        // that each stored minute carries.
        assertEquals(120, day.mStepTotal);
        assertEquals(75, day.mDistanceTotal);
        assertEquals(10.5, day.mCaloriesTotal, 0.001);
        // The list form over the same range must also hold exactly one day.
        assertEquals(1, ClingSdk.getDayTotalList(dayBegin, dayBegin + 86399).size());
    }

    @Test
    public void aBandBindingIsFoundUnderALocaleWithOtherDigits() {
        ClingSdk.init(app, APP_ID, APP_SECRET, (com.tortavia.clingsdk.listener.OnSdkReadyListener) null);
        ClingSdk.setUserId(42);
        ClingDatabase.getInstance().resetInstance();
        BindClingidMacTable table = BindClingidMacTable.getInstance();
        table.createTable();
        table.saveBinding(42, "CLING00001A2B", "AA:BB:CC:DD:EE:01");
        Locale locale = Locale.getDefault();
        // Under ar-EG the default number formatting can give digits other than 0 to 9, yet the
        // lookups for user 42 must still find the row saved before the switch.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals("CLING00001A2B", table.getClingid(42));
            assertEquals("AA:BB:CC:DD:EE:01", table.getMac(42));
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests in this
            // JVM running under ar-EG.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void bandCallsBeforeTheServiceIsBoundDoNothing() {
        ClingSdk.init(app, APP_ID, APP_SECRET, (com.tortavia.clingsdk.listener.OnSdkReadyListener) null);
        // freshSdk set mBleService to null and nothing here binds a service, so these calls must
        // return without throwing; the test asserts nothing else.
        ClingSdk.sendReminder();
        ClingSdk.onGPSProgress(progress -> { });
    }

    @Test
    public void newFirmwareIsOnlyANewerVersion() {
        // Parts compare as numbers: 9 < 10 makes 1.10.0 newer, even though as text "1.9" sorts
        // after "1.1".
        assertTrue(ClingSdk.isNewFirmwareAvailable("1.9.2", "1.10.0"));
        assertFalse(ClingSdk.isNewFirmwareAvailable("1.10.0", "1.9.2"));
        // 2.0 and 2.0.0 count as the same version, so neither is new; a null first version gives
        // false.
        assertFalse(ClingSdk.isNewFirmwareAvailable("2.0", "2.0.0"));
        assertFalse(ClingSdk.isNewFirmwareAvailable(null, "2.0"));
        // compareVersions ranks null below any version, in either argument position.
        assertTrue(ClingUtils.compareVersions("0.1", null) > 0);
        assertTrue(ClingUtils.compareVersions(null, "0.1") < 0);
    }

    @Test
    public void checkFirmwareWantsTheChecksumAndTheVersion() {
        byte[] image = firmwareImage("2.3.4");
        assertTrue(ClingSdk.checkFirmware(image, "2.3.4"));
        assertFalse(ClingSdk.checkFirmware(image, "2.3.5"));
        // Byte 10 lies in the body, so flipping its low bit moves the sum by one and the two
        // trailing bytes no longer match.
        image[10] ^= 1;
        assertFalse(ClingSdk.checkFirmware(image, "2.3.4"));
        // Two bytes leave no body, and so no version text.
        assertFalse(ClingSdk.checkFirmware(new byte[2], "2.3.4"));
    }

    @Test
    public void healthScoreAndDayGoal() {
        assertEquals(100, ClingSdk.getHealthEvalutionScore(new ArrayList<>(Arrays.asList(100, 100, 100, 100, 100)), 1));
        assertEquals(20 + 15, ClingSdk.getHealthEvalutionScore(new ArrayList<>(Arrays.asList(100, 0, 100)), 0));
        // An empty list must score 0.
        assertEquals(0, ClingSdk.getHealthEvalutionScore(new ArrayList<Integer>(), 1));

        DailyGoalModel goal = ClingSdk.getDayGoal(1, 0, 0);
        // Expected as 490 × 60 = 29,400.
        assertEquals(490 * 60, goal.sleepgoal);
    }

    @Test
    public void readersGiveZeroOrNullForAMissingKeyOrJsonNull() {
        Map<String, Object> map = new HashMap<>();
        // JSONObject.NULL stands for a JSON null and is not a Java null, so the readers must
        // handle it apart from a missing key; both give 0 for numbers and null for text, map and
        // list.
        map.put("n", JSONObject.NULL);
        map.put("i", 7);
        map.put("l", 1400000000123L);
        map.put("d", 2.5);
        map.put("s", "12");
        assertEquals(0, (int) ClingUtils.getInteger(map, "missing"));
        assertEquals(0, (int) ClingUtils.getInteger(map, "n"));
        assertEquals(0L, (long) ClingUtils.getLong(map, "n"));
        assertNull(ClingUtils.getString(map, "n"));
        assertNull(ClingUtils.getString(map, "missing"));
        assertNull(ClingUtils.getMap(map, "n"));
        assertNull(ClingUtils.getList(map, "n"));
        assertEquals(7, (int) ClingUtils.getInteger(map, "i"));
        assertEquals(1400000000123L, (long) ClingUtils.getLong(map, "l"));
        // Across types: 2.5 loses its fraction to give 2, the text "12" parses to 12, and the
        // integer 7 reads as the text "7".
        assertEquals(2, (int) ClingUtils.getInteger(map, "d"));
        assertEquals(12, (int) ClingUtils.getInteger(map, "s"));
        assertEquals("7", ClingUtils.getString(map, "i"));
        assertEquals(2.5f, ClingUtils.getFloat(map, "d"), 0.0001f);
    }

    @Test
    public void minuteDataMapRoundTripsOnTheTableColumns() {
        MinuteData minute = new MinuteData(1500000000L, 1, 2, 3, 60, 2, 4, 5.5, 34.5, 66, 1, 1, 7, 8, 9, 10, 11, 120, 80);
        // A MinuteData rebuilt from castMinuteDataToMap must give back an equal map.
        MinuteData back = new MinuteData(minute.castMinuteDataToMap());
        assertEquals(minute.castMinuteDataToMap(), back.castMinuteDataToMap());
        assertTrue(minute.castMinuteDataToMap().containsKey("activitydata"));
    }
}
