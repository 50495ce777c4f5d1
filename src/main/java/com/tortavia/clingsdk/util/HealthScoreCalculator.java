/*
 * Turns a user's daily activity figures into scores from 0 to 100 and combines them into summary
 * scores. Each figure is scored against a goal that depends on activity level (AL), age and, for
 * some figures, gender. The UserProfileModel overloads read those three values from the profile
 * and pass them to the int-based overloads that do the work. The steps, sleep, calories and
 * resting-heart-rate calculations also write their goal into AppContext.getInstance().dailyGoal,
 * so calling them updates that shared object as a side effect. calculateFlagWeightedScore merges
 * five per-figure scores, giving each unflagged figure's weight to the flagged ones.
 */
package com.tortavia.clingsdk.util;

import com.tortavia.clingsdk.model.UserProfileModel;

public class HealthScoreCalculator {

	/**
	 * Log tag built from the class's simple name; only the constructor uses it.
	 */
	private final static String TAG = HealthScoreCalculator.class.getSimpleName();

	/**
	 * Every calculation is static, so an instance is needed only to run this DebugLog.enableTag
	 * call.
	 */
	public HealthScoreCalculator() {
		DebugLog.enableTag(TAG);
	}

	/**
	 * Each profile-based overload reads mHealthInfo.level, mGender and mnAge and delegates. A null
	 * profile or a null mHealthInfo throws NullPointerException at the field access.
	 */
	public static float calculateStepsScore(final UserProfileModel profile, float steps) {

		int AL = profile.mHealthInfo.level;
		int gender = profile.mGender;
		int age = profile.mnAge;

		return calculateStepsScore(AL, gender, age, steps);

	}

	public static float calculateSleepScore(final UserProfileModel profile, float sleepTime) {

		int AL = profile.mHealthInfo.level;
		int gender = profile.mGender;
		int age = profile.mnAge;

		return calculateSleepScore(AL, gender, age, sleepTime);

	}

	public static float calculateCaloriesScore(final UserProfileModel profile, float calories) {

		int AL = profile.mHealthInfo.level;
		int gender = profile.mGender;
		int age = profile.mnAge;

		return calculateCaloriesScore(AL, gender, age, calories);

	}

	/**
	 * Result is 20% of the resting heart rate score plus the composite minutes score, capped at
	 * 100.
	 */
	public static float calculateOverallScore(final UserProfileModel profile, float restingHR, float activeMinutes,
			float cardioMinutes, float strengthMinutes, float flexibilityMinutes) {

		int AL = profile.mHealthInfo.level;
		int gender = profile.mGender;
		int age = profile.mnAge;

		return calculateOverallScore(AL, gender, age, restingHR, activeMinutes, cardioMinutes, strengthMinutes,
				flexibilityMinutes);
	}

	public static float calculateRestHrScore(final UserProfileModel profile, float restingHR) {

		int AL = profile.mHealthInfo.level;
		int gender = profile.mGender;
		int age = profile.mnAge;

		return calculateRestHrScore(AL, gender, age, restingHR);
	}

	public static float calculateCompositeScore(final UserProfileModel profile, float activeMinutes, float cardioMinutes,
			float strengthMinutes, float flexibilityMinutes) {

		int AL = profile.mHealthInfo.level;
		int gender = profile.mGender;
		int age = profile.mnAge;

		return calculateCompositeScore(AL, gender, age, activeMinutes, cardioMinutes, strengthMinutes,
				flexibilityMinutes);
	}

	/**
	 * Reads only the activity level and the metric bitmask from the profile, because the weighting
	 * ignores age and gender.
	 */
	public static float calculateFlagWeightedScore(final UserProfileModel profile,
												   float restHRscore,
												   float activeMinutesScore,
												   float caloriesScore,
												   float sleepScore,
												   float stepsScore ) {

		int AL = profile.mHealthInfo.level;
	    // Bit layout tested by the helpers below: 0x01 steps, 0x02 sleep, 0x04 calories, 0x08
	    // resting HR, 0x10 active minutes.
	    long l_flags =    profile.mlHealthIndexBits;

		return calculateFlagWeightedScore(AL, l_flags,
				restHRscore,
		        activeMinutesScore,
		        caloriesScore,
		        sleepScore,
		        stepsScore);
	}

