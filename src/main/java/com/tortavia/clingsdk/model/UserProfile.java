/*
 * Holds a member's account and body profile and converts it from and to the key/value maps
 * exchanged with the server. setProfileWithMap reads each field through ClingUtils by key.
 * toUploadMap sends back only the editable subset, and toString prints a short summary for logs.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.HashMap;
import java.util.Map;

public class UserProfile {
    public int mMemberId;
    public String mMemberName;
    public String mMemberEmail;
    public String mMemberNickName;
    public String mMemberSign;
    public String mMemberPhone;
    public String mstrBindPhone;
    public float mMemberHight;
    public float mMemberWeight;
    public String mAvatar;
    public int mGender;
    public float mStepLength;
    public int mnRunLength;
    public int mnRunIndoorLength;
    public int mnStepRateForRunLength;
    public int mnHrAlarmRate;
    public int mnHrAlarmValue;
    public int mnPaceAlarmZone;
    public String mDatelocal;
    public String mLocation;
    public String mProvince;
    public String mCity;
    public String mIndustry;
    public String mCareer;
    public String mBirthday;
    public int mnUnitType;

    /**
     * Sets the member id to 0; every other field keeps its Java default.
     */
    public UserProfile() {
        mMemberId = 0;
    }

    /**
     * Assigns each argument to its field as given; the bind phone, run lengths, alarm settings and
     * unit type are not parameters and stay at their defaults.
     */
    public UserProfile(int memberid, String memberName, String email,
                       String nickName, String sign, String phonenum, float hight,
                       float weight, String avatar, int gender, float step, String date,
                       String location, String province, String city,
                       String industry, String career, String birthday) {
        super();
        mMemberId = memberid;
        mMemberName = memberName;
        mMemberEmail = email;
        mMemberNickName = nickName;
        mMemberSign = sign;
        mMemberPhone = phonenum;
        mMemberHight = hight;
        mMemberWeight = weight;
        mAvatar = avatar;
        mGender = gender;
        mStepLength = step;
        mDatelocal = date;
        mLocation = location;
        mProvince = province;
        mCity = city;
        mIndustry = industry;
        mCareer = career;
        mBirthday = birthday;
    }

    public UserProfile(UserProfileModel profile) {
        super();
        setProfile(profile);
    }

    public void setProfile(UserProfileModel profile) {
    }

    public UserProfile(Map<String, Object> profileMap) {
        super();
        setProfileWithMap(profileMap);
    }
    /**
     * Overwrites every field it reads and always sets mMemberName to an empty string, since no
     * name key is read. mnRunIndoorLength, mnStepRateForRunLength, the heart-rate and pace alarm
     * fields and mnUnitType are not read and keep their previous values.
     */
    public void setProfileWithMap(Map<String, Object> profileMap) {
        mMemberId = ClingUtils.getInteger(profileMap, "userid");
        mMemberName = "";
        mMemberEmail = ClingUtils.getString(profileMap, "email");
        mMemberNickName = ClingUtils.getString(profileMap, "nickname");
        mMemberSign = ClingUtils.getString(profileMap, "signature");
        mMemberPhone = ClingUtils.getString(profileMap, "phone");
        mstrBindPhone = ClingUtils.getString(profileMap, "bindphone");
        mMemberHight = ClingUtils.getFloat(profileMap, "height");
        mMemberWeight = ClingUtils.getFloat(profileMap, "weight");
        mAvatar = ClingUtils.getString(profileMap, "avatar");
        mGender = ClingUtils.getInteger(profileMap, "gender");
        mStepLength = ClingUtils.getFloat(profileMap, "stridelength");
        mDatelocal = ClingUtils.getString(profileMap, "datelocal");
        mLocation = ClingUtils.getString(profileMap, "location");
        mProvince = ClingUtils.getString(profileMap, "province");
        mCity = ClingUtils.getString(profileMap, "city");
        mIndustry = ClingUtils.getString(profileMap, "industry");
        mCareer = ClingUtils.getString(profileMap, "career");
        mBirthday = ClingUtils.getString(profileMap, "birthdate");
        mnRunLength = ClingUtils.getInteger(profileMap, "runlength");
    }

    /**
     * Values are stored as their boxed field types, not as formatted strings, and unset string
     * fields are put as null. Email, phone, location, city, career, member id and datelocal are
     * left out. runindoorlen, hralarm and pcalarm come from fields that setProfileWithMap never
     * fills, so they are 0 unless a caller sets them.
     */
    public Map<String, Object> toUploadMap() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("nickname", mMemberNickName);
        data.put("signature", mMemberSign);
        data.put("height", mMemberHight);
        data.put("weight", mMemberWeight);
        data.put("avatar", mAvatar);
        data.put("gender", mGender);
        data.put("stridelength", mStepLength);
        data.put("province", mProvince);
        data.put("industry", mIndustry);
        data.put("birthdate", mBirthday);
        data.put("runlength", mnRunLength);
        data.put("runindoorlen", mnRunIndoorLength);
        data.put("hralarm", mnHrAlarmRate);
        data.put("pcalarm", mnPaceAlarmZone);
        return data;
    }

    @Override
    public String toString() {
        // Prints only a summary. String.format runs here without an explicit Locale, so the step
        // length follows the default locale; 0.7 may print as 0,7.
        StringBuilder strBdr = new StringBuilder();

        strBdr.append("{");
        strBdr.append("mMemberNickName: " + mMemberNickName);
        strBdr.append(", mMemberName: " + mMemberName);
        strBdr.append(String.format(",mnRunLength:%d,", mnRunLength));
        strBdr.append(String.format("mMemberHight:%.0f,", mMemberHight));
        strBdr.append(String.format("mMemberWeight:%.0f,", mMemberWeight));
        strBdr.append(String.format("mGender:%d,", mGender));
        strBdr.append(String.format("mStepLength:%.1f,", mStepLength));
        strBdr.append(String.format("mBirthday:%s,", mBirthday));
        strBdr.append("}");
        return strBdr.toString();
    }
}
