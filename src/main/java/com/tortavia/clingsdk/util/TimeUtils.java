/*
 * Static helpers for time kept in whole seconds since the epoch: current time, local day
 * boundaries, time-zone offsets, and formatting and parsing in the device's default time zone.
 * Most helpers convert seconds to milliseconds for Date or Calendar and back, so sub-second parts
 * are dropped. getDayBeginTime underlies today's begin, the same-day check and the before-noon
 * check.
 */
package com.tortavia.clingsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间日期工具类。
 *
 */
public abstract class TimeUtils {
    private static String TAG = TimeUtils.class.getSimpleName();

    protected TimeUtils() {
    }

    /**
     * 返回当前时间毫秒数
     * @return 毫秒数
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return current seconds value
     */
    public static long nowSeconds() {
        // Integer division truncates: 1999 ms gives 1 s.
        return nowMillis() / 1000;
    }

    /**
     * @return 今天0点时间戳, seconds
     */
    public static long getTodayBeginTime() {
        return getDayBeginTime(nowSeconds());
    }

    /**
     * @return 手机系统时区的偏移量, in seconds
     */
    public static int getTimeZoneOffsetSeconds() {
        TimeZone timeZone = TimeZone.getDefault();
        // getRawOffset excludes daylight saving: a zone at UTC+8 gives 28800, one at UTC-5 gives
        // -18000.
        return timeZone.getRawOffset() / 1000;
    }


    /**
     * 手机当地时区的总偏移量
     * @return System daylight saving and timezone, in seconds
     */
    public static int getTotalOffsetSeconds() {
        return getTimeZoneOffsetSeconds() + getDaylightSavingSeconds();
    }

    public static int getOffsetRelativeToUtc8() {
        // Offset from UTC+8 (28800 s): a device at UTC+1 without daylight saving gives 3600 -
        // 28800 = -25200.
        return getTotalOffsetSeconds() - 28800;
    }

    /**
     * compare each time's day begin time
     *
     * @param time
     * @param otherTime
     * @return whether two time stamps' day begin time is equal
     */
    public static boolean isSameDay(long time, long otherTime) {
        return (TimeUtils.getDayBeginTime(time) == TimeUtils.getDayBeginTime(otherTime));
    }

    public static boolean isNowBeforeNoon() {
        return isBeforeNoon(TimeUtils.nowSeconds());
    }

    public static boolean isBeforeNoon(long nowTime) {
        long beginTime = TimeUtils.getDayBeginTime(nowTime);
        // Noon is taken as 12*3600 = 43200 seconds after the local midnight of the same day, so
        // 43199 s after midnight counts as before noon and 43200 s does not.
        return nowTime < (beginTime + 60 * 60 * 12);
    }

    public static int getDaylightSavingSeconds() {
        int dstOffset = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMillis());

        TimeZone timeZone = calendar.getTimeZone();

