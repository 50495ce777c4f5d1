/*
 * Records one pill-reminder event: its timestamp, the reminder id, whether it was completed, and
 * the list of pills involved. It is a bean with getters and setters plus a toString that also
 * prints each pill.
 */
package com.tortavia.clingsdk.model;

import java.util.ArrayList;

public class PillHistoryStructureModel {
    //Time-stamp
    private long                        pillTimeStamp;
    private int                         reminderID;
    //Is take the pill already.
    private boolean                     finished;
    /**
     * The setter stores the given list reference, and the getter returns that same list, so
     * changes made through either are shared.
     */
    private ArrayList<PillinfoStructureModel> arrPillsDetail;

    public long getPillTimeStamp() {
        return pillTimeStamp;
    }

    public void setPillTimeStamp(long pillTimeStamp) {
        this.pillTimeStamp = pillTimeStamp;
    }

    public int getReminderID() {
        return reminderID;
    }

    public void setReminderID(int reminderID) {
        this.reminderID = reminderID;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public ArrayList<PillinfoStructureModel> getArrPillsDetail() {

        return arrPillsDetail;
    }

    public void setArrPillsDetail(ArrayList<PillinfoStructureModel> arrPillsDetail) {
        this.arrPillsDetail = arrPillsDetail;
    }

    /**
     * Each pill's toString is joined with "," inside "{ " and " }". For example, two pills give "{
     * A,B }". A null or empty list leaves the text after "arrPillsDetail=" empty.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        if(arrPillsDetail != null && arrPillsDetail.size() > 0){
            sb.append("{ ");
            for (int i = 0; i < arrPillsDetail.size();i++ ) {
                sb.append(arrPillsDetail.get(i).toString());
                if( i != arrPillsDetail.size() - 1 ){
                    sb.append(",");
                }
            }
            sb.append(" }");
        }

        return "PillHistoryStructureModel{" +

                "pillTimeStamp=" + pillTimeStamp +
                ", reminderID=" + reminderID +
                ", isFinished=" + finished +
                ", arrPillsDetail=" + sb.toString() +
                '}';
    }

}
