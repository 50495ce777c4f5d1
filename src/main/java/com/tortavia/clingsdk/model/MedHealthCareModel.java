/*
 * Holds one health-care contact's profile and the pharmacists attached to it, keeping the
 * pharmacist list both as objects and as a JSON string. The map constructor reads each field from
 * a server-style map through MapValueReader. When pharmacists are present, it builds
 * MedPharmacistModel objects and serializes them at once with createPharmacistlistJSONString, so
 * both forms start in step. transStringJsonToArr turns that JSON back into a list. The setters
 * each change one field and do not keep the list and the JSON string in step with each other.
 */
package com.tortavia.clingsdk.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tortavia.clingsdk.util.MapValueReader;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 医护人员模型
 */
public class MedHealthCareModel implements Serializable
{
    private int nHealthCareId;//医护人员id
    private int type = 0;//类型
    private String name;//姓名
    private String imgUrl;//图片url
    private String phoneNum;//电话号码
    private String email;//邮箱
    private String secondEmail;//第二邮箱
    private int emailSwitch;//邮件开关
    private String postNum;//邮编
    private String fax;//fax
    private String country;//国家
    private String state;//州省等
    private String city;//城市
    private String detailAddr;//详细地址
    private String birthDate;//生日
    private int owner;//是否拥有者,1：拥有者
    private String strPharmacistJson;//药剂师列表json字符串数据
    private ArrayList<MedPharmacistModel> pharmacistlist;//药剂师名单

    public MedHealthCareModel()
    {

    }

    /**
     * A null map returns before any assignment, so every field keeps its default, including type,
     * which then stays 0 rather than taking nType.
     */
    public MedHealthCareModel(Map<String, Object> pMapInfo, int nType)
    {
        if (null == pMapInfo) return;

        type = nType;
        // Map keys differ from field names in several places: "img" feeds imgUrl, "zipcode" feeds
        // postNum, "province" feeds state and "isowner" feeds owner.
        nHealthCareId = MapValueReader.getInt(pMapInfo, "id");
        imgUrl = MapValueReader.getString(pMapInfo, "img");
        name = MapValueReader.getString(pMapInfo, "name");
        phoneNum = MapValueReader.getString(pMapInfo, "phone");

        postNum = MapValueReader.getString(pMapInfo, "zipcode");
        fax = MapValueReader.getString(pMapInfo, "fax");
        email = MapValueReader.getString(pMapInfo, "email");

        secondEmail = MapValueReader.getString(pMapInfo, "secondemail");
        country = MapValueReader.getString(pMapInfo, "country");
        state = MapValueReader.getString(pMapInfo, "province");

        city = MapValueReader.getString(pMapInfo, "city");
        detailAddr = MapValueReader.getString(pMapInfo, "address");
        birthDate = MapValueReader.getString(pMapInfo, "birthdate");
        owner = MapValueReader.getInt(pMapInfo, "isowner");
        emailSwitch = MapValueReader.getInt(pMapInfo, "email_switch");

        // Pharmacists come under the key "pharinacis". When that list is missing or empty,
        // pharmacistlist and strPharmacistJson both stay null rather than becoming empty.
        ArrayList<Map> pharmacistsList = MapValueReader.getArrayList(pMapInfo, "pharinacis");
        if (pharmacistsList != null && pharmacistsList.size() > 0)
        {
            ArrayList<MedPharmacistModel> medPharmacistModels = new ArrayList<>();
            for (Map PharmacistInfo : pharmacistsList)
            {
                MedPharmacistModel pharmacistModel = new MedPharmacistModel();
                pharmacistModel.setPharmacistId(MapValueReader.getInt(PharmacistInfo, "id"));
                pharmacistModel.setName(MapValueReader.getString(PharmacistInfo, "name"));
                // The incoming map holds the certificate under "no", but the JSON written below
                // stores it as "certification", so the server map format and the stored JSON
                // format are not interchangeable.
                pharmacistModel.setCertificate(MapValueReader.getString(PharmacistInfo, "no"));
                medPharmacistModels.add(pharmacistModel);
            }
            this.pharmacistlist = medPharmacistModels;
            // Serializing right after building makes strPharmacistJson match pharmacistlist at
            // construction; nothing later refreshes one from the other.
            this.strPharmacistJson = createPharmacistlistJSONString(medPharmacistModels);
        }
    }

    public int getnHealthCareId()
    {
        return nHealthCareId;
    }

