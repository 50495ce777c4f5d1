/*
 * Holds one pharmacist's id, name and certificate. MedHealthCareModel fills it from server maps,
 * where the certificate sits under "no", and from its own JSON, where it sits under
 * "certification".
 */
package com.tortavia.clingsdk.model;

import java.io.Serializable;

/**
 * 药剂师模型
 */
public class MedPharmacistModel implements Serializable
{
    private int pharmacistId;//药剂师id
    private String name;//名字
    private String certificate;//证书

    public int getPharmacistId()
    {
        return pharmacistId;
    }

    public void setPharmacistId(int pharmacistId)
    {
        this.pharmacistId = pharmacistId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getCertificate()
    {
        return certificate;
    }

    public void setCertificate(String certificate)
    {
        this.certificate = certificate;
    }

    @Override
    public String toString()
    {
        // Values are printed unquoted, so a null name shows as the text null.
        return "{" +
                "nPharmacistId=" + pharmacistId +
                ", strName=" + name +
                ", strCertificate=" + certificate +
                '}';
    }
}
