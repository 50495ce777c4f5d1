/*
 * Describes one pill reminder: time of day, weekday, name, link and flags. equals and hashCode
 * both rest on reminderId. compareTo orders by time of day and then by name, so two reminders with
 * different ids can still compare as 0.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Pill reminder context
 */

public final class PERIPHERAL_PILL_REMINDER_CONTEXT implements Comparable<Object> {

    //获取到的reminder闹钟 时
    public int hour;

    //获取到的reminder 闹钟的 分钟
    public int minute;

    //获取到的reminder 闹钟的 星期
    public int weekday;

    //获取到的reminder 闹钟名称 长度
    public int name_length;

    //获取到的reminder 闹钟的 tag name
    public String name = "UNKNOWN";

    public int reminderId;

    //地址
    public String url;


    /**
     * Defaults to true, so a new reminder counts as repeating daily until a caller changes it.
     */
    public boolean bRepeatDaily = true;

    public boolean isEnable;


    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("hour:%d,", this.hour));
        sb.append(String.format("minute:%d,", this.minute));
        sb.append(String.format("weekday:%d,", this.weekday));
        sb.append(String.format("name:%s,", this.name));
        sb.append(String.format("bRepeatDaily:%b,", this.bRepeatDaily));
        sb.append(String.format("isEnable:%b", this.isEnable));

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // equals matches on reminderId alone, so the hash is taken from it alone too.
        return this.reminderId;
    }

    @Override
    public boolean equals(Object o) {
        PERIPHERAL_PILL_REMINDER_CONTEXT target = (PERIPHERAL_PILL_REMINDER_CONTEXT) o;
        boolean result = false;

        if (target != null) {
            result = (target.reminderId == this.reminderId);
        }

        return result;
    }

    /**
     * Each time is turned into minutes since midnight: 7:30 gives 450 and 8:05 gives 485, so the
     * first returns -1. Equal times fall back to name order. If either name is null the result is
     * 0, and a null argument yields 1.
     */
    @Override
    public int compareTo(Object o) {
        int ret = 1;

        if (o!=null) {
            PERIPHERAL_PILL_REMINDER_CONTEXT target = (PERIPHERAL_PILL_REMINDER_CONTEXT)o;

            if (this.hour * 60 + this.minute > target.hour * 60 + target.minute) {
                ret = 1;
            }
            else if (this.hour * 60 + this.minute < target.hour * 60 + target.minute) {
                ret = -1;
            }
            else {
                if (this.name!=null && target.name != null) {
                    ret = this.name.compareTo(target.name);
                }
                else {
                    ret = 0;
                }
            }
        }
        return ret;
    }
};
