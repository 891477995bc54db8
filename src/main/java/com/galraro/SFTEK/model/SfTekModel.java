/*
 * A mutable holder for one row of table sfTek, the columns SfTekSqliteHelper creates. Every field
 * has a setter, and all fields except id and createdTime also have a getter. PartsTest fills one
 * with only a car number before saving it through SfTekDataHelper.
 */
package com.galraro.SFTEK.model;

/**
 * One row of table sfTek (SfTekDataHelper).
 */
public class SfTekModel {

    /**
     * id is left null until setId is called, so it does not follow the empty-string default that
     * the text columns use.
     */
    private Integer id;
    /**
     * Each string field starts as the empty string. A model that had only some of its setters
     * called, such as one with just setCarNumber, therefore returns "" from the other getters
     * rather than null.
     */
    private String createdTime = "";
    private String EPCCode = "";
    private String carNumber = "";
    private String name = "";
    private String sfTekID = "";
    private String address = "";
    private String phone = "";
    private String email = "";
    private String reserve1 = "";
    private String reserve2 = "";

    /**
     * The setter takes the boxed Integer unchanged, so passing null puts the field back in its
     * unset state.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setEPCCode(String EPCCode) {
        this.EPCCode = EPCCode;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSfTekID(String sfTekID) {
        this.sfTekID = sfTekID;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    public String getEPCCode() {
        return EPCCode;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getName() {
        return name;
    }

    public String getSfTekID() {
        return sfTekID;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getReserve1() {
        return reserve1;
    }

    public String getReserve2() {
        return reserve2;
    }
}