	/**
	 * Each helper masks one bit, so the result is non-negative and "> 0" means that bit is set.
	 */
	public static boolean isStepsFlagSet( long l_flags)
	{
		return (l_flags & 0x01) > 0;
	}
	public static boolean isSleepFlagSet( long l_flags)
	{
		return (l_flags & 0x02) > 0;
	}
	public static boolean isCaloriesFlagSet( long l_flags)
	{
		return (l_flags & 0x04) > 0;
	}
	public static boolean isRestHrFlagSet( long l_flags)
	{
		return (l_flags & 0x08) > 0;
	}
	public static boolean isActiveMinutesFlagSet( long l_flags)
	{
		return (l_flags & 0x10) > 0;
	}

	/**
	 * Blends the five sub-scores using per-level weights. Each weight belongs to a figure whose
	 * flag bit is set, plus an equal share of the weight of every figure whose bit is clear. With
	 * no bits set every weight is 0 and the result is 0.
	 */
	public static float calculateFlagWeightedScore(int AL,
	                                               long l_flags,
	                                               float restHRscore,
												   float activeMinutesScore,
											       float caloriesScore,
	                                               float sleepScore,
												   float stepsScore ) {
		// Index order for S, W and f_w is 0 steps, 1 calories, 2 sleep, 3 resting HR, 4 active
		// minutes. This differs from the bit order in l_flags.
		long N = 5;
		// 标记位
		float[] S = new float[5];
		// 指标权重
		float[] W = new float[5];
		// 变换权重
		float[] f_w = new float[5];

		// S[i] is 1 when figure i is flagged and 0 otherwise.
		S[0] = isStepsFlagSet(l_flags)? 1 : 0;
		S[1] = isCaloriesFlagSet(l_flags)? 1 : 0;
		S[2] = isSleepFlagSet(l_flags)? 1 : 0;
		S[3] = isRestHrFlagSet(l_flags)? 1 : 0;
		S[4] = isActiveMinutesFlagSet(l_flags)? 1 : 0;

		//权重设置
		if(AL == 1)
		{
			// Each weight table sums to 1. As a result, the redistributed weights of the flagged
			// figures also sum to 1 whenever at least one figure is flagged.
			W[0] = 0.2f;
			W[1] = 0.2f;
			W[2] = 0.2f;
			W[3] = 0.2f;
			W[4] = 0.2f;
		}
		else if(AL == 2)
		{
			W[0] = 0.25f;
			W[1] = 0.15f;
			W[2] = 0.2f;
			W[3] = 0.25f;
			W[4] = 0.15f;

		}
		else if(AL == 3)
		{
			W[0] = 0.2f;
			W[1] = 0.1f;
			W[2] = 0.3f;
			W[3] = 0.3f;
			W[4] = 0.1f;

		}
		else
		{
			// Any level other than 1, 2 or 3 lands here, including 0.
			W[0] = 0.2f;
			W[1] = 0.3f;
			W[2] = 0.15f;
			W[3] = 0.15f;
			W[4] = 0.2f;
		}

		// weightSum is the number of flagged figures, from 0 to 5.
		float weightSum = 0;
		for ( int i = 0; i < N; i++) weightSum += S[i];// 标记位之和

		// 已标记的指标分得未标记指标的权重，未标记的指标权重为 0
		for ( int i = 0; i < N; i++)
		{
			// Example with AL 1 (all weights 0.2) and only steps and sleep flagged (weightSum 2).
			// For steps, the three unflagged figures each add 0.2 / 2 = 0.1, so f_w[0] = 0.5.
			// Sleep also gets 0.5, and the other three weights stay 0.
			f_w[i] = 0;
			if ( S[i] > 0 )
			{
				f_w[i] =  W[i];     // f_w：是标记的就从原始权重开始
				for ( int j = 0; j < N; j++)
				{
					if ( j != i )
					{
						// When j is flagged, (1 - S[j]) is 0 and the term adds nothing. When j is
						// unflagged and i is flagged, the denominator is 1 + weightSum - 1 - 0 =
						// weightSum. That splits W[j] evenly across the flagged figures and keeps
						// the divisor at 1 or more.
						f_w[i] += W[j] * (1.0f - S[j]) / (1 + weightSum - S[i] - S[j]);
					}
				}
			}
		}
		float f_health_score;

		// 计算总健康分
		f_health_score = f_w[0]*stepsScore +f_w[1]*caloriesScore +f_w[2]*sleepScore +f_w[3]*restHRscore
				+f_w[4]*activeMinutesScore;
		// Float rounding in the weighted sum can land just under 100. Anything above 99.999 is
		// snapped to exactly 100.
		if(f_health_score>99.999f)
		{
			f_health_score = 100f;
		}

		return f_health_score;

	}

