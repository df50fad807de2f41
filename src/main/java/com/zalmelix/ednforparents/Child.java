/*
 * Holds one student's details and counts as plain public fields, and is Serializable so it can
 * travel in an Intent or Bundle. The no-argument constructor leaves every string as "" and every
 * count as 0, while the full constructor sets all seventeen fields.
 */
package com.zalmelix.ednforparents;

import java.io.Serializable;

public class Child implements Serializable {
    public int iStudent = 0;
    public String sName = "", sRegistrationNo = "", sClass = "", sSection = "", sSchool = "", sGender = "", sStatus = "", sPicture = "";
    public int iNotifications = 0, iFeeVouchers = 0, iHomework = 0;
    public String sMessage = "";
    public String sPersonalInfo = "", sEmergencyInfo = "", sFatherInfo = "", sMotherInfo = "";

    public Child() {

    }

    /**
     * The parameter order differs from the field order: the four info strings come before the
     * three counts and sMessage is last, so positional calls must follow this order.
     */
    public Child(int iStudent, String sName, String sRegistrationNo, String sClass, String sSection, String sSchool, String sGender, String sStatus, String sPicture, String sPersonalInfo, String sEmergencyInfo, String sFatherInfo, String sMotherInfo, int iNotifications, int iFeeVouchers, int iHomework, String sMessage) {
        this.iStudent = iStudent;
        this.sName = sName;
        this.sRegistrationNo = sRegistrationNo;
        this.sClass = sClass;
        this.sSection = sSection;
        this.sSchool = sSchool;
        this.sGender = sGender;
        this.sStatus = sStatus;
        this.sPicture = sPicture;
        this.iNotifications = iNotifications;
        this.iFeeVouchers = iFeeVouchers;
        this.iHomework = iHomework;
        this.sMessage = sMessage;
        this.sPersonalInfo = sPersonalInfo;
        this.sEmergencyInfo = sEmergencyInfo;
        this.sFatherInfo = sFatherInfo;
        this.sMotherInfo = sMotherInfo;
    }

    /**
     * Returns sName as stored, which is null if null was passed to the constructor.
     */
    public String getName() {
        return this.sName;
    }
}
