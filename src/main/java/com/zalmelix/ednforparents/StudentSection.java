/*
 * onCreateView fills the header from the Child argument, shows any cached records and then starts
 * LoadRecordsTask. That task posts to sEndpoint, saves an OK answer and shows its sKey array. show
 * is the only route into the list. In it, keep filters the records, sort orders them, row fills
 * each view, marked tints it, open handles its tap, and summary adds a line. Subclasses change
 * behaviour only by setting sEndpoint and sKey in their constructors and overriding these hooks.
 * objSnackbar is shared by the fragment and the task.
 */
package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a child's records (homework, timetable, ...): the student header and a list of
 * rows read from sEndpoint's sKey array (AccountId and Student in), shown first from the cached
 * file() when the section has one. Each subclass names its endpoint and key and how a row reads.
 * The fragment needs a Serializable "Child" argument.
 */
public abstract class StudentSection extends Fragment
{
    /**
     * vRoot is inflated in onCreateView. show and the task look up views inside it, so they need
     * onCreateView to have run first.
     */
    public View vRoot;
    /**
     * This is created in onCreateView as an indefinite Refreshing bar. LoadRecordsTask restyles
     * it, shows it and turns it into the error message, and onPause dismisses it.
     */
    public Snackbar objSnackbar;
    public Context cActivity;
    public Child objChild;
    public LinearLayout llRecords;
    /**
     * Each subclass constructor sets both fields. sEndpoint is the script that is posted to, and
     * sKey names the array that is read from the answer and saved by default.
     */
    public String sEndpoint, sKey;

    /** Title, text and note of a row. */
    public abstract String[] row(JSONObject jRecord) throws JSONException;

    /** The cached file of the section, or null when it has none. */
    public String file() { return null; }

    /**
     * This parses the text that save wrote. The default matches the default save, which stores the
     * bare array.
     */
    public JSONArray cached(String sText) throws JSONException { return new JSONArray(sText); }

    /**
     * This is only called when file() is not null. If the answer lacks sKey, getJSONArray throws,
     * the caller catches the exception, and nothing is written.
     */
    public void save(JSONObject jResponse) throws JSONException { Common.writeFile(cActivity, file(), jResponse.getJSONArray(sKey).toString()); }

    /**
     * keep is called for each record before sorting. Returning false leaves the record out of the
     * rows, the empty check and the summary.
     */
    public boolean keep(JSONObject jRecord) throws JSONException { return true; }

    /**
     * sort works in place; the default keeps the portal's order.
     */
    public void sort(List<JSONObject> alRecords) { }

    /** Rows that stand out (today's homework, unpaid vouchers). */
    public boolean marked(JSONObject jRecord) throws JSONException { return false; }

    /** A line above the list, or null for none. */
    public String summary(List<JSONObject> alRecords) throws JSONException { return null; }

    /**
     * open is called from the row's click listener, which catches a JSONException thrown here.
     */
    public void open(JSONObject jRecord) throws JSONException { }

