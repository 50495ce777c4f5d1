/*
 * Bean describing one pill: an id, a per-dose amount, total and remaining counts, an image url and
 * a name. Getters and setters carry no checks. equals and hashCode identify a pill by id, name,
 * times and totalNumber, so list lookups ignore the remaining count.
 */
package com.tortavia.clingsdk.model;

import java.util.Objects;

public class PillinfoStructureModel {
    private int                         pillID;
    /**
     * The counts are floats, so fractional amounts such as 0.5 are representable.
     */
    private float                       times;
    private float                       totalNumber;
    private float                       remainNumber;
    private String                      url;
    private String                      name;

    public int getPillID() {
        return pillID;
    }

    public void setPillID(int pillID) {
        this.pillID = pillID;
    }

    public float getTimes() {
        return times;
    }

    public void setTimes(float times) {
        this.times = times;
    }

    public float getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(float totalNumber) {
        this.totalNumber = totalNumber;
    }

    public float getRemainNumber() {
        return remainNumber;
    }

    public void setRemainNumber(float remainNumber) {
        this.remainNumber = remainNumber;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "PillinfoStructureModel{" +
                "pillID=" + pillID +
                ", times=" + times +
                ", totalNumber=" + totalNumber +
                ", remainNumber=" + remainNumber +
                ", url='" + url + '\'' +
                ", name='" + name + '\'' +
                '}';

    }

    /**
     * remainNumber and url are left out of the comparison, so a pill whose remaining count dropped
     * from 10 to 9 still equals its earlier record. This lets ArrayList.contains or remove find
     * it. The name comparison goes through Objects.equals, so two null names match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PillinfoStructureModel) {
            PillinfoStructureModel other = (PillinfoStructureModel) obj;

            return Objects.equals(this.getName(), other.getName()) &&
                    this.getTimes() == other.getTimes() &&
                    this.getTotalNumber() == other.getTotalNumber() &&
                    this.getPillID() == other.getPillID();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only the fields compared in equals, so equal objects share a hash code
        return Objects.hash(pillID,times,totalNumber,name);
    }
}
