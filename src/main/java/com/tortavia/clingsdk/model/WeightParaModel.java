/*
 * Holds one body-composition reading as numeric fields, many of them paired with an int type code,
 * plus a flag saying whether the reading has been uploaded. setContentWithMap copies values out of
 * a map through MapValueReader, and the map constructor just calls it, so a new model and a
 * refilled one follow the same key mapping. The upload flag comes from the caller and is never
 * read from the map. Accessors for compound and type fields use underscore names matching the map
 * keys, such as getBmi_type for "bmi_type", while the fields themselves are camelCase.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.MapValueReader;

import java.util.Map;

/**
 * 体重参数model
 */
public class WeightParaModel
{
    /**
     * Defaults to 0 and is changed only by the constructor argument, setContentWithMap's parameter
     * or the setter, never by a map entry; a null map leaves it unchanged.
     */
    private int hasUploaded = 0;
    /**
     * Filled from the map key "time", not "timestamp".
     */
    private long timestamp;
    private double heightcm;
    private int age;
    private int ismanual;
    /**
     * Stored as an int although read from the map as a double; setContentWithMap truncates the
     * value.
     */
    private int impedance;
    private String version;
    private double weightkg;
    private double bmi;
    private int bmiType;
    private double bodyfat;
    private int bodyfatType;
    private double visceralfat;
    private int visceralfatType;
    private double skinfat;
    private int skinfatType;
    /**
     * Held as a double, but setContentWithMap fills it through getInt, so a value read from a map
     * is always a whole number.
     */
    private double calorie;
    private int calorieType;
    private double water;
    private int waterType;
    private double skeletalMuscle;
    private int skeletalMuscleType;
    private double bone;
    private int boneType;
    private double protein;
    private int proteinType;
    /**
     * bodyAge, nofatWeight and health have no type code field beside them, and bodyType has no
     * matching value field.
     */
    private double bodyAge;
    private double muscle;
    private int muscleType;
    private double nofatWeight;
    private int bodyType;
    private double heart;
    private int heartType;
    private double health;

    /**
     * 空构造函数
     */
    public WeightParaModel()
    {
    }

    /**
     * 构造函数
     */
    public WeightParaModel(Map<String, Object> map, int hasUploaded)
    {
        // Delegates so both construction paths share one key mapping; with a null map every field,
        // hasUploaded included, stays at its default.
        setContentWithMap(map, hasUploaded);
    }

    /**
     * A null map returns before any assignment, so a model being refilled keeps all its previous
     * values, hasUploaded included. Otherwise every field is assigned, whether or not the map
     * contains its key, so a refill replaces all fields rather than merging with the old ones.
     */
    public void setContentWithMap(Map<String, Object> map, int hasUploaded)
    {
        if (null == map)
        {
            return;
        }
        // Keys do not always match field names: "time", "weight" and "height" feed timestamp,
        // weightkg and heightcm.
        this.timestamp = MapValueReader.getLong(map, "time");
        this.weightkg = MapValueReader.getDouble(map, "weight");
        this.age = MapValueReader.getInt(map, "age");
        this.heightcm = MapValueReader.getDouble(map, "height");
        this.hasUploaded = hasUploaded;
        this.ismanual = MapValueReader.getInt(map, "ismanual");
        // version is the only text field; every other value read here is numeric.
        this.version = MapValueReader.getString(map, "version");
        // The (int) cast drops the fraction toward zero, so an impedance of 512.9 is stored as
        // 512.
        this.impedance = (int) MapValueReader.getDouble(map, "impedance");
        this.bmi = MapValueReader.getDouble(map, "bmi");
        this.bmiType = MapValueReader.getInt(map, "bmi_type");
        this.bodyfat = MapValueReader.getDouble(map, "bodyfat");
        this.bodyfatType = MapValueReader.getInt(map, "bodyfat_type");
        this.bodyAge = MapValueReader.getDouble(map, "body_age");
        this.bodyType = MapValueReader.getInt(map, "body_type");
        this.bone = MapValueReader.getDouble(map, "bone");
        this.boneType = MapValueReader.getInt(map, "bone_type");
        // Read with getInt rather than getDouble, unlike the neighbouring measurements; the int is
        // then widened into the double field.
        this.calorie = MapValueReader.getInt(map, "calorie");
        this.calorieType = MapValueReader.getInt(map, "calorie_type");
        this.heart = MapValueReader.getDouble(map, "heart");
        this.heartType = MapValueReader.getInt(map, "heart_type");
        this.health = MapValueReader.getDouble(map, "health");
        this.muscle = MapValueReader.getDouble(map, "muscle");
        this.muscleType = MapValueReader.getInt(map, "muscle_type");
        this.skinfat = MapValueReader.getDouble(map, "skinfat");
        this.skinfatType = MapValueReader.getInt(map, "skinfat_type");
        this.nofatWeight = MapValueReader.getDouble(map, "nofat_weight");
        this.protein = MapValueReader.getDouble(map, "protein");
        this.proteinType = MapValueReader.getInt(map, "protein_type");
        this.skeletalMuscle = MapValueReader.getDouble(map, "skeletal_muscle");
        this.skeletalMuscleType = MapValueReader.getInt(map, "skeletal_muscle_type");
        this.visceralfat = MapValueReader.getDouble(map, "visceralfat");
        this.visceralfatType = MapValueReader.getInt(map, "visceralfat_type");
        this.water = MapValueReader.getDouble(map, "water");
        this.waterType = MapValueReader.getInt(map, "water_type");
    }

    public int getHasUploaded()
    {
        return hasUploaded;
    }

