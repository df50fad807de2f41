/*
 * Shows one child's header and a list of that child's notifications read from a per-student JSON
 * file, and lets the parent mark a notification as read. onCreateView reads the Child from the
 * fragment arguments, fills the collapsing header, connects a reversed RecyclerView to
 * NotificationAdapter over the shared alNotifications list, and starts LoadNotificationsTask. That
 * task reads the file off the UI thread and adds entries the list does not have yet. Tapping a
 * row's status starts MarkReadTask, which rewrites the file, recounts unread items over every
 * student for the launcher badge, and updates the row. Both tasks and onPause share the single
 * objSnackbar for progress and error messages.
 */
package com.zalmelix.ednforparents;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;

public class StudentNotifications extends Fragment
{
    public View vRoot;
    /**
     * Created in onCreateView with an indefinite length, so it stays on screen until a task or
     * onPause dismisses it; both tasks restyle and reuse this one instance.
     */
    public Snackbar objSnackbar;
    public RecyclerView rvNotifications;
    public Context cActivity;
    /**
     * The same list object the adapter stores as items, so changes made through either name are
     * seen by both, and sorting it reorders what the adapter shows.
     */
    public ArrayList<Notification> alNotifications;
    public NotificationAdapter objAdapter;
    /**
     * Taken from the "Child" argument; its iStudent picks the notifications-<id>.json file that
     * both tasks read.
     */
    public Child objChild;

