package com.tortavia.clingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.HealthIndexListModel;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.TimeActivityModel;
import com.tortavia.clingsdk.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Minute data, sport bubbles, day totals and the health index, from the server stand-in. */
public class HealthDataJobsTest extends SdkTestBase {
    private static final String USER = "ann@example.com";
    private long hourAgo;

    @Before
    public void signedIn() {
        startSdk();
        assertTrue(signUp(USER, "password1").succeeded);
        // One hour ago, rounded down to a whole minute so it matches minute timestamps; for
        // example, now = 1000000 gives 996400.
        hourAgo = (TimeUtils.nowSeconds() - 3600) / 60 * 60;
    }

    /**
     * Builds a map from alternating keys and values; an odd count indexes past the end, and a
     * non-String key fails the cast.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void minuteDataIsDownloadedStoredAndDeleted() {
        server.addMinute(USER, map("minuteTimeStamp", hourAgo, "wSteps", 50, "rSteps", 7, "heartRate", 72));
        // The second minute leaves out rSteps, and both minutes must still download.
        server.addMinute(USER, map("minuteTimeStamp", hourAgo + 60, "wSteps", 20, "heartRate", 75));
        Result result = new Result();
        ClingSdk.requestMinuteData(hourAgo - 600, hourAgo + 600, result);
        result.await();
        assertTrue(result.succeeded);
        List<MinuteData> downloaded = (List<MinuteData>) result.data;
        assertEquals(2, downloaded.size());

        // The local store must return the first minute with all three planted values.
        MinuteData stored = find(ClingSdk.getMinuteData(hourAgo - 600, hourAgo + 600), hourAgo);
        assertNotNull(stored);
        assertEquals(50, stored.wSteps);
        assertEquals(7, stored.rSteps);
        assertEquals(72, stored.heartRate);

        // After the range is deleted, the minute may be absent or hold zero steps; the test
        // accepts either.
        ClingSdk.deleteMindataByTimeStamp(hourAgo - 600, hourAgo + 600);
        MinuteData gone = find(ClingSdk.getMinuteData(hourAgo - 600, hourAgo + 600), hourAgo);
        assertTrue(gone == null || gone.wSteps == 0);
    }

    @Test
    public void sportBubblesAreDownloadedAndReadBack() {
        server.addBubble(USER, map("starttime", hourAgo, "endtime", hourAgo + 900, "acttype", 5, "totalsteps", 1500));
        Result result = new Result();
        ClingSdk.requestSportBubble(hourAgo - 3600, hourAgo + 3600, result);
        result.await();
        assertTrue(result.message, result.succeeded);
        // The read window of an hour either side of hourAgo covers the whole 15-minute bubble.
        TreeSet<TimeActivityModel> bubbles = ClingSdk.getSportBubble(hourAgo - 3600, hourAgo + 3600);
        assertEquals(1, bubbles.size());
        assertEquals(hourAgo, bubbles.first().mlStartTime);
        assertEquals(hourAgo + 900, bubbles.first().mlEndTime);
    }

    @Test
    public void dayTotalsAreDownloadedAndReadBack() {
        // Yesterday's start is 86400 seconds before today's; the request covers that one day up to
        // its last second, 86399 later.
        long yesterday = TimeUtils.getTodayBeginTime() - 86400;
        server.addDayTotal(USER, map("beginTime", yesterday, "stepTotal", 8123, "distanceTotal", 6000, "caloriesTotal", 2100));
        Result result = new Result();
        ClingSdk.requestDayTotalData(yesterday, yesterday + 86399, result);
        result.await();
        assertTrue(result.message, result.succeeded);
        TreeSet<DayTotalDataModel> totals = ClingSdk.getDayTotalList(yesterday - 86400, yesterday + 86400);
        assertEquals(1, totals.size());
        assertEquals(8123, totals.first().mStepTotal);
        assertEquals(6000, totals.first().mDistanceTotal);
    }

    @Test
    public void healthIndexListDetailAndLevelComeFromTheServer() {
        long yesterday = TimeUtils.getTodayBeginTime() - 86400;
        // Three items are planted: the day before yesterday, yesterday, and yesterday + 2 days,
        // which is tomorrow.
        server.addHealthIndexListItem(USER, map("time", yesterday - 86400, "level", 2, "index", 70));
        server.addHealthIndexListItem(USER, map("time", yesterday, "level", 2, "index", 81));
        server.addHealthIndexListItem(USER, map("time", yesterday + 2 * 86400, "level", 2, "index", 99));
        Map<String, Object> detail = map("Time", yesterday, "Level", 2, "Index", 77, "Sleep", 60, "Step", 90,
                "HRD", map("RHR", 61), "TD2", map("AVGT", 33), "SLD", map("SLT", 25200), "SPD", map("SP", 9000),
                "CD", map("CM", 1600));
        server.addHealthIndexDetail(USER, yesterday, map("userid", 1, "detail", detail));
        server.addHealthIndexDetail(USER, yesterday - 86400, map("userid", 1, "detail", map("Time", yesterday - 86400, "Index", 60)));

        Result list = new Result();
        ClingSdk.requestHealthIndexList(TimeUtils.nowSeconds(), 1, list);
        list.await();
        assertTrue(list.message, list.succeeded);
        // Only yesterday's item, index 81, ends up stored, although the read window spans all
        // three planted days.
        ArrayList<HealthIndexListModel> items = ClingSdk.getHealthIndexList(yesterday - 86400, yesterday + 3 * 86400);
        assertEquals(1, items.size());
        assertEquals(81, items.get(0).mnHealthIndex);

        Result one = new Result();
        // An hour into yesterday selects yesterday's detail, index 77 and step score 90, not the
        // detail planted a day earlier.
        ClingSdk.requestHealthIndexData(yesterday + 3600, one);
        one.await();
        assertTrue(one.message, one.succeeded);
        HealthIndexModel model = ClingSdk.getHealthIndexModel(yesterday + 3600, true);
        assertEquals(77, model.mnHealthIndex);
        assertEquals(90, model.mnIndexStep);

        Result level = new Result();
        // The new level must be stored on the server under profile.health.clevel; getHealthLevel
        // is read only after the profile is requested again.
        ClingSdk.requestChangeHealthLevel(3, level);
        level.await();
        assertTrue(level.message, level.succeeded);
        Map<String, Object> profile = (Map<String, Object>) server.user(USER).get("profile");
        assertEquals(3, ((Number) ((Map<String, Object>) profile.get("health")).get("clevel")).intValue());
        Result reload = new Result();
        ClingSdk.requestUserProfile(reload);
        reload.await();
        assertEquals(3, ClingSdk.getHealthLevel());
    }
}
