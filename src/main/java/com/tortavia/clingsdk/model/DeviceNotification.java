/*
 * Holds per-category notification switches for a device as ints read from a map, and can be
 * cloned. Only incomingcall, missedcall and social are public; the rest are private with no
 * accessor in this class, so they can be set only from a map and are carried along by clone.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.Map;

public class DeviceNotification implements Cloneable {
    public int incomingcall;
    public int missedcall;
    public int social;
    private int news;
    private int voicemail;
    private int schedule;
    private int devicePushEmail;
    private int devicePushLocation;
    private int fitnessHealth;
    private int entertainment;
    private int businessFinance;

    public DeviceNotification(){
        //empty constructor
    }
    public DeviceNotification(Map<String, Object> mapData){
        setContentWithMap(mapData);
    }

    public void setContentWithMap(Map<String, Object> mapData){
        // A null map leaves the current values unchanged.
        if(mapData ==null)
            return;
        this.incomingcall = ClingUtils.getInteger(mapData, "incomingcall");
        this.missedcall = ClingUtils.getInteger(mapData, "missedcall");
        this.voicemail = ClingUtils.getInteger(mapData, "voicemail");
        this.social = ClingUtils.getInteger(mapData, "social");
        this.schedule = ClingUtils.getInteger(mapData, "schedule");
        this.devicePushEmail = ClingUtils.getInteger(mapData, "devicepushemail");
        this.news = ClingUtils.getInteger(mapData, "news");
        this.fitnessHealth = ClingUtils.getInteger(mapData, "fitnesshealth");
        this.businessFinance = ClingUtils.getInteger(mapData, "businessfinace");
        this.devicePushLocation = ClingUtils.getInteger(mapData, "devicepushlocation");
        this.entertainment = ClingUtils.getInteger(mapData, "entertainment");
    }

    /**
     * Copies all eleven int fields, the private ones included, so the clone is fully independent.
     */
    public DeviceNotification clone()throws CloneNotSupportedException{
        return (DeviceNotification) super.clone();
    }
}
