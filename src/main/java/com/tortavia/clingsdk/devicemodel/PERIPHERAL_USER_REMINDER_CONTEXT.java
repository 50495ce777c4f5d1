/*
 * Describes one reminder: its time of day, weekday, name, and repeat, on-the-hour and enable
 * flags. compareTo orders reminders by minutes past midnight and then by name. equals and hashCode
 * look only at hour, minute and name. compareToChanged checks more fields to tell whether a
 * reminder was edited. The String constructor fills fields from comma-separated key:value text.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_USER_REMINDER_CONTEXT implements Comparable<Object> {
    public int hour;
    public int minute;
    public int weekday;
    public String name;
    public boolean bRepeatDaily = true;
    public boolean isOclockAlarm;
    public boolean isEnable;

    public PERIPHERAL_USER_REMINDER_CONTEXT() {

    }

    /**
     * Returns 0 when another is null, or when hour, minute, name, isEnable, isOclockAlarm and
     * weekday all match; otherwise returns 1. bRepeatDaily is not compared, and a non-null
     * argument of another type throws ClassCastException.
     */
    public int compareToChanged(Object another) {
        int result = 0;
        if (another != null) {
            PERIPHERAL_USER_REMINDER_CONTEXT other = (PERIPHERAL_USER_REMINDER_CONTEXT) another;
            if ((other.hour == hour) && (other.minute == minute) && (other.name == null ? name == null : other.name.equals(name)) && (other.isEnable == isEnable) && (other.isOclockAlarm == isOclockAlarm) && (other.weekday == weekday)) {
                // equals
                result = 0;
            } else {
                result = 1;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("hour:%d,", hour));
        sb.append(String.format("minute:%d,", minute));
        sb.append(String.format("weekday:%d,", weekday));
        sb.append(String.format("name:%s,", name));
        sb.append(String.format("bRepeatDaily:%b,", bRepeatDaily));
        sb.append(String.format("isOclockAlarm:%b,", isOclockAlarm));
        sb.append(String.format("isEnable:%b", isEnable));
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Example: 7:30 gives 450 × name.hashCode(). Any reminder at 0:00, or without a name,
        // hashes to 0.
        return (hour * 60 + minute) * (name == null ? 0 : name.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // A non-null argument of another type throws ClassCastException here. A true result needs
        // both names to be non-null, so a reminder without a name equals no other.
        PERIPHERAL_USER_REMINDER_CONTEXT other = (PERIPHERAL_USER_REMINDER_CONTEXT) o;
        if ((name != null) && (other != null) && (other.name != null)) {
            result = (other.hour == hour) && (other.minute == minute) && (other.name.equals(name));
        }
        return result;
    }

    @Override
    public int compareTo(Object another) {
        // A null argument returns 1. Otherwise, for example, 7:30 (450) against 8:00 (480) gives
        // -1. At equal times the names decide through String.compareTo, and a missing name on
        // either side gives 0.
        int result = 1;
        if (another != null) {
            PERIPHERAL_USER_REMINDER_CONTEXT other = (PERIPHERAL_USER_REMINDER_CONTEXT) another;
            if ((hour * 60 + minute) > (other.hour * 60 + other.minute)) {
                // larger
                result = 1;
            } else if ((hour * 60 + minute) < (other.hour * 60 + other.minute)) {
                // smaller
                result = -1;
            } else {
                if ((name != null) && (other.name != null)) {
                    result = name.compareTo(other.name);
                } else {
                    result = 0;
                }
            }
        }

        return result;
    }

    /**
     * str must not be null, since setContentWithString calls split on it.
     */
    public PERIPHERAL_USER_REMINDER_CONTEXT(String str) {
        setContentWithString(str);
    }

    /**
     * Position, not key, picks the field: parts 0 to 4 set hour, minute, name, bRepeatDaily and
     * isOclockAlarm, and later parts are ignored. For example, "h:7,m:30,n:Run,r:true,o:false"
     * sets 7, 30, Run, true and false. weekday is reset to 0 first, and isEnable is never set.
     */
    public void setContentWithString(String str) {
        weekday = 0x0;
        String[] contextArray = str.split(",");
        // With fewer than five parts the method returns having reset only weekday.
        if (contextArray.length < 5) {
            return;
        }
        for (int index = 0; index < contextArray.length; ++index) {
            String[] keyValueArray = contextArray[index].split(":");
            // A part without a colon stops parsing and keeps the fields set so far. Only the text
            // between the first and second colon is used.
            if (keyValueArray.length < 2) {
                return;
            }
            switch (index) {
                case 0:
                    // Integer.valueOf throws NumberFormatException on non-numeric text, and
                    // Boolean.valueOf gives true only for "true" in any letter case.
                    hour = Integer.valueOf(keyValueArray[1]);
                    break;
                case 1:
                    minute = Integer.valueOf(keyValueArray[1]);
                    break;
                case 2:
                    name = keyValueArray[1];
                    break;
                case 3:
                    bRepeatDaily = Boolean.valueOf(keyValueArray[1]);
                    break;
                case 4:
                    isOclockAlarm = Boolean.valueOf(keyValueArray[1]);
                    break;
            }
        }
    }
}