    @Override
    public void onPause()
    {
        super.onPause();
        // Dismissing here hides the Refreshing bar or the error bar when the fragment leaves the
        // screen.
        if(objSnackbar != null)
            objSnackbar.dismiss();
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance )
    {
        vRoot = layoutInflater.inflate(R.layout.student_section, viewGroup, false);
        objChild = (Child) getArguments().getSerializable("Child");
        // The snackbar is made once per view. LoadRecordsTask shows it before the request and
        // reuses it for the error.
        objSnackbar = Snackbar.make(viewGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        //Child Info
        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        // The title is blank while the bar is expanded; the listener below puts in the name once
        // the bar collapses.
        collapsingToolbar.setTitle(" ");

        AppBarLayout objAppBarLayout = vRoot.findViewById(R.id.abLayout);
        objAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            // This flag lets the blank title be set once, when the bar expands again, rather than
            // on every offset change.
            public boolean titleShown = false;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                // The name moves into the toolbar title once the bar has collapsed by 5 px or more.
                if (verticalOffset <= -5)
                {
                    collapsingToolbar.setTitle(objChild.sName);
                    titleShown = true;
                }
                else if (titleShown)
                {
                    collapsingToolbar.setTitle(" ");
                    titleShown = false;
                }
            }
        });

        ((TextView) collapsingToolbar.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) collapsingToolbar.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView) collapsingToolbar.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The signature keys Glide's cache on the picture address. The placeholder picture depends
        // on whether sGender is Male.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder( objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student )
                .dontAnimate()
                .into((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture));

        // Orange is the default. Three statuses, matched ignoring case, choose another colour for
        // the separator, the picture border and the collapsed bar. Any other status, such as plain
        // "Active", keeps orange.
        String sColor = "#e96800";
        if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
            sColor = "#1e2830";
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
            sColor = "#00bb00";
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
            sColor = "#bb0000";

        collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor(sColor));
        ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor(sColor));
        collapsingToolbar.setContentScrimColor(Color.parseColor(sColor));

        llRecords = vRoot.findViewById(R.id.llRecords);

        // The cached records show at once; the load task then refreshes them from the portal.
        String sCache = file() == null ? "" : Common.readFile(cActivity, file());
        // If the cached text does not parse, it is skipped, and the list stays empty until the
        // load answers.
        try
        {
            if(!sCache.equalsIgnoreCase(""))
                show(cached(sCache));
        }
        catch (JSONException e) { }

        // The load starts every time the view is built, even after the cache has been shown.
        new LoadRecordsTask().execute();

        return vRoot;
    }

    /**
     * show rebuilds the list from scratch. It is called once for the cache and again for the fresh
     * answer, and the second call replaces the first call's rows.
     */
    public void show(JSONArray jaRecords) throws JSONException
    {
        List<JSONObject> alRecords = new ArrayList<>();

        for (int iCount = 0; iCount < jaRecords.length(); iCount++)
        {
            if(keep(jaRecords.getJSONObject(iCount)))
                alRecords.add(jaRecords.getJSONObject(iCount));
        }
        // Sorting comes after filtering, so sort sees only the kept records.
        sort(alRecords);

        llRecords.removeAllViews();

        for (final JSONObject jRecord : alRecords)
        {
            // The row is inflated with llRecords as parent, which supplies its layout parameters,
            // but it is only attached by addView below.
            View vRow = LayoutInflater.from(cActivity).inflate(R.layout.student_section_item, llRecords, false);
            // row must return at least three strings: the title, the text and the note.
            String[] saRow = row(jRecord);

            ((TextView) vRow.findViewById(R.id.tvTitle)).setText(saRow[0]);
            ((TextView) vRow.findViewById(R.id.tvText)).setText(saRow[1]);
            ((TextView) vRow.findViewById(R.id.tvNote)).setText(saRow[2]);

            if(marked(jRecord))
                vRow.setBackgroundColor(Color.parseColor("#ffcc80"));

            vRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        open(jRecord);
                    }
                    catch (JSONException e) { }
                }
            });
            llRecords.addView(vRow);
        }

        // tvEmpty appears when no record passed keep, for example when a complaints answer holds
        // only other children's records.
        vRoot.findViewById(R.id.tvEmpty).setVisibility(alRecords.isEmpty() ? View.VISIBLE : View.GONE);

        String sSummary = summary(alRecords);
        // tvSummary is only ever made visible here; a null summary leaves it as the layout defines
        // it.
        if(sSummary != null)
        {
            ((TextView) vRoot.findViewById(R.id.tvSummary)).setText(sSummary);
            vRoot.findViewById(R.id.tvSummary).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts AccountId and Student to sEndpoint, keeps an OK answer in file() and shows its records.
     */
    public class LoadRecordsTask extends AsyncTask<Void,Void,String>
    {
        /**
         * The constructor runs on the UI thread here. It turns the shared snackbar dark blue
         * before each load, which also undoes the red of an earlier error.
         */
        public LoadRecordsTask()
        {
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            objSnackbar.show();
        }

        @Override
        public String doInBackground(Void... params )
        {
            ContentValues postData = new ContentValues();
            postData.put("AccountId", App.sAccountId);
            postData.put("Student", String.valueOf(objChild.iStudent));

            // This runs off the main thread, so the file write in save also stays off the UI
            // thread. The raw text is returned either way.
            String sResponse = API.POST(sEndpoint, postData);
            try
            {
                JSONObject objJson = new JSONObject(sResponse);

                // Only an OK answer is written, so a failed request keeps the earlier cache.
                // Sections without a file skip the save.
                if(objJson.getString("Status").equalsIgnoreCase("OK") && file() != null)
                    save(objJson);
            }
            catch (JSONException e) { }

            return sResponse;
        }

        @Override
        public void onPostExecute(String sResult)
        {
            try
            {
                JSONObject objJson = new JSONObject(sResult);

                // A non-OK status is turned into an exception so that it takes the same error path
                // as bad JSON or a missing array.
                if(!objJson.getString("Status").equalsIgnoreCase("OK"))
                    throw new JSONException(objJson.optString("Message"));

                // The snackbar is dismissed only after show finishes. If show throws, the error
                // text replaces Refreshing instead.
                show(objJson.getJSONArray(sKey));
                objSnackbar.dismiss();
            }
            catch( Exception ex )
            {
                // The same indefinite snackbar is reused, so the error stays on screen until
                // onPause or the next load.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
        }
    }
}
