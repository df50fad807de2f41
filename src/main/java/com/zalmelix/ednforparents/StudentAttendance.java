/*
 * Each row shows the date and the status, with an empty note. No local file is kept, so the list
 * fills only when the portal answers. summary counts the statuses of the rows that are shown.
 */
package com.zalmelix.ednforparents;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The child's attendance from attendance.php, with the count of each status.
 */
public class StudentAttendance extends StudentSection
{
    public StudentAttendance() { sEndpoint = "attendance.php"; sKey = "Attendance"; }

    @Override
    public String[] row(JSONObject jRecord) throws JSONException
    {
        return new String[] { jRecord.getString("Date"), jRecord.getString("Status"), "" };
    }

    @Override
    public String summary(List<JSONObject> alRecords) throws JSONException
    {
        int iPresent = 0, iAbsent = 0, iLeave = 0;

        for (JSONObject jRecord : alRecords)
        {
            String sStatus = jRecord.getString("Status");

            // Statuses are matched ignoring case, and any other status is counted nowhere. For
            // example, Present, present, Leave and Late give "Present: 2   Absent: 0   Leave: 1",
            // totals that add up to fewer than the four rows.
            if(sStatus.equalsIgnoreCase("Present"))
                iPresent++;
            else if(sStatus.equalsIgnoreCase("Absent"))
                iAbsent++;
            else if(sStatus.equalsIgnoreCase("Leave"))
                iLeave++;
        }

        return "Present: " + iPresent + "   Absent: " + iAbsent + "   Leave: " + iLeave;
    }
}
