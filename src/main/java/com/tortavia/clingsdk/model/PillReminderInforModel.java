/*
 * Bean for one pill reminder, holding a reminder id, a local id, the hour and minute, a weekday
 * and the pill ids. It has getters, setters and a toString, and applies no range checks to hour,
 * minute or weekday.
 */
package com.tortavia.clingsdk.model;

public class PillReminderInforModel {
    private int                 reminderID;
    private int                 localID;
    private int                 hour;
    private int                 minute;
    private int                 weekday;
    /**
     * Pill ids are kept as one String, and nothing here splits or validates it.
     */
    private String              pillIDS;


    public int getReminderID() {
        return reminderID;
    }

    public void setReminderID(int reminderID) {
        this.reminderID = reminderID;
    }

    public int getLocalID() {
        return localID;
    }

    public void setLocalID(int localID) {
        this.localID = localID;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public String getPillIDS() {
        return pillIDS;
    }

    public void setPillIDS(String pillIDS) {
        this.pillIDS = pillIDS;
    }

    /**
     * pillIDS is wrapped in single quotes, so a null value prints as 'null' and an empty one as
     * ''.
     */
    @Override
    public String toString() {
        return "PillReminderInforModel{" +
                "reminderID=" + reminderID +
                ", localID=" + localID +
                ", hour=" + hour +
                ", minute=" + minute +
                ", weekday=" + weekday +
                ", pillIDS='" + pillIDS + '\'' +
                '}';
    }
}
