/*
 * These overrides of StudentSection's hooks do four things. file names a cache per child. marked
 * compares the record's Date with today's date in the same dd-MMM-yyyy form. sort orders records
 * by parsed date, and open starts VideoPlayer only for records that carry a Video.
 */
package com.zalmelix.ednforparents;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The child's homework from homework-<id>.json (written by HomeChilds' sync), refreshed from
 * homework.php; newest first, today's marked. A record with a "Video" address opens VideoPlayer.
 */
public class StudentHomework extends StudentSection
{
    public StudentHomework() { sEndpoint = "homework.php"; sKey = "Homework"; }

    @Override
    public String file() { return "homework-" + objChild.iStudent + ".json"; }

    @Override
    public String[] row(JSONObject jRecord) throws JSONException
    {
        return new String[] { jRecord.getString("Subject"), jRecord.getString("Homework"), jRecord.getString("Date") };
    }

    @Override
    public boolean marked(JSONObject jRecord) throws JSONException
    {
        // Same comparison as HomeChilds' count of today's homework.
        return jRecord.getString("Date").equalsIgnoreCase(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date()));
    }

    @Override
    public void open(JSONObject jRecord) throws JSONException
    {
        // optString returns "" when Video is missing, so only records with a non-empty address
        // react to a tap.
        if(!jRecord.optString("Video").equals(""))
            startActivity(new Intent(cActivity, VideoPlayer.class).putExtra("Video", jRecord.getString("Video")));
    }

    @Override
    public void sort(List<JSONObject> alRecords)
    {
        Collections.sort(alRecords, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject jFirst, JSONObject jSecond)
            {
                // The second record is compared before the first, giving descending order: a later
                // date sorts above an earlier one.
                return Long.compare(time(jSecond), time(jFirst));
            }
        });
    }

    public static long time(JSONObject jRecord)
    {
        try
        {
            // An English locale is used so that month abbreviations such as Mar parse on any
            // device.
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(jRecord.getString("Date")).getTime();
        }
        catch (Exception e)
        {
            // A missing or unparsable date counts as 0, so such records sink to the bottom of the
            // newest-first list.
            return 0;
        }
    }
}