    public void setnHealthCareId(int nHealthCareId)
    {
        this.nHealthCareId = nHealthCareId;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getImgUrl()
    {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl)
    {
        this.imgUrl = imgUrl;
    }

    public String getPhoneNum()
    {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum)
    {
        this.phoneNum = phoneNum;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getSecondEmail()
    {
        return secondEmail;
    }

    public void setSecondEmail(String secondEmail)
    {
        this.secondEmail = secondEmail;
    }

    public int getEmailSwitch()
    {
        return emailSwitch;
    }

    public void setEmailSwitch(int emailSwitch)
    {
        this.emailSwitch = emailSwitch;
    }

    public String getPostNum()
    {
        return postNum;
    }

    public void setPostNum(String postNum)
    {
        this.postNum = postNum;
    }

    public String getFax()
    {
        return fax;
    }

    public void setFax(String fax)
    {
        this.fax = fax;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getDetailAddr()
    {
        return detailAddr;
    }

    public void setDetailAddr(String detailAddr)
    {
        this.detailAddr = detailAddr;
    }

    public ArrayList<MedPharmacistModel> getPharmacistlist()
    {
        return pharmacistlist;
    }

    /**
     * Replaces only the object list; call createPharmacistlistJSONString and setStrPharmacistJson
     * if the JSON copy must match it.
     */
    public void setPharmacistlist(ArrayList<MedPharmacistModel> pharmacistlist)
    {
        this.pharmacistlist = pharmacistlist;
    }

    public String getStrPharmacistJson()
    {
        return strPharmacistJson;
    }

    public void setStrPharmacistJson(String strPharmacistJson)
    {
        this.strPharmacistJson = strPharmacistJson;
    }

    /**
     * True only for exactly 1; 0, 2 or any other value reads as not owner.
     */
    public boolean isOwner()
    {
        return (owner == 1);
    }

    public int getOwner()
    {
        return owner;
    }

    public void setOwner(int owner)
    {
        this.owner = owner;
    }

    public String getBirthDate()
    {
        return birthDate;
    }

    public void setBirthDate(String birthDate)
    {
        this.birthDate = birthDate;
    }

    /**
     * Returns null, not an empty JSON object, for a null or empty list. Otherwise each pharmacist
     * becomes a map with id, name and certification, and the list is wrapped under "pharmacists".
     * One pharmacist with id 3, name A and certificate X gives
     * {"pharmacists":[{"id":3,"name":"A","certification":"X"}]}. Key order inside an entry is not
     * fixed because HashMap is used. Gson's default settings leave out a null name or certificate.
     */
    public static String createPharmacistlistJSONString(ArrayList<MedPharmacistModel> pharmacistlist)
    {
        String result = null;
        if (pharmacistlist == null || pharmacistlist.size() <= 0) return result;

        ArrayList<Map> medPharMapModels = new ArrayList<>();
        for (MedPharmacistModel medPharmacistModel : pharmacistlist)
        {
            Map<String, Object> pharMapModels = new HashMap<>();
            pharMapModels.put("id", medPharmacistModel.getPharmacistId());
            pharMapModels.put("name", medPharmacistModel.getName());
            pharMapModels.put("certification", medPharmacistModel.getCertificate());
            medPharMapModels.add(pharMapModels);
        }
        HashMap<String, Object> pharmaciststList = new HashMap<String, Object>();
        pharmaciststList.put("pharmacists", medPharMapModels);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        result = gson.toJson(pharmaciststList);
        return result;
    }

    /**
     * Reads JSON in the shape createPharmacistlistJSONString writes and returns a list even for
     * null or empty input, where Gson yields a null map. Malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<MedPharmacistModel> transStringJsonToArr(String strJson)
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        // With a raw HashMap type, Gson maps nested JSON objects to maps and numbers to Double, so
        // an id written as 3 comes back as 3.0 and reaches MapValueReader.getInt in that form.
        Type type = new HashMap<String, Object>().getClass();
        Map<String, Object> mapInfo = gson.fromJson(strJson, type);
        ArrayList<Map> listInfo = mapInfo == null ? null : MapValueReader.getArrayList(mapInfo, "pharmacists");

        ArrayList<MedPharmacistModel> pharmacistModels = new ArrayList<>();
        // Falling back to an empty list keeps the loop from dereferencing null when no pharmacist
        // array was read.
        for (Map pharMapInfo : listInfo != null ? listInfo : new ArrayList<Map>())
        {
            MedPharmacistModel medPharmacistModel = new MedPharmacistModel();
            medPharmacistModel.setName(MapValueReader.getString(pharMapInfo, "name"));
            medPharmacistModel.setCertificate(MapValueReader.getString(pharMapInfo, "certification"));
            medPharmacistModel.setPharmacistId(MapValueReader.getInt(pharMapInfo, "id"));
            pharmacistModels.add(medPharmacistModel);
        }
        return pharmacistModels;
    }

    @Override
    public String toString()
    {
        // Pharmacist entries are joined with no separator, each in MedPharmacistModel's {...}
        // form.
        String str = "";
        if (null != pharmacistlist && pharmacistlist.size() > 0)
        {
            for (MedPharmacistModel medPharmacistModel : pharmacistlist)
            {
                str += medPharmacistModel.toString();
            }
        }

        // Labels use prefixed names such as nType and strName rather than the field names, so they
        // will not match the getters when searching logs.
        return "MedHealthCareModel{" +
                "nHealthCareId=" + nHealthCareId +
                ", nType=" + type +
                ", strName='" + name + '\'' +
                ", strImgUrl='" + imgUrl + '\'' +
                ", strPhoneNum='" + phoneNum + '\'' +
                ", strEmail='" + email + '\'' +
                ", strSecondEmail='" + secondEmail + '\'' +
                ", nEmailSwitch=" + emailSwitch +
                ", strPostNum='" + postNum + '\'' +
                ", strCountry='" + country + '\'' +
                ", strState='" + state + '\'' +
                ", strCity='" + city + '\'' +
                ", strDetailAddr='" + detailAddr + '\'' +
                ", nOwner=" + owner +
                ", strBirthDate='" + birthDate + '\'' +
                ", Pharmacistlist='" + str +
                ", strPharmacistJson='" + strPharmacistJson +
                '}';
    }
}