    @Override
    public void onPause()
    {
        super.onPause();
        // The snackbar has an indefinite length, so without this call "Refreshing ..." or an error
        // message would stay on screen after leaving the fragment.
        if(objSnackbar != null)
            objSnackbar.dismiss();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance )
    {
        vRoot = layoutInflater.inflate(R.layout.student_notifications, viewGroup, false);

        // getArguments() must hold a Serializable Child under "Child"; without it this line fails
        // before any view is set up.
        objChild = (Child) getArguments().getSerializable("Child");

        objSnackbar = Snackbar.make(viewGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        //Child Info
        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        // A single space keeps the title blank while the bar is expanded; the offset listener
        // below swaps in the child's name on collapse.
        collapsingToolbar.setTitle(" ");

        AppBarLayout objAppBarLayout = vRoot.findViewById(R.id.abLayout);
        objAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            public boolean titleShown = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if (totalScrollRange == -1)
                {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset is 0 when fully expanded and negative as it collapses. The
                // name moves into the toolbar title once the bar has collapsed by 5 px or more,
                // and goes back to a blank title when it expands past that.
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

        TextView tvStudentName = collapsingToolbar.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);
        TextView tvStudentRegNo = collapsingToolbar.findViewById(R.id.tvStudentRegNo);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);
        TextView tvClassSection= collapsingToolbar.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The picture URL is also the cache signature, so the same URL reuses Glide's cached image
        // and a different URL loads afresh; any sGender other than "Male" (case ignored) gets the
        // female placeholder.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder( objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student )
                .dontAnimate()
                .into((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture));

        // The status picks one colour that is applied to the separator, the picture border and the
        // collapsed scrim; matching ignores case, and any status not listed falls to the last
        // branch.
        if(objChild.sStatus.equalsIgnoreCase("Withdrawan"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        rvNotifications = vRoot.findViewById(R.id.rvNotifications);
        alNotifications = new ArrayList<>();
        objAdapter = new NotificationAdapter(cActivity, alNotifications);

        rvNotifications.setHasFixedSize(false);
        rvNotifications.setAdapter(objAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        mLayoutManager.setStackFromEnd(true);
        // Reverse layout draws position 0 at the bottom and the highest index at the top, so
        // add(item), which inserts at 0, puts a new row at the bottom.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.scrollToPosition(0);
        rvNotifications.setLayoutManager(mLayoutManager);

        // Loading starts as soon as the views exist; the task's constructor runs here on the UI
        // thread and styles the shared snackbar.
        new LoadNotificationsTask().execute();

        return vRoot;
    }

    /**
     * Binds the Notification list to rows; its add and remove helpers change the list and notify
     * the RecyclerView of the exact position, so only that row is redrawn.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder>
    {
        public List<Notification> items;
        public Context context;

        public NotificationAdapter(Context cActivity, List<Notification> items )
        {
            this.items = items;
            this.context = cActivity;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public LinearLayout llNotification;
            public TextView tvTitle;
            public TextView tvDateTime;
            public TextView tvMessage;
            public ImageView ivStatus;
            public TextView tvStatus;
            public LinearLayout llStatus;

            public ViewHolder(View view) {
                super(view);
                llNotification = view.findViewById(R.id.llNotification);
                tvTitle = view.findViewById(R.id.tvTitle);
                tvDateTime = view.findViewById(R.id.tvDateTime);
                tvMessage = view.findViewById(R.id.tvMessage);
                ivStatus = view.findViewById(R.id.ivStatus);
                tvStatus = view.findViewById(R.id.tvStatus);
                llStatus = view.findViewById(R.id.llStatus);
            }
        }

        /**
         * Inserts at 0, which the reversed layout shows at the bottom.
         */
        public void add(Notification item) {
            items.add(0, item);
            notifyItemInserted(0);
        }

        /**
         * Matches on iIndex only, by a linear scan. LoadNotificationsTask calls this once per JSON
         * entry, so n entries cost about n²/2 comparisons, and a later entry that repeats an Index
         * is skipped.
         */
        public boolean exists(Notification item) {
            boolean bExists = false;

            for (int pos = 0; pos < items.size(); pos++)
            {
                if(items.get(pos).iIndex == item.iIndex)
                {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

        public void add(int position, Notification item) {
            items.add(position, item);
            notifyItemInserted(position);
        }

        /**
         * Looks the item up with equals; if it is not in the list, indexOf gives -1 and
         * items.remove(-1) throws IndexOutOfBoundsException.
         */
        public void remove(Notification item) {
            int position = items.indexOf(item);
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Rows normally use the item layout. When the list holds exactly one item with iIndex 0,
         * that item is the placeholder LoadNotificationsTask puts into an empty list, so the
         * empty-state layout is inflated instead.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            View view;
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());

            //Messages
            view = layoutInflater.inflate(R.layout.student_notifications_item, viewGroup, false);

            //No Messages
            if(alNotifications.size() == 1 && alNotifications.get(0).iIndex == 0)
                view = layoutInflater.inflate(R.layout.student_notifications_empty, viewGroup, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            Notification objItem = items.get(position);

            // The iIndex 0 placeholder has no notification data to show, so binding stops here.
            if(objItem.iIndex == 0)
                return;

            viewHolder.tvTitle.setText(objItem.sTitle);
            viewHolder.tvDateTime.setText(objItem.sDateTime);
            viewHolder.tvMessage.setText(Html.fromHtml(objItem.sMessage));
            // The unread strip is hidden first and shown only for status "U" (case ignored), which
            // also gets the accent background.
            viewHolder.llStatus.setVisibility(View.GONE);

            if(objItem.sStatus.equalsIgnoreCase("U"))
            {
                viewHolder.llStatus.setVisibility(View.VISIBLE);
                viewHolder.llNotification.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            }
            // Each status view carries its row layout as the tag and the notification's iIndex as
            // text in its content description; iconClickListener reads both back, so iIndex 17 is
            // stored as "17" and parsed back to 17.
            viewHolder.ivStatus.setTag(viewHolder.llNotification);
            viewHolder.tvStatus.setTag(viewHolder.llNotification);
            viewHolder.ivStatus.setContentDescription(String.valueOf(objItem.iIndex));
            viewHolder.tvStatus.setContentDescription(String.valueOf(objItem.iIndex));
            viewHolder.ivStatus.setOnClickListener( iconClickListener );
            viewHolder.tvStatus.setOnClickListener( iconClickListener );
        }

        /**
         * A single listener is shared by every row; it holds no per-row state and learns the row
         * and notification from the view that was clicked.
         */
        public View.OnClickListener iconClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LinearLayout llItemLayout = (LinearLayout) view.getTag();
                int iIndex = Integer.valueOf(view.getContentDescription().toString());
                // MarkReadTask's constructor runs here on the UI thread and shows the row's
                // progress bar before the background work starts.
                new MarkReadTask(llItemLayout, iIndex).execute();
            }
        };

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the position itself, so no two positions share a view type, and a holder is
            // reused only for the position it was created for.
            return position;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }

    /**
     * Reads the child's notification file on a background thread, then merges its entries into the
     * list on the UI thread while the snackbar shows progress.
     */
    public class LoadNotificationsTask extends AsyncTask<Void,Void,String>
    {
        public LoadNotificationsTask()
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
            return Common.readFile(cActivity, "notifications-"+ objChild.iStudent + ".json");
        }

        @Override
        public void onPostExecute(String sResult)
        {
            try
            {
                // A missing or empty file adds nothing; the check after the try then puts the
                // placeholder into a list that is still empty.
                if(sResult != null && !sResult.equalsIgnoreCase(""))
                {
                    JSONArray jaResult = new JSONArray(sResult);

                    for (int iCount = 0; iCount < jaResult.length(); iCount++)
                    {
                        // Each entry needs Index, Title, Message, DateTime and Status. A missing
                        // key or a non-integer Index throws, the catch shows the error snackbar,
                        // and the items added before that entry stay in the list.
                        int iIndex = jaResult.getJSONObject(iCount).getInt("Index");
                        String sTitle = jaResult.getJSONObject(iCount).getString("Title");
                        String sMessage = jaResult.getJSONObject(iCount).getString("Message");
                        String sDateTime = jaResult.getJSONObject(iCount).getString("DateTime");
                        String sStatus = jaResult.getJSONObject(iCount).getString("Status");

                        Notification objItem = new Notification(iIndex, sTitle, sMessage, sDateTime, sStatus);

                        if( !objAdapter.exists(objItem) )
                        {
                            // Drops the placeholder just before the first real item goes in, so it
                            // never sits beside real notifications.
                            if(objAdapter.getItemCount() == 1 && alNotifications.get(0).iIndex == 0)
                                objAdapter.remove(0);

                            objAdapter.add(objItem);
                        }
                    }
                    // Sorts in place by Notification's own ordering, then scrolls to the highest
                    // index, which the reversed layout draws at the top.
                    Collections.sort(alNotifications);
                    rvNotifications.scrollToPosition(objAdapter.getItemCount()-1);
                }
                // Dismissed only on success; on failure the catch turns the same snackbar into the
                // error message.
                objSnackbar.dismiss();
            }
            catch( Exception ex )
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Runs after both success and failure, so a list that is still empty at this point
            // gets the placeholder row.
            if(objAdapter.getItemCount() == 0)
                objAdapter.add( new Notification() );
        }
    }

    /**
     * Marks one notification as read in the child's file, recounts unread notifications over every
     * student for the launcher badge, then updates the tapped row.
     */
    public class MarkReadTask extends AsyncTask<Void,Void,String>
    {
        public LinearLayout itemLayout;
        public int notificationIndex;
        public MarkReadTask(LinearLayout itemLayout, int iIndex)
        {
            this.itemLayout = itemLayout;
            this.notificationIndex = iIndex;

            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

            // The progress bar shown here is hidden by onPostExecute whether or not the update
            // worked.
            itemLayout.findViewById(R.id.llProgressBar).setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... params )
        {
            try
            {
                // Waits two seconds before the file work starts; an interrupt goes to the catch
                // and returns the error result.
                TimeUnit.SECONDS.sleep(2);

                JSONArray jaResult = new JSONArray();

                // An absent or empty file leaves jaResult empty, so nothing is marked and "[]" is
                // written back.
                String sNotifications = Common.readFile(cActivity, "notifications-"+ objChild.iStudent + ".json");

                if(sNotifications != null && !sNotifications.equalsIgnoreCase(""))
                    jaResult = new JSONArray(sNotifications);

                for (int iCount = 0; iCount < jaResult.length(); iCount++)
                {
                    int iIndex = jaResult.getJSONObject(iCount).getInt("Index");

                    // Every entry with the tapped Index is set to "R", not only the first one.
                    if(iIndex == notificationIndex)
                        jaResult.getJSONObject(iCount).put("Status", "R");
                }

                // The whole array is written back, so the other entries keep their fields and
                // statuses.
                Common.writeFile(cActivity, "notifications-"+ objChild.iStudent +".json", jaResult.toString());

                // The badge count covers every student listed in students.json, not only this
                // child; each student's Id is read as a string and parsed to an int.
                String sStudents = Common.readFile(cActivity, "students.json");

                // If students.json is missing or is not a JSON array, this throws and the result
                // is "ERROR,0", although the notification file has already been rewritten above.
                JSONArray jaStudents = new JSONArray(sStudents);
                int iUnreadNotifications = 0;

                for(int x = 0; x < jaStudents.length(); x++)
                {
                    int iStudent = Integer.valueOf(jaStudents.getJSONObject(x).getString("Id"));

                    String sStudentNotifications = Common.readFile(cActivity, "notifications-"+ iStudent + ".json");

                    if(sStudentNotifications != null && !sStudentNotifications.equalsIgnoreCase(""))
                    {
                        JSONArray jaStudentNotifications = new JSONArray(sStudentNotifications);

                        for (int iCount = 0; iCount < jaStudentNotifications.length(); iCount++)
                        {
                            String sStatus = jaStudentNotifications.getJSONObject(iCount).getString("Status");

                            if (sStatus.equalsIgnoreCase("U"))
                                iUnreadNotifications++;
                        }
                    }
                }

                // The result is "OK,<count>", for example "OK,3" for three unread entries, or
                // "ERROR,0"; onPostExecute splits it on the comma.
                return "OK,"+iUnreadNotifications;
            }
            catch(Exception exception)
            {
                return "ERROR,0";
            }
        }

        @Override
        public void onPostExecute(String sResult)
        {
            String[] saMessage = sResult.split(",");

            if(saMessage[0].equalsIgnoreCase("OK"))
            {
                // Changes the row view directly without rebinding: the unread strip is hidden and
                // the read background is set.
                itemLayout.findViewById(R.id.llStatus).setVisibility(View.GONE);
                itemLayout.setBackgroundColor(Color.parseColor("#e6e6e6"));
                // The list's copy is marked too, so the row stays read when it is bound again.
                for (Notification objItem : alNotifications)
                    if (objItem.iIndex == notificationIndex) objItem.sStatus = "R";

                // Sets the launcher icon badge to the unread total counted in doInBackground.
                ShortcutBadger.applyCount(cActivity, Integer.valueOf(saMessage[1]));
            }
            else
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            itemLayout.findViewById(R.id.llProgressBar).setVisibility(View.INVISIBLE);
        }
    }

}