	/**
	 * Sleep goals depend only on level and age; gender is accepted but not read. The score grows
	 * linearly with sleepTime and is capped at 100.
	 */
	public static float calculateSleepScore(int AL, int gender, int age, float sleepTime) {

		float score = 0.0f;

		// floatR is about 100 / sleepgoal, so meeting the goal scores close to 100. For example,
		// 0.238 * 420 = 99.96.
		float floatR = 0.24f;
		// 睡眠目标
		float sleepgoal = 420.0f;

		// The age bands are under 18, 18 to 34, 35 to 50 and over 50. Higher levels get longer
		// goals within each band.
		if (AL == 0) {
			if (age < 18) {
				floatR = 0.2083f;
				sleepgoal = 480.0f;
			} else if (age < 35) {
				floatR = 0.238f;
				sleepgoal = 420.0f;
			} else if (age <= 50) {
				floatR = 0.25f;
				sleepgoal = 400.0f;
			} else {
				floatR = 0.2632f;
				sleepgoal = 380.0f;
			}
		} else if (AL == 1) {
			if (age < 18) {
				floatR = 0.2041f;
				sleepgoal = 490.0f;
			} else if (age < 35) {
				floatR = 0.2222f;
				sleepgoal = 450.0f;
			} else if (age <= 50) {
				floatR = 0.2326f;
				sleepgoal = 430.0f;
			} else {
				floatR = 0.25f;
				sleepgoal = 400.0f;
			}
		} else if (AL == 2) {
			if (age < 18) {
				floatR = 0.1961f;
				sleepgoal = 510.0f;
			} else if (age < 35) {
				floatR = 0.2151f;
				sleepgoal = 465.0f;
			} else if (age <= 50) {
				floatR = 0.2222f;
				sleepgoal = 450.0f;
			} else {
				floatR = 0.2326f;
				sleepgoal = 430.0f;
			}
		} else
		{
			if (age < 18) {
				floatR = 0.1905f;
				sleepgoal = 525.0f;
			} else if (age < 35) {
				floatR = 0.2f;
				sleepgoal = 500.0f;
			} else if (age <= 50) {
				floatR = 0.2083f;
				sleepgoal = 480.0f;
			} else {
				floatR = 0.2222f;
				sleepgoal = 450.0f;
			}
		}


		if(sleepgoal < 1) sleepgoal =1;

		// The cast applies to sleepgoal before the multiplication, so a 420 goal is stored as 420
		// * 60 = 25200.
		AppContext.getInstance().dailyGoal.sleepgoal =(int)sleepgoal * 60;


		// Example: level 0, age 40 gives floatR 0.25. Then 300 of sleepTime scores 75, and 450
		// scores 112.5, which is capped to 100.
		score = sleepTime * floatR;

		if (score > 100)
			score = 100;

		return score;
	}

