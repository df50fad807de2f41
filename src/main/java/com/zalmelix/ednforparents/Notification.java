package com.zalmelix.ednforparents;

/**
 * One entry of a child's notification file. Ordered by iIndex, so later notifications sort last.
 * The no-argument form, with iIndex 0, stands for "no notifications".
 */
public class Notification implements Comparable<Notification> {
    public int iIndex = 0;
    public String sTitle = "", sMessage = "", sDateTime = "", sStatus = "";

    public Notification() {

    }

    public Notification(int iIndex, String sTitle, String sMessage, String sDateTime, String sStatus) {
        this.iIndex = iIndex;
        this.sTitle = sTitle;
        this.sMessage = sMessage;
        this.sDateTime = sDateTime;
        this.sStatus = sStatus;
    }

    @Override
    public int compareTo(Notification other) {
        return Integer.compare(this.iIndex, other.iIndex);
    }
}
