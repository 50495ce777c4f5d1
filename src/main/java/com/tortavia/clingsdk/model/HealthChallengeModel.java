/*
 * Holds one user's health-challenge standing as plain public int fields: a total score, a current
 * level, and a score, percent and day count for each of four tiers. The tiers are beginner,
 * normal, active and hardcore. Nothing here parses or checks the values. Callers fill the fields
 * through the full constructor or by direct assignment, and toString flattens them all into one
 * line for logging.
 */
package com.tortavia.clingsdk.model;

public class HealthChallengeModel {
    public int mnUserid;
    public int mnHealthChallengeTotalScore;
    public int mnCurrentLevel;

    /**
     * The four tiers repeat the same triple of score, percent and days, so a new tier needs three
     * fields, three constructor parameters and three toString lines added together.
     */
    public int mnLevelBeginnerScore;
    public int mnLevelBeginnerPercent;
    public int mnLevelBeginnerDays;
    public int mnLevelNormalScore;
    public int mnLevelNormalPercent;
    public int mnLevelNormalDays;
    public int mnLevelActiveScore;
    public int mnLevelActivePercent;
    public int mnLevelActiveDays;
    public int mnLevelHardcoreScore;
    public int mnLevelHardcorePercent;
    public int mnLevelHardcoreDays;

    /**
     * Leaves every field at 0 so callers can assign the public fields one by one.
     */
    public HealthChallengeModel() {

    }

    /**
     * Parameters map one-to-one onto the fields in declaration order. Two adjacent ints swapped at
     * a call site will compile without warning and land in the wrong tier or slot.
     */
    public HealthChallengeModel(
            int nUserid,
            int nHealthChallengeTotalScore,
            int nCurrentLevel,
            int nLevelBeginnerScore,
            int nLevelBeginnerPercent,
            int nLevelBeginnerDays,
            int nLevelNormalScore,
            int nLevelNormalPercent,
            int nLevelNormalDays,
            int nLevelActiveScore,
            int nLevelActivePercent,
            int nLevelActiveDays,
            int nLevelHardcoreScore,
            int nLevelHardcorePercent,
            int nLevelHardcoreDays
    ) {
        mnUserid = nUserid;
        mnHealthChallengeTotalScore = nHealthChallengeTotalScore;
        mnCurrentLevel = nCurrentLevel;

        mnLevelBeginnerScore = nLevelBeginnerScore;
        mnLevelBeginnerPercent = nLevelBeginnerPercent;
        mnLevelBeginnerDays = nLevelBeginnerDays;

        mnLevelNormalScore = nLevelNormalScore;
        mnLevelNormalPercent = nLevelNormalPercent;
        mnLevelNormalDays = nLevelNormalDays;

        mnLevelActiveScore = nLevelActiveScore;
        mnLevelActivePercent = nLevelActivePercent;
        mnLevelActiveDays = nLevelActiveDays;

        mnLevelHardcoreScore = nLevelHardcoreScore;
        mnLevelHardcorePercent = nLevelHardcorePercent;
        mnLevelHardcoreDays = nLevelHardcoreDays;

    }

    /**
     * Every entry is written with a trailing ", ". For example, user 7 with hardcore days 3 yields
     * "Userid:7, TotalScore:..., HardcoreDays:3, ", so the string ends in a separator.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        result.append(String.format("Userid:%d, ", mnUserid));
        result.append(String.format("TotalScore:%d, ", mnHealthChallengeTotalScore));
        result.append(String.format("CurrentLevel:%d, ", mnCurrentLevel));

        result.append(String.format("BeginnerScore:%d, ", mnLevelBeginnerScore));
        result.append(String.format("BeginnerPercent:%d, ", mnLevelBeginnerPercent));
        result.append(String.format("BeginnerDays:%d, ", mnLevelBeginnerDays));

        result.append(String.format("NormalScore:%d, ", mnLevelNormalScore));
        result.append(String.format("NormalPercent:%d, ", mnLevelNormalPercent));
        result.append(String.format("NormalDays:%d, ", mnLevelNormalDays));

        result.append(String.format("ActiveScore:%d, ", mnLevelActiveScore));
        result.append(String.format("ActivePercent:%d, ", mnLevelActivePercent));
        result.append(String.format("ActiveDays:%d, ", mnLevelActiveDays));

        result.append(String.format("HardcoreScore:%d, ", mnLevelHardcoreScore));
        result.append(String.format("HardcorePercent:%d, ", mnLevelHardcorePercent));
        result.append(String.format("HardcoreDays:%d, ", mnLevelHardcoreDays));

        return result.toString();
    }

}
