/*
 * Fetches a child's timetable from timetable.php under the Timetable key and turns each record
 * into one display row.
 */
package com.zalmelix.ednforparents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The child's timetable from timetable.php.
 */
public class StudentTimetable extends StudentSection
{
    public StudentTimetable() { sEndpoint = "timetable.php"; sKey = "Timetable"; }

    @Override
    public String[] row(JSONObject jRecord) throws JSONException
    {
        // Day and time share the third column; a record lacking any of the four fields throws
        // JSONException.
        return new String[] { jRecord.getString("Subject"), jRecord.getString("Teacher"), jRecord.getString("Day") + ", " + jRecord.getString("Time") };
    }
}
