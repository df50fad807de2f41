/*
 * Each row shows the teacher, the comment and the date. No file is kept, so nothing appears until
 * the portal answers.
 */
package com.zalmelix.ednforparents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The teachers' comments on the child from comments.php.
 */
public class StudentComments extends StudentSection
{
    public StudentComments() { sEndpoint = "comments.php"; sKey = "Comments"; }

    @Override
    public String[] row(JSONObject jRecord) throws JSONException
    {
        return new String[] { jRecord.getString("Teacher"), jRecord.getString("Comment"), jRecord.getString("Date") };
    }
}
