/*
 * Shows a parent's children as a list of cards with picture, class details, a border coloured by
 * status, and counts that open a student screen. ChildrenSync posts for the account's students,
 * fetches homework and billing data for each one into per-student JSON files, saves the student
 * list to students.json and then starts ChildrenLoader. ChildrenLoader reads students.json with
 * the per-student files off the UI thread, adds the counts to each student, and merges the
 * children into the adapter by student id. A Child whose iStudent is 0 is a placeholder that makes
 * the adapter show the empty layout. The list loads from files when the view is created and when
 * the page becomes visible, and a silent network sync starts one second after each resume.
 */
package com.zalmelix.ednforparents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeChilds extends Fragment {

    /**
     * Set true when a visible-hint load is posted and reset in onPause, so repeated visible hints
     * between two pauses post only one load.
     */
    public boolean loadScheduled = false;
    public View vRoot;
    public Context cActivity;
    public RecyclerView rvChilds;
    /**
     * The same list object the adapter holds as children; adapter methods change it, while
     * onCreateViewHolder and ChildrenLoader also read it directly.
     */
    public ArrayList<Child> alChilds;
    public ChildAdapter objAdapter;
    /**
     * Created once per view and shared by both tasks, whose constructors set it back to the normal
     * colours after an error has turned it red.
     */
    public Snackbar objSnackbar;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = layoutInflater.inflate(R.layout.home_childs, container, false);
        rvChilds = vRoot.findViewById(R.id.rvChilds);
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();
        alChilds = new ArrayList<>();
        objAdapter = new ChildAdapter(alChilds);
        rvChilds.setAdapter(objAdapter);
        LinearLayoutManager objLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        // Reverse layout draws position 0 at the bottom. add() inserts each new child at index 0,
        // so the JSON list [A, B, C] is stored as [C, B, A] and still reads A, B, C from top to
        // bottom.
        objLayoutManager.setStackFromEnd(true);
        objLayoutManager.setReverseLayout(true);
        objLayoutManager.scrollToPosition(0);
        rvChilds.setLayoutManager(objLayoutManager);
        // First fill comes from files saved by an earlier sync, with no network request.
        new ChildrenLoader(false).execute();
        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }
        // Clearing the flag lets the next visible hint after a resume post a fresh load.
        loadScheduled = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sync runs silently, so no progress dialog appears; when it succeeds, its
        // onPostExecute starts a ChildrenLoader that refreshes the cards.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ChildrenSync(true).execute();
            }
        }, 1000);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible posts work, and only once until onPause clears loadScheduled.
        if (isVisibleToUser && !loadScheduled) {
            loadScheduled = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ChildrenLoader(false).execute();
                    // Shows the announcement text that ChildrenSync saved earlier, so it can
                    // appear before a new sync has finished.
                    SharedPreferences objPrefsAppInfo = cActivity.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    String sAnnouncements = "";
                    if (objPrefsAppInfo.contains("Announcements")) {
                        sAnnouncements = objPrefsAppInfo.getString("Announcements", "");
                    }
                    // An empty or missing stored announcement leaves the banner as it is.
                    if (!sAnnouncements.equalsIgnoreCase("")) {
                        vRoot.findViewById(R.id.stvAnnouncements).setVisibility(View.VISIBLE);
                        ((ScrollingTextView) vRoot.findViewById(R.id.stvAnnouncements)).setText(sAnnouncements);
                    }
                }
            }, 500);
        }
    }

    /**
     * Works on the fragment's alChilds list. Rows are added at index 0, found by student id, and
     * either bound to a child card or shown as the empty layout.
     */
    public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ViewHolder> {
        public List<Child> children;

        public ChildAdapter(List<Child> children) {
            this.children = children;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View objView = inflater.inflate(R.layout.home_childs_item, parent, false);

            // A single placeholder child with no student id shows the empty layout
            if (alChilds.size() == 1) {
                if (alChilds.get(0).iStudent == 0) {
                    objView = inflater.inflate(R.layout.home_childs_empty, parent, false);
                }
            }

            // Views missing from the inflated layout come back null from the holder's lookups;
            // onBindViewHolder binds only when iStudent is nonzero and tvName was found.
            return new ViewHolder(objView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Child objChild = children.get(position);

            // The placeholder child and any holder without tvName are left unbound.
            if (objChild.iStudent != 0 && viewHolder.tvName != null) {
                viewHolder.tvName.setText(objChild.sName);
                viewHolder.tvRegistrationNo.setText("Registration No: " + objChild.sRegistrationNo);
                viewHolder.tvClassSection.setText("Class: " + objChild.sClass + " (" + objChild.sSection + ")");
                viewHolder.tvSchool.setText(objChild.sSchool);
                // The picture URL string is also the cache signature, so a changed URL loads
                // afresh. A 30% size thumbnail is shown first, and the placeholder is the male
                // image only when the gender equals "Male" ignoring case.
                GlideApp.with(getActivity())
                        .load(objChild.sPicture)
                        .signature(new ObjectKey(objChild.sPicture))
                        .thumbnail(0.3f)
                        .placeholder(
                                objChild.sGender.equalsIgnoreCase("Male") ?
                                        R.mipmap.male_student : R.mipmap.female_student
                        )
                        .dontAnimate()
                        .into(viewHolder.civPicture);
                // Status picks one colour for both the picture border and the card border; a
                // status that matches none of the three names gets a grey border and a light
                // background.
                if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
                    viewHolder.civPicture.setBorderColor(Color.parseColor("#1e2830"));
                    viewHolder.llBorder.setBackgroundColor(Color.parseColor("#1e2830"));
                } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
                    viewHolder.civPicture.setBorderColor(Color.parseColor("#00bb00"));
                    viewHolder.llBorder.setBackgroundColor(Color.parseColor("#00bb00"));
                } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
                    viewHolder.civPicture.setBorderColor(Color.parseColor("#cc0000"));
                    viewHolder.llBorder.setBackgroundColor(Color.parseColor("#cc0000"));
                } else {
                    viewHolder.civPicture.setBorderColor(Color.parseColor("#bbbbbb"));
                    viewHolder.llBorder.setBackgroundColor(Color.parseColor("#eeeeee"));
                }
                // A non-empty message paints the card border with the defaulter colour whatever
                // the status, overwriting the colour chosen above.
                if (!objChild.sMessage.equalsIgnoreCase("")) {
                    viewHolder.tvMessage.setText(objChild.sMessage);
                    viewHolder.tvMessage.setVisibility(View.VISIBLE);
                    viewHolder.llBorder.setBackgroundColor(Color.parseColor("#cc0000"));
                } else {
                    viewHolder.tvMessage.setVisibility(View.GONE);
                }
                // Each count badge shows only for values above zero, so zero or negative counts
                // hide it.
                if (objChild.iNotifications > 0) {
                    viewHolder.tvNotifications.setVisibility(View.VISIBLE);
                    viewHolder.tvNotifications.setText(String.valueOf(objChild.iNotifications));
                } else {
                    viewHolder.tvNotifications.setVisibility(View.GONE);
                }
                if (objChild.iFeeVouchers > 0) {
                    viewHolder.tvBilling.setVisibility(View.VISIBLE);
                    viewHolder.tvBilling.setText(String.valueOf(objChild.iFeeVouchers));
                } else {
                    viewHolder.tvBilling.setVisibility(View.GONE);
                }
                if (objChild.iHomework > 0) {
                    viewHolder.tvHomework.setVisibility(View.VISIBLE);
                    viewHolder.tvHomework.setText(String.valueOf(objChild.iHomework));
                } else {
                    viewHolder.tvHomework.setVisibility(View.GONE);
                }
                // The tag carries the bound Child so the shared listeners know which child was
                // tapped; tags are set on every bind because holders are recycled between rows.
                viewHolder.ivNotifications.setTag(objChild);
                viewHolder.ivBilling.setTag(objChild);
                viewHolder.ivHomework.setTag(objChild);
                viewHolder.ivLeaves.setTag(objChild);
                viewHolder.ivNotifications.setOnClickListener(notificationsClickListener);
                viewHolder.ivBilling.setOnClickListener(billingClickListener);
                viewHolder.ivHomework.setOnClickListener(homeworkClickListener);
                viewHolder.ivLeaves.setOnClickListener(leavesClickListener);
            }
        }

        @Override
        public int getItemCount() {
            return children.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The placeholder has a view type of its own, so its empty-layout holder is never
            // recycled for a real child.
            return children.get(position).iStudent == 0 ? 1 : 0;
        }

        /**
         * Notifies a single insertion rather than a full change, so the RecyclerView can animate
         * the new row.
         */
        public void add(int position, Child item) {
            children.add(position, item);
            notifyItemInserted(position);
        }

        /**
         * Always prepends; with the reversed layout a prepended child is drawn below the ones
         * already added.
         */
        public void add(Child item) {
            children.add(0, item);
            notifyItemInserted(0);
        }

        /**
         * Matches on iStudent only, so a child from new JSON with a changed name or class still
         * counts as present and goes through update instead of being added twice.
         */
        public boolean exists(Child objChild) {
            boolean bFound = false;
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).iStudent == objChild.iStudent) {
                    bFound = true;
                    break;
                }
            }
            return bFound;
        }

        public void remove(int position) {
            children.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(Child item) {
            int position = children.indexOf(item);
            children.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Only the counts, message and three info strings are replaced; name, class, status,
         * picture and emergency info keep the values from when the child was first added. The loop
         * uses the first child with the id, and ChildrenLoader calls this only after exists() has
         * found that id. notifyDataSetChanged rebinds every row.
         */
        public void update(int iStudent, int iNotifications, int iFeeVouchers, int iHomework, String sMessage, String sPersonalInfo, String sFatherInfo, String sMotherInfo) {
            int index = 0;
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).iStudent == iStudent) {
                    index = i;
                    break;
                }
            }

            children.get(index).iNotifications = iNotifications;
            children.get(index).iFeeVouchers = iFeeVouchers;
            children.get(index).iHomework = iHomework;
            children.get(index).sMessage = sMessage;
            children.get(index).sPersonalInfo = sPersonalInfo;
            children.get(index).sFatherInfo = sFatherInfo;
            children.get(index).sMotherInfo = sMotherInfo;

            notifyDataSetChanged();
        }

        /**
         * Looks up one card's views once per holder; tapping anywhere on the card opens the
         * student screen without a section.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView tvName, tvRegistrationNo, tvClassSection, tvSchool;
            public CircularImageView civPicture;
            public LinearLayout llBorder;
            public ImageView ivNotifications, ivBilling, ivHomework, ivLeaves;
            public TextView tvNotifications, tvBilling, tvHomework, tvMessage;

            public ViewHolder(View itemView) {
                super(itemView);

                tvName = itemView.findViewById(R.id.tvName);
                tvRegistrationNo = itemView.findViewById(R.id.tvRegistrationNo);
                tvClassSection = itemView.findViewById(R.id.tvClassSection);
                tvSchool = itemView.findViewById(R.id.tvSchool);
                civPicture = itemView.findViewById(R.id.civPicture);
                llBorder = itemView.findViewById(R.id.llBorder);
                ivNotifications = itemView.findViewById(R.id.ivNotifications);
                tvNotifications = itemView.findViewById(R.id.tvNotifications);
                ivBilling = itemView.findViewById(R.id.ivBilling);
                tvBilling = itemView.findViewById(R.id.tvBilling);
                ivHomework = itemView.findViewById(R.id.ivHomework);
                tvHomework = itemView.findViewById(R.id.tvHomework);
                ivLeaves = itemView.findViewById(R.id.ivLeaves);
                tvMessage = itemView.findViewById(R.id.tvMessage);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The position is NO_POSITION while the adapter is changing, and the tap is then
                // ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    Child child = children.get(position);
                    // Only ids above zero open a screen, so taps on the placeholder do nothing.
                    if (child.iStudent > 0) {
                        Intent objIntent = new Intent(getActivity(), Student.class);
                        objIntent.putExtra("Child", child);
                        startActivity(objIntent);
                    }
                }
            }
        }

        /**
         * The three Student listeners differ only in the "Section" extra, which names the part of
         * the student screen to open.
         */
        public View.OnClickListener notificationsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Child objChild = (Child) view.getTag();
                Intent objIntent = new Intent(getActivity(), Student.class);
                objIntent.putExtra("Child", objChild);
                objIntent.putExtra("Section", "Notifications");
                startActivity(objIntent);
            }
        };

        public View.OnClickListener billingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Child objChild = (Child) view.getTag();
                Intent objIntent = new Intent(getActivity(), Student.class);
                objIntent.putExtra("Child", objChild);
                objIntent.putExtra("Section", "Billing");
                startActivity(objIntent);
            }
        };

        public View.OnClickListener homeworkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Child objChild = (Child) view.getTag();
                Intent objIntent = new Intent(getActivity(), Student.class);
                objIntent.putExtra("Child", objChild);
                objIntent.putExtra("Section", "Homework");
                startActivity(objIntent);
            }
        };

        /**
         * The leave form receives only the student id as an int extra, not the whole Child.
         */
        public View.OnClickListener leavesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Child objChild = (Child) view.getTag();
                Intent objIntent = new Intent(getActivity(), LeaveForm.class);
                objIntent.putExtra("Student", objChild.iStudent);
                startActivity(objIntent);
            }
        };
    }

    /**
     * Runs the network side of the refresh. A non-silent run shows a progress dialog from
     * onPreExecute until onPostExecute.
     */
    public class ChildrenSync extends AsyncTask<Void, Void, String> {
        public boolean bSilent;
        /**
         * Built when the task is constructed, even for silent runs that never show it.
         */
        public ProgressBox objProgressDialog = ProgressBox.setup(cActivity);

        public ChildrenSync(boolean bSilent) {
            this.bSilent = bSilent;

            // Restores the shared snackbar colours, which an earlier failed task may have changed.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tvSnackBar = objSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            // Requests run in sequence: one for the student list, then homework and billing for
            // each student, so 3 students make 7 requests.
            ContentValues objValues = new ContentValues();
            objValues.put("AccountId", App.sAccountId);
            String sResponse = API.POST("students.php", objValues);

            try {
                JSONObject jObject = new JSONObject(sResponse);
                if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                    JSONArray jArray = jObject.getJSONArray("Students");

                    // Loop through all children
                    for (int i = 0; i < jArray.length(); i++) {
                        int iStudent = Integer.valueOf(jArray.getJSONObject(i).getString("Id"));

                        // Get & Save Homework Data
                        ContentValues objValuesHomework = new ContentValues();
                        objValuesHomework.put("AccountId", App.sAccountId);
                        objValuesHomework.put("Student", iStudent);
                        String sResponseHomework = API.POST("homework.php", objValuesHomework);
                        JSONObject jObjectHomework = new JSONObject(sResponseHomework);
                        // A response without OK status leaves the earlier homework file in place.
                        if (jObjectHomework.getString("Status").equalsIgnoreCase("OK")) {
                            Common.writeFile(cActivity, "homework-" + iStudent + ".json", jObjectHomework.getJSONArray("Homework").toString());
                        }

                        // Get & Save Fee Vouchers Data
                        ContentValues objValuesBilling = new ContentValues();
                        objValuesBilling.put("AccountId", App.sAccountId);
                        objValuesBilling.put("Student", iStudent);
                        String sResponseBilling = API.POST("billing.php", objValuesBilling);
                        JSONObject jObjectBilling = new JSONObject(sResponseBilling);
                        if (jObjectBilling.getString("Status").equalsIgnoreCase("OK")) {
                            Common.writeFile(cActivity, "billing-" + iStudent + ".json", jObjectBilling.getJSONArray("Vouchers").toString());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("eSchool", "Childs :: " + e.toString());
            }

            // Returns only the student list response; students.json is written on the UI thread in
            // onPostExecute. This task writes no notifications file.
            return sResponse;
        }

        @Override
        public void onPostExecute(String sResponse) {
            try {
                // A null or non-JSON response throws here and ends in the error snackbar below.
                JSONObject jObject = new JSONObject(sResponse);
                if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                    // Announcements must be present whenever the status is OK, because getString
                    // throws on a missing key. Non-empty text is shown at once and saved for
                    // setUserVisibleHint to show later.
                    if (!jObject.getString("Announcements").equalsIgnoreCase("")) {
                        vRoot.findViewById(R.id.stvAnnouncements).setVisibility(View.VISIBLE);
                        ((ScrollingTextView) vRoot.findViewById(R.id.stvAnnouncements)).setText(jObject.getString("Announcements"));
                        SharedPreferences objPrefsAppInfo = cActivity.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorAppInfo = objPrefsAppInfo.edit();
                        editorAppInfo.putString("Announcements", jObject.getString("Announcements"));
                        editorAppInfo.commit();
                    }
                    // The list is reloaded only when students.json was written, so ChildrenLoader
                    // reads the new data.
                    if (Common.writeFile(cActivity, "students.json", jObject.getJSONArray("Students").toString())) {
                        new ChildrenLoader(false).execute();
                    }
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
                Log.e("eSchool", "Childs :: " + e.toString());
            }
            // The dialog is dismissed only on non-silent runs, matching onPreExecute, which shows
            // it only then.
            if (!bSilent) {
                if (objProgressDialog != null && objProgressDialog.isShowing()) {
                    objProgressDialog.dismiss();
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (!bSilent) {
                objProgressDialog.show();
            }
        }
    }

    /**
     * Reads the saved JSON files in the background, then builds Child objects on the UI thread and
     * merges them into the adapter.
     */
    public class ChildrenLoader extends AsyncTask<Void, Void, String> {
        public boolean bSilent;

        public ChildrenLoader(boolean bSilent) {
            this.bSilent = bSilent;
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView tvSnackBar = objSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            tvSnackBar.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            // If the file is missing or not a JSON array, the catch leaves jDataInput as the empty
            // array above and "[]" is returned; a failure partway leaves the students before it
            // with counts added.
            String sJSONStudents = Common.readFile(cActivity, "students.json");

            JSONArray jDataInput = new JSONArray();
            try {
                jDataInput = new JSONArray(sJSONStudents);
                for (int i = 0; i < jDataInput.length(); i++) {
                    int iStudent = Integer.valueOf(jDataInput.getJSONObject(i).getString("Id"));
                    int iNotifications = 0;
                    int iFeeVouchers = 0;
                    int iHomework = 0;

                    // Get Notifications Data
                    String sNotificationsJSON = Common.readFile(cActivity, "notifications-" + iStudent + ".json");
                    // Counts notifications whose Status is "U" ignoring case; a missing or empty
                    // file gives 0.
                    if (sNotificationsJSON != null && !sNotificationsJSON.equalsIgnoreCase("")) {
                        JSONArray jNotificationsDataInput = new JSONArray(sNotificationsJSON);
                        for (int j = 0; j < jNotificationsDataInput.length(); j++) {
                            if (jNotificationsDataInput.getJSONObject(j).getString("Status").equalsIgnoreCase("U")) {
                                iNotifications++;
                            }
                        }
                    }

                    // Get Fee Vouchers Data
                    String sVouchersJSON = Common.readFile(cActivity, "billing-" + iStudent + ".json");
                    // Counts vouchers whose Paid is "No" ignoring case, so
                    // [{Paid:"No"},{Paid:"Yes"},{Paid:"no"}] gives 2.
                    if (sVouchersJSON != null && !sVouchersJSON.equalsIgnoreCase("")) {
                        JSONArray jVouchersDataInput = new JSONArray(sVouchersJSON);
                        for (int j = 0; j < jVouchersDataInput.length(); j++) {
                            if (jVouchersDataInput.getJSONObject(j).getString("Paid").equalsIgnoreCase("No")) {
                                iFeeVouchers++;
                            }
                        }
                    }

                    // Get Homework Data
                    String sHomeworkJSON = Common.readFile(cActivity, "homework-" + iStudent + ".json");
                    if (sHomeworkJSON != null && !sHomeworkJSON.equalsIgnoreCase("")) {
                        // The month name is English, as in the stored "Date", whatever the device's
                        // language. The comparison ignores case. Only homework dated today is
                        // counted.
                        SimpleDateFormat fDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                        String sDate = fDate.format(new Date());
                        JSONArray jHomeworkDataInput = new JSONArray(sHomeworkJSON);
                        for (int j = 0; j < jHomeworkDataInput.length(); j++) {
                            if (jHomeworkDataInput.getJSONObject(j).getString("Date").equalsIgnoreCase(sDate)) {
                                iHomework++;
                            }
                        }
                    }

                    // Stores the counts in each student object so onPostExecute reads them along
                    // with the student's other fields.
                    jDataInput.getJSONObject(i).put("Notifications", iNotifications);
                    jDataInput.getJSONObject(i).put("FeeVouchers", iFeeVouchers);
                    jDataInput.getJSONObject(i).put("Homework", iHomework);
                }
            } catch (Exception e) {
                Log.e("eSchool", "Childs :: " + e.toString());
            }

            return jDataInput.toString();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(String sResponse) {
            try {
                // "[]" parses but adds nothing. A student missing any field read with getString or
                // getJSONObject throws, stopping the loop with the children already merged kept.
                if (sResponse != null && !sResponse.equalsIgnoreCase("")) {
                    JSONArray jData = new JSONArray(sResponse);
                    int iTotalNotifications = 0;

                    for (int i = 0; i < jData.length(); i++) {
                        int iStudent = Integer.valueOf(jData.getJSONObject(i).getString("Id"));
                        String sName = jData.getJSONObject(i).getString("Name");
                        String sRegistrationNo = jData.getJSONObject(i).getString("RegistrationNo");
                        String sClass = jData.getJSONObject(i).getString("Class");
                        String sSection = jData.getJSONObject(i).getString("Section");
                        String sSchool = jData.getJSONObject(i).getString("School");
                        String sGender = jData.getJSONObject(i).getString("Gender");
                        String sStatus = jData.getJSONObject(i).getString("Status");
                        String sPicture = jData.getJSONObject(i).getString("Picture");
                        // optInt gives 0 when a count is absent, for example when the loop above
                        // failed before reaching that student.
                        int iNotifications = jData.getJSONObject(i).optInt("Notifications");
                        int iFeeVouchers = jData.getJSONObject(i).optInt("FeeVouchers");
                        int iHomework = jData.getJSONObject(i).optInt("Homework");
                        String sMessage = jData.getJSONObject(i).getString("Message");
                        String sPersonalInfo = jData.getJSONObject(i).getJSONObject("PersonalInfo").toString();
                        String sEmergencyInfo = jData.getJSONObject(i).getJSONObject("EmergencyInfo").toString();
                        String sFatherInfo = jData.getJSONObject(i).getJSONObject("FatherInfo").toString();
                        String sMotherInfo = jData.getJSONObject(i).getJSONObject("MotherInfo").toString();
                        Child objChild = new Child(iStudent, sName, sRegistrationNo, sClass, sSection, sSchool, sGender, sStatus, sPicture, sPersonalInfo, sEmergencyInfo, sFatherInfo, sMotherInfo, iNotifications, iFeeVouchers, iHomework, sMessage);

                        // New ids are prepended. The placeholder is removed first when it is the
                        // only row, so it never sits beside a real child.
                        if (!objAdapter.exists(objChild)) {
                            if (objAdapter.getItemCount() == 1 && alChilds.get(0).iStudent == 0) {
                                objAdapter.remove(0);
                            }
                            objAdapter.add(objChild);
                        } else {
                            // Known ids only refresh their counts, message and info.
                            objAdapter.update(iStudent, iNotifications, iFeeVouchers, iHomework, sMessage, sPersonalInfo, sFatherInfo, sMotherInfo);
                        }

                        // Sums the unread notifications of all children, so counts 2, 0 and 3 give
                        // a badge of 5.
                        iTotalNotifications = iTotalNotifications + iNotifications;
                    }
                    // The highest index is the top row in the reversed layout, so the first child
                    // in the JSON is scrolled into view.
                    rvChilds.scrollToPosition(objAdapter.getItemCount() - 1);
                    ShortcutBadger.applyCount(getActivity(), iTotalNotifications);
                }
                // Also runs when the response is empty, hiding any refresh snackbar.
                objSnackbar.dismiss();
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
                Log.e("eSchool", "Childs :: " + e.toString());
            }

            // Placeholder item so the empty layout is shown
            if (objAdapter.getItemCount() == 0) {
                objAdapter.add(new Child());
            }
        }
    }
}