	/**
	 * Picks a step goal from level, age (under 18, 18 to 50, over 50) and gender (0 versus
	 * anything else). It then scores steps on a curve that is steeper at higher levels, caps the
	 * result at 100 and publishes the goal to dailyGoal.
	 */
	public static float calculateStepsScore(int AL, int gender, int age, float steps) {
		float stepsgoal = 9000.0f;
		float score = 0.0f;

		// 按活动等级、年龄和性别确定步数目标，再分段计分
		if (AL == 0) {
			if (age < 18) {
				if (gender == 0) {
					stepsgoal = 9000.0f;
				} else {
					stepsgoal = 7000.0f;
				}
			} else if (age <= 50) {
				stepsgoal = 7500.0f;
			} else if (gender == 0) {
				stepsgoal = 6000.0f;
			} else {
				stepsgoal = 5000.0f;
			}
			// Level 0 is purely proportional. For example, 3750 steps against a 7500 goal gives
			// 50.
			score = steps * 100.0f / stepsgoal;
		} else if (AL == 1) {
			if (age < 18) {
				if (gender == 0) {
					stepsgoal = 13000.0f;
				} else {
					stepsgoal = 11000.0f;
				}
			} else if (age <= 50) {
				stepsgoal = 10000.0f;
			} else if (gender == 0) {
				stepsgoal = 9000.0f;
			} else {
				stepsgoal = 8000.0f;
			}
			// Level 1 has three bands. Below 1000 steps the score is at most about 4, from 1000 up
			// to 2500 it is a flat 10, and above that it rises linearly from 10 at 2500 steps to
			// 100 at the goal. Example with a 10000 goal: 6250 steps gives 10 + 3750 * 90 / 7500 =
			// 55.
			if (steps < 1000.0f) {
				score = steps * 10.0f / 2500.0f;
			} else if (steps < 2500.0f) {
				score = 10.0f;
			} else {
				score = 10.0f + (steps - 2500.0f) * 90.0f / (stepsgoal - 2500.0f);
			}
		} else if (AL == 2) {
			if (age < 18) {
				if (gender == 0) {
					stepsgoal = 17000.0f;
				} else {
					stepsgoal = 15000.0f;
				}
			} else if (age <= 50) {
				if (gender == 0) {
					stepsgoal = 14000.0f;
				} else {
					stepsgoal = 12000.0f;
				}
			} else if (gender == 0) {
				stepsgoal = 12000.0f;
			} else {
				stepsgoal = 10000.0f;
			}
			// Level 2 follows the level 1 shape with doubled thresholds. Below 2500 steps the
			// score is under 5, from 2500 up to 5000 it is a flat 10, and it reaches 100 at the
			// goal.
			if (steps < 2500.0f) {
				score = steps * 10.0f / 5000.0f;
			} else if (steps < 5000.0f) {
				score = 10.0f;
			} else {
				score = 10.0f + (steps - 5000.0f) * 90.0f / (stepsgoal - 5000.0f);
			}
		} else
		{
			if (age < 18) {
				if (gender == 0) {
					stepsgoal = 23000.0f;
				} else {
					stepsgoal = 21000.0f;
				}
			} else if (age <= 50) {
				if (gender == 0) {
					stepsgoal = 21000.0f;
				} else {
					stepsgoal = 20000.0f;
				}
			} else if (gender == 0) {
				stepsgoal = 18000.0f;
			} else {
				stepsgoal = 16000.0f;
			}
			// Level 3 has three bands. Below 5000 steps the score is steps / 1000. From 5000 up to
			// 10000 it is steps * 0.003, which runs from 15 to 30. Above that it rises from 30 at
			// 10000 to 100 at the goal; for example, 15000 steps against a 20000 goal gives 30 +
			// 5000 * 70 / 10000 = 65.
			if (steps < 5000.0f) {
				score = steps * 10.0f / 10000.0f;
			} else if (steps < 10000.0f) {
				score = (float) (steps * 0.003);
			} else {
				score = 30.0f + (steps - 10000.0f) * 70.0f / (stepsgoal - 10000.0f);
			}
		}

		if (stepsgoal < 1)
			stepsgoal = 1;

		if (score > 100)
			score = 100;

		// The goal is published after scoring, so readers of dailyGoal see the goal for the level,
		// age and gender of the latest call.
		AppContext.getInstance().dailyGoal.stepsgoal = (int)stepsgoal;

		return score;
	}