    /**
     * Changes only the flag and leaves the measurements alone, whereas setContentWithMap sets the
     * flag together with every measurement.
     */
    public void setHasUploaded(int hasUploaded)
    {
        this.hasUploaded = hasUploaded;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getHeightcm() {
        return heightcm;
    }

    public void setHeightcm(double heightcm) {
        this.heightcm = heightcm;
    }

    public int getAge()
    {
        return age;
    }

    public void setAge(int age)
    {
        this.age = age;
    }

    public int getIsmanual() {
        return ismanual;
    }

    public void setIsmanual(int ismanual) {
        this.ismanual = ismanual;
    }

    public int getImpedance() {
        return impedance;
    }

    /**
     * Takes any int directly, without the truncation setContentWithMap applies to map input.
     */
    public void setImpedance(int impedance) {
        this.impedance = impedance;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public double getWeightkg() {
        return weightkg;
    }

    public void setWeightkg(double weightkg) {
        this.weightkg = weightkg;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    /**
     * The underscore name mirrors the map key "bmi_type"; the other type fields and body_age,
     * nofat_weight and skeletal_muscle follow the same pattern.
     */
    public int getBmi_type() {
        return bmiType;
    }

    public void setBmi_type(int bmi_type) {
        this.bmiType = bmi_type;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public int getBodyfat_type() {
        return bodyfatType;
    }

    public void setBodyfat_type(int bodyfat_type) {
        this.bodyfatType = bodyfat_type;
    }

    public double getVisceralfat() {
        return visceralfat;
    }

    public void setVisceralfat(double visceralfat) {
        this.visceralfat = visceralfat;
    }

    public int getVisceralfat_type() {
        return visceralfatType;
    }

    public void setVisceralfat_type(int visceralfat_type) {
        this.visceralfatType = visceralfat_type;
    }

    public double getSkinfat() {
        return skinfat;
    }

    public void setSkinfat(double skinfat) {
        this.skinfat = skinfat;
    }

    public int getSkinfat_type() {
        return skinfatType;
    }

    public void setSkinfat_type(int skinfat_type) {
        this.skinfatType = skinfat_type;
    }

    public double getCalorie() {
        return calorie;
    }

    /**
     * Unlike setContentWithMap, this setter keeps a fractional value such as 1650.5 as given.
     */
    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    public int getCalorie_type() {
        return calorieType;
    }

    public void setCalorie_type(int calorie_type) {
        this.calorieType = calorie_type;
    }

    public double getWater() {
        return water;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public int getWater_type() {
        return waterType;
    }

    public void setWater_type(int water_type) {
        this.waterType = water_type;
    }

    public double getSkeletal_muscle() {
        return skeletalMuscle;
    }

    public void setSkeletal_muscle(double skeletal_muscle) {
        this.skeletalMuscle = skeletal_muscle;
    }

    public int getSkeletal_muscle_type() {
        return skeletalMuscleType;
    }

    public void setSkeletal_muscle_type(int skeletal_muscle_type) {
        this.skeletalMuscleType = skeletal_muscle_type;
    }

    public double getBone() {
        return bone;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public int getBone_type() {
        return boneType;
    }

    public void setBone_type(int bone_type) {
        this.boneType = bone_type;
    }

    public double getProtein() {
        return protein;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public int getProtein_type() {
        return proteinType;
    }

    public void setProtein_type(int protein_type) {
        this.proteinType = protein_type;
    }

    public double getBody_age() {
        return bodyAge;
    }

    public void setBody_age(double body_age) {
        this.bodyAge = body_age;
    }

    public double getMuscle() {
        return muscle;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public int getMuscle_type() {
        return muscleType;
    }

    public void setMuscle_type(int muscle_type) {
        this.muscleType = muscle_type;
    }

    public double getNofat_weight() {
        return nofatWeight;
    }

    public void setNofat_weight(double nofat_weight) {
        this.nofatWeight = nofat_weight;
    }

    public int getBody_type() {
        return bodyType;
    }

    public void setBody_type(int body_type) {
        this.bodyType = body_type;
    }

    public double getHeart() {
        return heart;
    }

    public void setHeart(double heart) {
        this.heart = heart;
    }

    public int getHeart_type() {
        return heartType;
    }

    public void setHeart_type(int heart_type) {
        this.heartType = heart_type;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    /**
     * Labels follow the map key style, such as bmi_type and body_age, rather than the camelCase
     * field names, and only version is quoted.
     */
    @Override
    public String toString() {
        return "WeightParaModel{" +
                "hasUploaded=" + hasUploaded +
                ", timestamp=" + timestamp +
                ", heightcm=" + heightcm +
                ", age=" + age +
                ", ismanual=" + ismanual +
                ", impedance=" + impedance +
                ", version='" + version + '\'' +
                ", weightkg=" + weightkg +
                ", bmi=" + bmi +
                ", bmi_type=" + bmiType +
                ", bodyfat=" + bodyfat +
                ", bodyfat_type=" + bodyfatType +
                ", visceralfat=" + visceralfat +
                ", visceralfat_type=" + visceralfatType +
                ", skinfat=" + skinfat +
                ", skinfat_type=" + skinfatType +
                ", calorie=" + calorie +
                ", calorie_type=" + calorieType +
                ", water=" + water +
                ", water_type=" + waterType +
                ", skeletal_muscle=" + skeletalMuscle +
                ", skeletal_muscle_type=" + skeletalMuscleType +
                ", bone=" + bone +
                ", bone_type=" + boneType +
                ", protein=" + protein +
                ", protein_type=" + proteinType +
                ", body_age=" + bodyAge +
                ", muscle=" + muscle +
                ", muscle_type=" + muscleType +
                ", nofat_weight=" + nofatWeight +
                ", body_type=" + bodyType +
                ", heart=" + heart +
                ", heart_type=" + heartType +
                ", health=" + health +
                '}';
    }
}
