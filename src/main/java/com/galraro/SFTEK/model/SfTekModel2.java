/*
 * Holds one record's numeric id and string identifiers as a plain mutable object, with one setter
 * and getter per field and no logic between them. The constants give a string key for each field:
 * id's key is "_id", and the employee key keeps the capital "EmpId".
 */
package com.galraro.SFTEK.model;

public class SfTekModel2 {

    public static final String TID = "tid";
    public static final String CARDID = "cardId";
    public static final String CARID = "carId";
    public static final String KEY = "_id";
    public static final String REMARK = "remark";
    public static final String NAME = "name";
    public static final String EPC = "epc";
    public static final String EMPID = "EmpId";
    public static final String VISAID = "visaId";

    /**
     * Starts as null until setId is called, so callers of getId must allow for null.
     */
    private Integer id;
    /**
     * Each string field starts as "", so its getter returns "" rather than null unless a setter is
     * passed null.
     */
    private String cardId = "";
    private String EmpId = "";
    private String remark = "";
    private String name = "";
    private String carId = "";
    private String visaId = "";
    private String epc = "";
    private String tid = "";

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setEmpId(String EmpId) {
        // The parameter shadows the field of the same name, so the this qualifier is what makes
        // the assignment reach the field.
        this.EmpId = EmpId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setVisaId(String visaId) {
        this.visaId = visaId;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getEpc() {
        return epc;
    }

    public String getTid() {
        return tid;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCarId() {
        return carId;
    }

    public String getName() {
        return name;
    }

    public String getVisaId() {
        return visaId;
    }

    public String getEmpId() {
        return EmpId;
    }

    public String getRemark() {
        return remark;
    }
}