        // Checks the current moment, not a given time, so the result holds for now only; a
        // one-hour DST saving of 3600000 ms gives 3600.
        boolean bInDT = timeZone.inDaylightTime(new Date());
        if (bInDT) {
            dstOffset = timeZone.getDSTSavings() / 1000;
            DebugLog.debugInfo(TAG, "daylight saving %d", dstOffset);
        } else {
            DebugLog.debugInfo(TAG, "NOT daylight saving %d", dstOffset);
        }
        return dstOffset;
    }

    public static String formatDate(long seconds) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Date date = new Date(seconds * 1000);
        return formatWithPattern(date, simpleDateFormat);
    }

    public static String formatDateTime(long seconds) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        Date date = new Date(seconds * 1000);
        return formatWithPattern(date, simpleDateFormat);
    }

    public static String formatDateTimeWithSeconds(long seconds) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Date date = new Date(seconds * 1000);
        return formatWithPattern(date, simpleDateFormat);
    }

    public static String formatHourMinute(long seconds) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        Date date = new Date(seconds * 1000);
        return formatWithPattern(date, simpleDateFormat);
    }

    /**
     * Splits the absolute value and prefixes the sign: -3725 gives 1 h, 2 min, 5 s, i.e.
     * "-01:02:05"; 125 has no hour part and gives "02:05".
     */
    public static String formatDuration(long seconds) {
        String strDuration = null;
        long t = Math.abs(seconds);
        long hours = t / (60 * 60);
        long minutes = (t - hours * 60 * 60) / 60;
        long second = t % 60;

        String sign = seconds < 0 ? "-" : "";
        if (hours > 0) {
            strDuration = String.format(Locale.US, sign + "%02d:%02d:%02d", hours, minutes, second);
        } else {
            strDuration = String.format(Locale.US, sign + "%02d:%02d", minutes, second);
        }
        return strDuration;
    }

    public static String formatClockTime(long seconds) {
        String retTime = null;
        Calendar calendar = Calendar.getInstance();

        Date date = new Date(seconds * 1000L);

        calendar.setTime(date);

        // HOUR_OF_DAY is the 24-hour field, so the result runs from "00:00" to "23:59" in the
        // default zone.
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        retTime = String.format(Locale.US, "%02d:%02d", hours, minutes);

        return retTime;
    }

    /**
     * Clears hour, minute and second in the default zone; milliseconds are already zero because
     * the input is whole seconds times 1000, so the result is exact local midnight in seconds.
     */
    public static long getDayBeginTime(long time) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(time * 1000L);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long beginTime = calendar.getTime().getTime() / 1000;

        DebugLog.debugInfo(TAG, "getDayBeginTimeWithTime: time:%d, begin:%d", time, beginTime);
        return beginTime;
    }

    public static int getDayOfWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(time * 1000L);
        calendar.setTime(date);

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        return calendar.get(Calendar.DAY_OF_WEEK);
    }


    public static String formatWithPattern(Date date, SimpleDateFormat simpleDateFormat) {
        return simpleDateFormat.format(date);
    }

    public static String formatWithPatternAndZone(Date date, SimpleDateFormat simpleDateFormat, TimeZone timeZone) {
        // Sets the zone on the passed formatter itself, so later uses of that formatter keep this
        // zone.
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(date);
    }

    public static Date parseDate(String strDate, SimpleDateFormat simpleDateFormat) {
        Date date = null;
        try {
            // Returns null when the text cannot be parsed; SimpleDateFormat is lenient by default,
            // so an out-of-range field such as month 13 rolls over instead of failing.
            date = simpleDateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 根据出生日期给定年龄数值.
     * @param strBirthdayDate, 出生日期, 如: 1990-10-31
     * @return 年龄, 如: 25; 0 when the date can't be read
     */
    public static int getAgeInYears(String strBirthdayDate) {
        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowDate = calendar.get(Calendar.DATE);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date birthdayDate = parseDate(strBirthdayDate, simpleDateFormat);
        if (birthdayDate == null) {
            return 0;
        }

        calendar.setTime(birthdayDate);
        int birthdayYear = calendar.get(Calendar.YEAR);
        int birthdayMonth = calendar.get(Calendar.MONTH);
        int birthdayDay = calendar.get(Calendar.DATE);

        // One year is taken off while this year's birthday is still ahead: an earlier month, or
        // the same month with an earlier day. Months are 0-based on both sides, so they compare
        // directly; birth month 9 day 31 against now month 9 day 30 gives the year difference
        // minus one.
        if (nowMonth - birthdayMonth < 0 || ((nowMonth - birthdayMonth) == 0 && (nowDate - birthdayDay) < 0)) {
            return nowYear - birthdayYear - 1;
        }

        return nowYear - birthdayYear;
    }

    public static String formatMonthDay(long time, String strSeperator) {
        String strMonthDay = null;
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(time * 1000L);
        calendar.setTime(date);

        // Calendar.MONTH is 0-based, so 1 is added; neither part is zero-padded, giving "3/7" with
        // separator "/".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        if (strSeperator == null) {
            strSeperator = " ";
        }

        strMonthDay = String.format("%d%s%d", month, strSeperator, day);

        return strMonthDay;
    }

    public static int getDaysSince(long startTimeStamp) {
        int diffDays = 0;

        long diffSeconds = nowSeconds() - startTimeStamp;

        // Truncates toward zero: 90000 s gives 1 day, -3600 s gives 0, and -90000 s (a start a day
        // ahead) gives -1.
        diffDays = (int) (diffSeconds / 24 / 3600);

        return diffDays;
    }
}
