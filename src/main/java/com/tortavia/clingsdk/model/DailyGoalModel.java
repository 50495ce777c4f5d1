/*
 * Carries one day's goals for sleep, steps, calories and resting heart rate, keyed by the day's
 * begin time.
 */
package com.tortavia.clingsdk.model;

public class DailyGoalModel {

    public long time;
    public int sleepgoal;
    public int stepsgoal;
    public int caloriesgoal;
    public int restHrGoal;//安静心率

    public DailyGoalModel()
    {
        //empty constructor
    }
    /**
     * The arguments come in the order sleep, steps, calories; restHrGoal is not set here and stays
     * 0.
     */
    public DailyGoalModel(long dayBeginTime, int totalSleep, int totalStep, int totalCalories)
    {
        this.time = dayBeginTime;
        this.sleepgoal = totalSleep;
        this.caloriesgoal = totalCalories;
        this.stepsgoal = totalStep;
    }

    /**
     * restHrGoal is left out of the text.
     */
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("daybegintime:%d, ", this.time));
        builder.append(String.format("sleepgoal:%d, ", this.sleepgoal));
        builder.append(String.format("stepsgoal:%d, ", this.stepsgoal));
        builder.append(String.format("caloriesgoal:%d", this.caloriesgoal));
        return builder.toString();
    }
}