	/**
	 * Calories are scored proportionally against a goal chosen by level, age band (under 18, 18 to
	 * 34, 35 to 50, over 50) and gender. The goal is stored in dailyGoal before scoring.
	 */
	public static float calculateCaloriesScore(int AL, int gender, int age, float calories) {
		float caloriesgoal = 1000.0f;
		float score = 0.0f;
		float floatCalR = 0.0f;

		if (AL == 0) {
			if (age < 18) {
				if (gender == 0) {
					caloriesgoal = 1100.0f;
					floatCalR = 0.0625f;
				} else {
					caloriesgoal = 1100.0f;
					floatCalR = 0.0667f;
				}
			} else if (age < 35) {
				if (gender == 0) {
					caloriesgoal = 1000.0f;
					floatCalR = 0.0714f;
				} else {
					caloriesgoal = 900.0f;
					floatCalR = 0.0741f;
				}
			} else if (age <= 50) {
				if (gender == 0) {
					caloriesgoal = 900.0f;
					floatCalR = 0.0769f;
				} else {
					caloriesgoal = 800.0f;
					floatCalR = 0.0833f;
				}
			} else {
				if (gender == 0) {
					caloriesgoal = 800.0f;
					floatCalR = 0.083f;
				} else {
					caloriesgoal = 700.0f;
					floatCalR = 0.0952f;
				}
			}
		} else if (AL == 1) {
			if (age < 18) {
				if (gender == 0) {
					caloriesgoal = 1500.0f;
					floatCalR = 0.045f;
				} else {
					caloriesgoal = 1500.0f;
					floatCalR = 0.048f;
				}
			} else if (age < 35) {
				if (gender == 0) {
					caloriesgoal = 1400.0f;
					floatCalR = 0.05f;
				} else {
					caloriesgoal = 1400.0f;
					floatCalR = 0.051f;
				}
			} else if (age <= 50) {
				if (gender == 0) {
					caloriesgoal = 1300.0f;
					floatCalR = 0.053f;
				} else {
					caloriesgoal = 1300.0f;
					floatCalR = 0.056f;
				}
			} else {
				if (gender == 0) {
					caloriesgoal = 1300.0f;
					floatCalR = 0.056f;
				} else {
					caloriesgoal = 1100.0f;
					floatCalR = 0.067f;
				}
			}
		} else if (AL == 2) {
			if (age < 18) {
				if (gender == 0) {
					caloriesgoal = 2100.0f;
					floatCalR = 0.033f;
				} else {
					caloriesgoal = 2000.0f;
					floatCalR = 0.034f;
				}
			} else if (age < 35) {
				if (gender == 0) {
					caloriesgoal = 1800.0f;
					floatCalR = 0.04f;
				} else {
					caloriesgoal = 1700.0f;
					floatCalR = 0.041f;
				}
			} else if (age <= 50) {
				if (gender == 0) {
					caloriesgoal = 1700.0f;
					floatCalR = 0.042f;
				} else {
					caloriesgoal = 1600.0f;
					floatCalR = 0.043f;
				}
			} else {
				if (gender == 0) {
					caloriesgoal = 1500.0f;
					floatCalR = 0.048f;
				} else {
					caloriesgoal = 1400.0f;
					floatCalR = 0.05f;
				}
			}
		} else {
			if (age < 18) {
				if (gender == 0) {
					caloriesgoal = 2800.0f;
					floatCalR = 0.025f;
				} else {
					caloriesgoal = 2700.0f;
					floatCalR = 0.0256f;
				}
			} else if (age < 35) {
				if (gender == 0) {
					caloriesgoal = 2600.0f;
					floatCalR = 0.027f;
				} else {
					caloriesgoal = 2500.0f;
					floatCalR = 0.0282f;
				}
			} else if (age <= 50) {
				if (gender == 0) {
					caloriesgoal = 2400.0f;
					floatCalR = 0.0294f;
				} else {
					caloriesgoal = 2200.0f;
					floatCalR = 0.0313f;
				}
			} else {
				if (gender == 0) {
					caloriesgoal = 2200.0f;
					floatCalR = 0.0323f;
				} else {
					caloriesgoal = 2100.0f;
					floatCalR = 0.0333f;
				}
			}
		}

		AppContext.getInstance().dailyGoal.caloriesgoal = (int)caloriesgoal;

		// Example: a 1000 goal with 750 calories gives 75. The cap applies only above 100.
		score = 100.0f * calories / caloriesgoal;

		if (score > 100)
			score = 100;

		return score;
	}

	/**
	 * The composite part is at most 80 and the heart rate part at most 20, so the sum can reach
	 * 100 only when both are at their maximum.
	 */
	public static float calculateOverallScore(int AL, int gender, int age, float restingHR, float activeminutes,
			float cardiominutes, float strengthminutes, float flexibilityminutes) {
		float score = 0.0f;

		// 静息心率得分按 20% 计入
		float scoreHR = calculateRestHrScore(AL, gender, age, restingHR);

		// The 0.2 factor is applied in double arithmetic before the cast back to float.
		score = (float) (0.2 * scoreHR + calculateCompositeScore(AL, gender, age, activeminutes, cardiominutes,
				strengthminutes, flexibilityminutes));

		if (score > 100)
			score = 100;

		return score;
	}

