/*
 * Rows show only a title. open passes the record's Link to the system DownloadManager, and the
 * local file is named after the link's last path segment.
 */
package com.zalmelix.ednforparents;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The child's documents from documents.php. A tap downloads one into App.APP_DIR; Student's
 * receiver opens it when the download completes.
 */
public class StudentDocuments extends StudentSection
{
    public StudentDocuments() { sEndpoint = "documents.php"; sKey = "Documents"; }

    @Override
    public String[] row(JSONObject jRecord) throws JSONException
    {
        return new String[] { jRecord.getString("Title"), "Tap to download", "" };
    }

    @Override
    public void open(JSONObject jRecord) throws JSONException
    {
        Uri uLink = Uri.parse(jRecord.getString("Link"));
        // The folder is created first so that the destination path exists when the download is
        // queued.
        new File(App.APP_DIR).mkdirs();

        // For example, a link ending in /files/report.pdf is saved as report.pdf in App.APP_DIR.
        // Two documents whose links end in the same segment target the same file name.
        DownloadManager.Request objRequest = new DownloadManager.Request(uLink)
                .setTitle(jRecord.getString("Title"))
                .setDestinationUri(Uri.fromFile(new File(App.APP_DIR, uLink.getLastPathSegment())));

        ((DownloadManager) cActivity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(objRequest);
    }
}
