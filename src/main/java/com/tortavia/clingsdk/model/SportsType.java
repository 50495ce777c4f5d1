/*
 * Holds the integer activity codes shared across the model classes and turns a code back into its
 * constant's name for log output. Codes 0 to 28 form one contiguous set, and each of them has a
 * name in sportTypeToString. sportsType_manual_action_max is one past the last of them. The
 * clingleap codes 1 to 10 are a second numbering that reuses those same values.
 */
package com.tortavia.clingsdk.model;

/**
 * Has only static members; the private constructor stops other classes from creating instances.
 */
public class SportsType {
    public static final int sportsType_sleep = 0;
    public static final int sportsType_action_walk = 1;
    public static final int sportsType_mood = 2;
    public static final int sportsType_remind = 3;
    public static final int sportsType_map = 4;
    public static final int sportsType_action_run = 5;
    public static final int sportsType_manual_action_walk = 6;
    public static final int sportsType_manual_action_run = 7;
    public static final int sportsType_manual_action_cycling = 8;
    public static final int sportsType_manual_action_elliptical = 9;
    public static final int sportsType_manual_action_stairs = 10;
    public static final int sportsType_manual_action_aerobic = 11;
    public static final int sportsType_manual_action_rowing = 12;
    public static final int sportsType_manual_action_piloxing = 13;
    public static final int sportsType_manual_action_misc = 14;
    public static final int sportsType_action_quiet = 15;
    public static final int sportsType_action_active = 16;
    public static final int sportsType_manual_action_road_cycling = 17;
    public static final int sportsType_action_unwear = 18;
    public static final int sportsType_leap_manual_action_walk = 19;
    public static final int sportsType_leap_manual_outdoor_run = 20;
    public static final int sportsType_leap_manual_action_cycling = 21;
    public static final int sportsType_leap_manual_action_elliptical = 22;
    public static final int sportsType_leap_manual_action_stairs = 23;
    public static final int sportsType_leap_manual_action_aerobic = 24;
    public static final int sportsType_leap_manual_action_rowing = 25;
    public static final int sportsType_leap_manual_action_piloxing = 26;
    public static final int sportsType_leap_manual_action_misc = 27;
    public static final int sportsType_leap_manual_outdoor_cycling = 28;
    /**
     * Not a sport itself: it is the count of codes 0 to 28 and sets the size of the lookup array,
     * so a code equal to it has no name.
     */
    public static final int sportsType_manual_action_max = 29;
    /**
     * These values overlap codes 1 to 10 above, so a number alone cannot tell which set it came
     * from; passing sportsType_clingleap_manual_action_run (2) to sportTypeToString yields
     * sportsType_mood.
     */
    public static final int sportsType_clingleap_manual_action_walk = 1;
    public static final int sportsType_clingleap_manual_action_run = 2;
    public static final int sportsType_clingleap_manual_action_cycling = 3;
    public static final int sportsType_clingleap_manual_action_elliptical = 4;
    public static final int sportsType_clingleap_manual_action_stairs = 5;
    public static final int sportsType_clingleap_manual_action_aerobic = 6;
    public static final int sportsType_clingleap_manual_action_rowing = 7;
    public static final int sportsType_clingleap_manual_action_piloxing = 8;
    public static final int sportsType_clingleap_manual_action_misc = 9;
    public static final int sportsType_clingleap_manual_outdoor_cycling = 10;
    private SportsType() {
    }

    /**
     * Returns the constant's name for a code by filling a fresh array on every call and indexing
     * it. Every slot from 0 to 28 is assigned, so in that range the result is never null. A code
     * of 29 or more returns null, and a negative code is not range-checked and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String sportTypeToString(int type) {
        String desc = null;
        // Must exceed every index assigned below. A new code 29 added without raising
        // sportsType_manual_action_max throws at its assignment.
        int N = sportsType_manual_action_max;
        // Slots are indexed by the constants' values, not by listing order, so the assignments
        // below may appear in any order as long as no two constants share a value.
        String TypeDescriptions[] = new String[N];
        TypeDescriptions[sportsType_sleep] = "sportsType_sleep";
        TypeDescriptions[sportsType_action_walk] = "sportsType_action_walk";
        TypeDescriptions[sportsType_mood] = "sportsType_mood";
        TypeDescriptions[sportsType_remind] = "sportsType_remind";
        TypeDescriptions[sportsType_map] = "sportsType_map";
        TypeDescriptions[sportsType_action_run] = "sportsType_action_run";
        TypeDescriptions[sportsType_manual_action_walk] = "sportsType_manual_action_walk";
        TypeDescriptions[sportsType_manual_action_run] = "sportsType_manual_action_run";
        TypeDescriptions[sportsType_manual_action_cycling] = "sportsType_manual_action_cycling";
        TypeDescriptions[sportsType_manual_action_elliptical] = "sportsType_manual_action_elliptical";
        TypeDescriptions[sportsType_manual_action_stairs] = "sportsType_manual_action_stairs";
        TypeDescriptions[sportsType_manual_action_aerobic] = "sportsType_manual_action_aerobic";
        TypeDescriptions[sportsType_manual_action_rowing] = "sportsType_manual_action_rowing";
        TypeDescriptions[sportsType_manual_action_piloxing] = "sportsType_manual_action_piloxing";
        TypeDescriptions[sportsType_manual_action_misc] = "sportsType_manual_action_misc";
        TypeDescriptions[sportsType_action_quiet] = "sportsType_action_quiet";
        TypeDescriptions[sportsType_action_active] = "sportsType_action_active";
        TypeDescriptions[sportsType_manual_action_road_cycling] = "sportsType_manual_action_road_cycling";
        TypeDescriptions[sportsType_action_unwear] = "sportsType_action_unwear";
        TypeDescriptions[sportsType_leap_manual_action_walk] = "sportsType_leap_manual_action_walk";
        TypeDescriptions[sportsType_leap_manual_outdoor_run] = "sportsType_leap_manual_outdoor_run";
        TypeDescriptions[sportsType_leap_manual_action_cycling] = "sportsType_leap_manual_action_cycling";
        TypeDescriptions[sportsType_leap_manual_action_elliptical] = "sportsType_leap_manual_action_elliptical";
        TypeDescriptions[sportsType_leap_manual_action_stairs] = "sportsType_leap_manual_action_stairs";
        TypeDescriptions[sportsType_leap_manual_action_aerobic] = "sportsType_leap_manual_action_aerobic";
        TypeDescriptions[sportsType_leap_manual_action_rowing] = "sportsType_leap_manual_action_rowing";
        TypeDescriptions[sportsType_leap_manual_action_piloxing] = "sportsType_leap_manual_action_piloxing";
        TypeDescriptions[sportsType_leap_manual_action_misc] = "sportsType_leap_manual_action_misc";
        TypeDescriptions[sportsType_leap_manual_outdoor_cycling] = "sportsType_leap_manual_outdoor_cycling";
        // Only the upper bound is tested: type 5 gives sportsType_action_run, while for type 40
        // desc stays null.
        if(type < TypeDescriptions.length) {
            desc = TypeDescriptions[type];
        }
        return desc;
    }
}