	/**
	 * The heart rate threshold (front) falls as level rises. At or below front, and at 35 or
	 * above, the score is 100. Above front the score drops by S points per beat, and it is clamped
	 * to 0..100.
	 */
	public static float calculateRestHrScore(int AL, int gender, int age, float restingHR) {
		float front = 75.0F;
		float score = 0.0F;
		float S = 1.0F;
		if (AL == 0) {
			if (age < 18) {
				if (gender == 0) {
					front = 72.0F;
					S = 3.571F;
				} else {
					front = 77.0F;
					S = 4.35F;
				}
			} else if (age < 35) {
				if (gender == 0) {
					front = 73.0F;
					S = 3.702F;
				} else {
					front = 78.0F;
					S = 4.54F;
				}
			} else if (age <= 50) {
				if (gender == 0) {
					front = 75.0F;
					S = 4.001F;
				} else {
					front = 78.0F;
					S = 4.54F;
				}
			} else if (gender == 0) {
				front = 76.0F;
				S = 4.167F;
			} else {
				// Level 0, over 50, gender other than 0 changes only S, so front keeps its initial
				// value of 75.
				S = 4.35F;
			}
		} else if (AL == 1) {
			if (age < 18) {
				if (gender == 0) {
					front = 64.0F;
					S = 2.78F;
				} else {
					front = 68.0F;
					S = 3.125F;
				}
			} else if (age < 35) {
				if (gender == 0) {
					front = 65.0F;
					S = 2.86F;
				} else {
					front = 69.0F;
					S = 3.23F;
				}
			} else if (age <= 50) {
				if (gender == 0) {
					front = 66.0F;
					S = 2.94F;
				} else {
					front = 69.0F;
					S = 3.23F;
				}
			} else if (gender == 0) {
				front = 67.0F;
				S = 3.03F;
			} else {
				front = 69.0F;
				S = 3.23F;
			}
		} else {
			if (AL == 2) {
				if (age < 18) {
					if (gender == 0) {
						front = 60.0F;
						S = 2.5F;
					} else {
						front = 65.0F;
						S = 2.86F;
					}
				} else if (age < 35) {
					if (gender == 0) {
						front = 61.0F;
						S = 2.56F;
					} else {
						front = 65.0F;
						S = 2.86F;
					}
				} else if (age <= 50) {
					if (gender == 0) {
						front = 62.0F;
						S = 2.63F;
					} else {
						front = 64.0F;
						S = 2.78F;
					}
				} else if (gender == 0) {
					front = 63.0F;
					S = 2.7F;
				} else {
					front = 65.0F;
					S = 2.86F;
				}
			} else {
				if (age < 18) {
					if (gender == 0) {
						front = 54.0F;
						S = 2.17F;
					} else {
						front = 59.0F;
						S = 2.44F;
					}
				} else if (age < 35) {
					if (gender == 0) {
						front = 55.0F;
						S = 2.22F;
					} else {
						front = 60.0F;
						S = 2.51F;
					}
				} else if (age <= 50) {
					if (gender == 0) {
						front = 56.0F;
						S = 2.27F;
					} else {
						front = 59.0F;
						S = 2.44F;
					}
				} else if (gender == 0) {
					front = 57.0F;
					S = 2.33F;
				} else {
					front = 60.0F;
					S = 2.51F;
				}
			}
		}

		// The threshold is published as the resting heart rate goal before scoring.
		AppContext.getInstance().dailyGoal.restHrGoal = (int)front;

		// Readings under 35 score 0 instead of 100.
		if (restingHR < 35.0F) {
			score = 0.0F;
		} else if (restingHR <= front) {
			score = 100.0F;
		} else {
			// Example: front 73 and S 3.702 with a reading of 83 gives 100 - 37.02 = 62.98. The
			// score reaches 0 near 73 + 100 / 3.702, about 100 beats.
			score = 100.0F - (restingHR - front) * S;
		}

		if (score > 100) {
			score = 100.0F;
		} else if (score < 0) {
			score = 0.0F;
		}

		return score;
	}

	/**
	 * Scores the four kinds of minutes separately, then mixes them with weights for the level. In
	 * every branch the weights total 0.8, so the composite tops out at 80.
	 */
	public static float calculateCompositeScore(int AL, int gender, int age, float activeminutes, float cardiominutes,
			float strengthminutes, float flexibilityminutes) {
		float score = 0.0f;

		float scoreAM = calculateActiveMinutesScore(AL, gender, age, activeminutes);
		float scoreCM = calculateCardioScore(AL, gender, age, cardiominutes);
		float scoreSM = calculateStrengthScore(AL, gender, age, strengthminutes);
		float scoreFM = calculateFlexibilityScore(AL, gender, age, flexibilityminutes);

		// Lower levels weight general active minutes most. Level 3 and above shift the weight
		// toward strength and flexibility.
		if (AL == 0) {		//权重设置
			score = (float)(0.5 * scoreAM + 0.1 * scoreCM + 0.1 * scoreSM + 0.1 * scoreFM);
		} else if (AL == 1) {
			score = (float)(0.4 * scoreAM + 0.2 * scoreCM + 0.1 * scoreSM + 0.1 * scoreFM);
		} else if (AL == 2) {
			score = (float)(0.2 * scoreAM + 0.3 * scoreCM + 0.2 * scoreSM + 0.1 * scoreFM);
		} else {
			score = (float)(0.1 * scoreAM + 0.2 * scoreCM + 0.3 * scoreSM + 0.2 * scoreFM);
		}

		return score;
	}

