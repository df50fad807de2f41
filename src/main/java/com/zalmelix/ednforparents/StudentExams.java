/*
 * Each row shows the subject, the marks as "Marks: 45 / 50" built from Marks and Total, and the
 * exam name as its note. There is no local file and no summary.
 */
package com.zalmelix.ednforparents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The child's exam results from exams.php.
 */
public class StudentExams extends StudentSection
{
    public StudentExams() { sEndpoint = "exams.php"; sKey = "Exams"; }

    @Override
    public String[] row(JSONObject jRecord) throws JSONException
    {
        return new String[] { jRecord.getString("Subject"), "Marks: " + jRecord.getString("Marks") + " / " + jRecord.getString("Total"), jRecord.getString("Exam") };
    }
}