	/**
	 * The goal depends only on level and whether age is under 18; gender is not read. The score is
	 * proportional and capped at 100, with no floor below 0.
	 */
	public static float calculateActiveMinutesScore(int AL, int gender, int age, float minutes) {

		float goal = 40.0f;
		float score = 0.0f;

		if (AL == 0) {
			if (age < 18) {
				goal = 40.0f;
			} else {
				goal = 30.0f;
			}
		} else if (AL == 1) {
			if (age < 18) {
				goal = 75.0f;
			} else {
				goal = 50.0f;
			}
		} else if (AL == 2) {
			if (age < 18) {
				goal = 100.0f;
			} else {
				goal = 80.0f;
			}
		} else {
			if (age < 18) {
				goal = 150.0f;
			} else {
				goal = 120.0f;
			}
		}

		// Example: level 1 adult with a goal of 50 and 25 minutes gives 50.
		score = 100.0f * minutes / goal;

		if (score > 100)
			score = 100;

		return score;
	}

	/**
	 * Same proportional scheme as active minutes, with smaller goals. For example, a level 0 adult
	 * reaches 100 at 15 minutes.
	 */
	public static float calculateCardioScore(int AL, int gender, int age, float minutes) {

		float score = 0.0f;

		// 有氧
		float goal = 40.0f;

		if (AL == 0) {
			if (age < 18) {
				goal = 20.0f;
			} else {
				goal = 15.0f;
			}
		} else if (AL == 1) {
			if (age < 18) {
				goal = 40.0f;
			} else {
				goal = 25.0f;
			}
		} else if (AL == 2) {
			if (age < 18) {
				goal = 55.0f;
			} else {
				goal = 40.0f;
			}
		} else {
			if (age < 18) {
				goal = 75.0f;
			} else {
				goal = 60.0f;
			}
		}

		score = 100.0f * minutes / goal;

		if (score > 100)
			score = 100;

		return score;
	}

	/**
	 * Strength minutes use their own goals, which at every level match the flexibility goals. The
	 * score is capped at 100.
	 */
	public static float calculateStrengthScore(int AL, int gender, int age, float minutes) {

		float score = 0.0f;

		// 力量
		float goal = 40.0f;

		if (AL == 0) {
			if (age < 18) {
				goal = 15.0f;
			} else {
				goal = 10.0f;
			}
		} else if (AL == 1) {
			if (age < 18) {
				goal = 20.0f;
			} else {
				goal = 15.0f;
			}
		} else if (AL == 2) {
			if (age < 18) {
				goal = 30.0f;
			} else {
				goal = 20.0f;
			}
		} else {
			if (age < 18) {
				goal = 40.0f;
			} else {
				goal = 30.0f;
			}
		}

		score = 100.0f * minutes / goal;



		if (score > 100)
			score = 100;

		return score;
	}

	/**
	 * Flexibility minutes follow the same scheme. For example, a level 2 adult with 10 minutes
	 * against a goal of 20 scores 50.
	 */
	public static float calculateFlexibilityScore(int AL, int gender, int age, float minutes) {

		float score = 0.0f;

		// 柔韧
		float goal = 40.0f;

		if (AL == 0) {
			if (age < 18) {
				goal = 15.0f;
			} else {
				goal = 10.0f;
			}
		} else if (AL == 1) {
			if (age < 18) {
				goal = 20.0f;
			} else {
				goal = 15.0f;
			}
		} else if (AL == 2) {
			if (age < 18) {
				goal = 30.0f;
			} else {
				goal = 20.0f;
			}
		} else {
			if (age < 18) {
				goal = 40.0f;
			} else {
				goal = 30.0f;
			}
		}

		score = 100.0f * minutes / goal;

		if (score > 100)
			score = 100;

		return score;
	}
}
