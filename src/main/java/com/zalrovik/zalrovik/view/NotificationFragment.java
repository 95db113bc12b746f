/*
 * Shows the signed-in user's notifications in a list and lets the user open the question, comment
 * or profile each one refers to. The list is fetched from the server when the fragment resumes and
 * on pull-to-refresh, as long as a user is set. getNotifications sends the request, and
 * handleNotifications rebuilds the shared notifications list from the JSON reply and passes the
 * unread count to the host TabBarActivity. NotificationAdapter draws a fixed mark-all row and then
 * one row per notification, with colored clickable spans. Tapping a span asks the server to mark
 * that notification read, which reloads the list on success, and in parallel fetches the target
 * and opens it as a child fragment. Child fragments are stacked into R.id.notification_frame
 * through containerChildManager, so that manager must be set before any span or button is tapped.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.Notification;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.User;
import com.zalrovik.zalrovik.zalroVikApplication;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Relies on BaseFragment for progressBarHolder, the loading-indicator methods,
 * containerChildManager and fragmentListener. Its own state is the signed-in user, the list being
 * shown and the unread count from the last reply.
 */
public class NotificationFragment extends BaseFragment {

    /**
     * Set only by newInstance. Every server call here uses its userId, and getNotifications does
     * nothing while it is null.
     */
    protected User mUser;
    private SwipeRefreshLayout swipeLayout;
    /**
     * A single list instance shared with the adapter. It is cleared and refilled in place, never
     * replaced, so the adapter's reference to it stays valid.
     */
    private ArrayList<Notification> notifications = new ArrayList<Notification>();
    private NotificationAdapter adapter;
    private ListView notificationList;
    private View rootView;
    /**
     * Unread count taken from the last reply's num_unread field and sent to the tab bar badge.
     */
    private int numberUnread;

    /**
     * Factory used so the user and the fragment-switch listener are attached before the fragment
     * is shown. The listener reads fragment.containerChildManager when a switch happens, not here,
     * so it uses whatever manager has been set on this fragment by that time.
     */
    public static NotificationFragment newInstance(User mUser) {
        final NotificationFragment fragment = new NotificationFragment();
        fragment.mUser = mUser;

        //Make sure our controller has a reference to this so fragments can be switched
        BaseFragmentListener baseFragmentListener = new BaseFragmentListener()
        {
            @Override
            public void onSwitchFragment(BaseFragment fragmentToSwitchTo)
            {
                // The child gets this fragment's child manager, so any switch it makes stacks into
                // the same frame.
                fragmentToSwitchTo.containerChildManager = fragment.containerChildManager;
                FragmentTransaction transaction = fragment.containerChildManager.beginTransaction();
                // add, not replace, keeps this list underneath the child. The back-stack entry
                // tagged with the child's toString lets Back pop the child off again.
                transaction.add(R.id.notification_frame, fragmentToSwitchTo, fragmentToSwitchTo.toString());
                transaction.addToBackStack(fragmentToSwitchTo.toString());
                transaction.commit();
            }
        };

        // openQuestion, openProfile, openOwnProfile and openComment all switch fragments through
        // this listener.
        fragment.fragmentListener = baseFragmentListener;

        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads each time the fragment resumes, so the list and the badge match the server at
        // that moment.
        getNotifications();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        rootView.setBackgroundColor(Color.BLACK);

        // onCreateView runs before onResume, so this holder and the adapter below already exist
        // when onResume first calls getNotifications.
        progressBarHolder = (FrameLayout)rootView.findViewById(R.id.progressBarHolder);

        notificationList = (ListView)rootView.findViewById(R.id.listview_notifications);
        // The adapter holds the same ArrayList object as this fragment. Clearing and refilling
        // notifications changes what it shows once notifyDataSetChanged is called.
        adapter = new NotificationAdapter(this, notifications);
        notificationList.setAdapter(adapter);
        swipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_notifications);



        // Pull-to-refresh is enabled only while the list is scrolled fully to the top. Anywhere
        // else, a downward drag scrolls the list instead of starting a refresh.
        notificationList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
                boolean enableRefresh = false;
                // With no laid-out child the flag stays false. Row 0 is always the mark-all
                // button, so once the list is laid out it has a child even when there are no
                // notifications.
                if (notificationList != null && notificationList.getChildCount() > 0)
                {
                    // Check if the first item is already reached to top
                    boolean firstItemVisible = notificationList.getFirstVisiblePosition() == 0;
                    // Check if the top of the first item is visible
                    boolean topOfFirstVisible = notificationList.getChildAt(0).getTop() == 0;
                    // Enabling or disabling the refresh layout
                    enableRefresh = firstItemVisible && topOfFirstVisible;
                }
                // Runs on every scroll callback, so the enabled state follows the list position
                // continuously.
                swipeLayout.setEnabled(enableRefresh);
            }
        });
        // A refresh empties the list and redraws at once, leaving only the mark-all row, and
        // starts the fetch. Rows reappear when handleNotifications runs on the reply. The swipe
        // spinner stops immediately, and the loading indicator shown by getNotifications shows
        // progress instead.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                notifications.clear();
                getNotifications();
                adapter.notifications = notifications;
                adapter.notifyDataSetChanged();
                swipeLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Starts an asynchronous fetch and returns at once; results arrive later in the Retrofit
     * callbacks. Called from onResume, from pull-to-refresh, after a successful mark-as-read and
     * after mark-all.
     */
    public void getNotifications()
    {
        if (mUser != null)
        {

            showLoadingIndicator();
            // A new client is built for each request in this class.
            ApiClient client = new ApiClient(true);
            client.zalroVikService.postNotificationList(mUser.userId, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    hideLoadingIndictator();
                    handleNotifications(jsonObject);
                }

                @Override
                public void failure(RetrofitError error) {
                    // getActivity() is null once the fragment is detached, so a failure that
                    // arrives late shows no toast instead of using a missing context.
                    if (getActivity() != null) Toast.makeText(getActivity(), "Error getting notifications", Toast.LENGTH_LONG).show();
                    hideLoadingIndictator();
                }
            });

        }
    }

    /**
     * Replaces the list with the server's content. "notifications" may be a JSON array or a single
     * object, and both become list entries. If the key is absent, the list stays cleared. The
     * adapter is notified and the unread badge is updated in every case.
     */
    public void handleNotifications(JsonObject jsonObject)
    {
        // Cleared first so each reply fully replaces the list, and repeated replies never pile up
        // duplicate rows.
        notifications.clear();
        // The badge count comes from this separate field, not from counting parsed entries whose
        // unread flag is set.
        numberUnread = Utils.getIntNullSafe(jsonObject.get("num_unread"));
        JsonElement feedElem = jsonObject.get("notifications");

        if (feedElem != null)
        {
            // Anything that is not an object is read as an array. For example, a reply with three
            // objects under notifications adds three entries, and a single bare object adds one.
            if (!feedElem.isJsonObject())
            {
                JsonArray notificationList = feedElem.getAsJsonArray();
                for (JsonElement notificationElem : notificationList)
                {
                    // Each array element must be an object, because Gson's getAsJsonObject throws
                    // IllegalStateException for any other kind of element.
                    JsonObject notificationObj = notificationElem.getAsJsonObject();
                    Notification notification = new Notification(notificationObj);
                    notifications.add(notification);
                }
            }
            else
            {
                JsonObject notificationObj = feedElem.getAsJsonObject();
                Notification notification = new Notification(notificationObj);
                notifications.add(notification);
            }
        }

        // Points the adapter at the same list again and redraws; getCount then returns the list
        // size plus one.
        adapter.notifications = notifications;
        adapter.notifyDataSetChanged();

        //Tell the tabBarActivity what the unread count is so it can update the notification badge.
        TabBarActivity tabBarActivity = (TabBarActivity)getActivity();
        if (tabBarActivity != null)
            tabBarActivity.updateNotificationBadgeWithCount(numberUnread);
    }

    /**
     * An inner class, so its click handlers can call the fragment's markAsRead, the open methods
     * and markAllAsRead directly. Row 0 is the mark-all button, and row n shows
     * notifications.get(n - 1).
     */
    private class NotificationAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * The same list object as the fragment's field; handleNotifications and the refresh
         * listener assign it again on each update.
         */
        public ArrayList<Notification> notifications;

        public NotificationAdapter(NotificationFragment notificationFragment, ArrayList<Notification> items) {
            // The context is captured once, here. The adapter is created in onCreateView, while
            // the fragment is attached to its activity.
            this.mContext = notificationFragment.getActivity();
            this.notifications = items;
        }

        /**
         * For example, 3 notifications give 4 rows at positions 0 to 3, and an empty list still
         * gives the single mark-all row.
         */
        @Override
        public int getCount()
        {
            // The first row is always the mark-all button
            return this.notifications.size() + 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2; //Mark-all button and notification rows
        }


        @Override
        public int getItemViewType(int position)
        {
            // Position 0 is type 0 (mark-all) and every later position is type 1. ListView only
            // recycles a view into a row of the same type, so a recycled convertView always has
            // the right layout.
            return position > 0 ? 1 : 0;
        }

        @Override
        public Object getItem(int i) {
            // getView addresses rows only by position, so no item object or stable id is returned.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final int viewType = getItemViewType(position);

            // A recycled convertView is reused as it is. The binding below therefore has to reset
            // anything an earlier row may have left behind, such as the background color, text and
            // click handlers.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (viewType)
                {
                    case 0:
                        // Inflated with a null parent, so the inflater does not apply layout
                        // params from the row XML's root element.
                        convertView = inflater.inflate(R.layout.notification_mark_all, null);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.notification_layout, null);
                        break;
                }
            }

            // Binding runs the same way for fresh and recycled views.
            switch (viewType)
            {
                case 0:
                    LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.mark_all_button);
                    // Each bind sets a new listener that replaces the previous one.
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            markAllAsRead();
                        }
                    });
                    break;
                case 1:
                    // Offset by one because position 0 is the mark-all row; for example, position
                    // 1 shows notifications.get(0).
                    final Notification notification = notifications.get(position - 1);

                    final GothamTextView metaDataTextView = (GothamTextView)convertView.findViewById(R.id.notification_metadata_textview);
                    final GothamTextView bodyTextView = (GothamTextView)convertView.findViewById(R.id.notification_body_textview);

                    final ImageView notificationIconView = (ImageView)convertView.findViewById(R.id.notification_image);

                    RelativeLayout relLayout = (RelativeLayout)convertView.findViewById(R.id.notification_layout);
                    // Set on every bind, because a recycled row could still carry the unread color
                    // of a different notification.
                    relLayout.setBackgroundColor(getResources().getColor(notification.unread ? R.color.unread : R.color.white));

                    // Start and end offsets of the colored ranges; each end is its start plus the
                    // length of the matched text.
                    int meta_start_idx = 0, meta_end_idx = 0;
                    int body_start_idx = 0, body_end_idx = 0;
                    String metaText;

                    // A type id with no constant (null) sets no text.
                    if (notification.typeId != null) switch (notification.typeId)
                    {
                        case IN_APP_VOTED:
                            // indexOf below finds the first occurrence of each piece. For example,
                            // a 3-character subjectName followed by " answered your question "
                            // makes a 27-character prefix, so a 4-character title spans offsets 27
                            // to 31.
                            String bodyText = notification.subjectName + " answered your question " + notification.questionTitle;

                            metaText = Utils.getRelativeTime(notification.notificationDate) + " \u00B7 " + "Show Question";
                            notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_answered));

                            //Color and make the question title span clickable
                            body_start_idx = bodyText.indexOf(notification.questionTitle);
                            body_end_idx = body_start_idx + notification.questionTitle.length();
                            Spannable sb = new SpannableString(bodyText);
                            // SPAN_EXCLUSIVE_EXCLUSIVE keeps each span to exactly the matched
                            // range, so text inserted at its edges would not take the color.
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The color span and the click span cover the same range. A tap marks
                            // the notification read and opens the question as two separate
                            // requests, neither waiting for the other.
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openQuestion(notification.questionId);
                                }
                            }, body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            //Color and make the profile name span clickable
                            int prof_start_idx = bodyText.indexOf(notification.subjectName);
                            int prof_end_idx = prof_start_idx + notification.subjectName.length();
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), prof_start_idx, prof_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openProfile(notification.subjectUserId);
                                }
                            }, prof_start_idx, prof_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            bodyTextView.setText(sb);
                            // LinkMovementMethod sends taps on the TextView to its clickable
                            // spans. Without it the spans would still be colored but would not
                            // respond to taps.
                            bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

                            //Set span and text for metadata
                            meta_start_idx = metaText.indexOf("Show Question");
                            meta_end_idx = meta_start_idx + "Show Question".length();
                            // sb is reused for the metadata line; the body view already holds the
                            // previous spannable.
                            sb = new SpannableString(metaText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openQuestion(notification.questionId);
                                }
                            }, meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            metaDataTextView.setText(sb);
                            metaDataTextView.setMovementMethod(LinkMovementMethod.getInstance());
                            break;

                        case IN_APP_COMMENTED:
                            // The comment text is quoted inside the body, and three ranges are
                            // made clickable: the title, the comment and the subject's name.
                            bodyText = notification.subjectName + " commented \"" + notification.commentText + "\" on your question: " + notification.questionTitle;
                            metaText = Utils.getRelativeTime(notification.notificationDate) + " \u00B7 " + "Show Comment";
                            notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_commented));

                            //Color and make the question title span clickable
                            body_start_idx = bodyText.indexOf(notification.questionTitle);
                            body_end_idx = body_start_idx + notification.questionTitle.length();
                            sb = new SpannableString(bodyText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openQuestion(notification.questionId);
                                }
                            }, body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            //Color and make the comment span clickable
                            int com_start_idx = bodyText.indexOf(notification.commentText);
                            int com_end_idx = com_start_idx + notification.commentText.length();
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), com_start_idx, com_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    // The comment range and the Show Comment link open
                                    // CommentFragment for the question, while the title range
                                    // opens the question itself.
                                    openComment(notification.questionId);
                                }
                            }, com_start_idx, com_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            //Color and make the profile span clickable
                            prof_start_idx = bodyText.indexOf(notification.subjectName);
                            prof_end_idx = prof_start_idx + notification.subjectName.length();
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), prof_start_idx, prof_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openProfile(notification.subjectUserId);
                                }
                            }, prof_start_idx, prof_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            bodyTextView.setText(sb);
                            bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

                            //Set span and text for metadata
                            meta_start_idx = metaText.indexOf("Show Comment");
                            meta_end_idx = meta_start_idx + "Show Comment".length();
                            sb = new SpannableString(metaText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openComment(notification.questionId);
                                }
                            }, meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            metaDataTextView.setText(sb);
                            metaDataTextView.setMovementMethod(LinkMovementMethod.getInstance());
                            break;

                        case IN_APP_CLOSED:
                            // The wording depends on whether the recipient asked the question;
                            // otherwise the recipient is addressed as someone who answered it.
                            String nQuestionText =  notification.askerId == notification.recipientId ? "Your question: " : "The question you answered: ";
                            bodyText = nQuestionText + notification.questionTitle + " is now closed.";
                            metaText = Utils.getRelativeTime(notification.notificationDate) + " \u00B7 " + "Show Question";
                            notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_closed));

                            // In this text only the title is clickable, because the body names no
                            // subject user.
                            body_start_idx = bodyText.indexOf(notification.questionTitle);
                            body_end_idx = body_start_idx + notification.questionTitle.length();
                            sb = new SpannableString(bodyText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openQuestion(notification.questionId);
                                }
                            }, body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            bodyTextView.setText(sb);
                            bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

                            //Set span and text for metadata
                            meta_start_idx = metaText.indexOf("Show Question");
                            meta_end_idx = meta_start_idx + "Show Question".length();
                            sb = new SpannableString(metaText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openQuestion(notification.questionId);
                                }
                            }, meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            metaDataTextView.setText(sb);
                            metaDataTextView.setMovementMethod(LinkMovementMethod.getInstance());
                            break;

                        // The reputation change sets both the icon and the wording: +5 gives
                        // "increased 5 points!", +1 "increased 1 point!", -3 "decreased 3
                        // points.", -1 "decreased 1 point.", and 0 "stayed the same.".
                        case IN_APP_GRADED:

                            // This starting value is always overwritten by one branch of the chain
                            // below.
                            String repString = ".";

                            if (notification.reputationDelta > 1)
                            {
                                notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_correct));
                                repString = "increased " + notification.reputationDelta + " points!";
                            }
                            else if (notification.reputationDelta == 1)
                            {
                                notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_correct));
                                repString = "increased 1 point!";
                            }
                            else if (notification.reputationDelta < -1)
                            {
                                notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_incorrect));
                                // Math.abs turns the negative delta into a positive count for the
                                // text, so -3 reads as "decreased 3 points.".
                                repString = "decreased " + Math.abs(notification.reputationDelta) + " points.";
                            }
                            else if (notification.reputationDelta == -1)
                            {
                                notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_incorrect));
                                repString = "decreased 1 point.";
                            }
                            else
                            {
                                notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_notgraded));
                                repString = "stayed the same.";
                            }

                            bodyText = "Your answer on the question " + notification.questionTitle + " has been graded. Your reputation has " + repString;
                            metaText = Utils.getRelativeTime(notification.notificationDate) + " \u00B7 " + "Show Question";


                            //Color and make the question title span clickable
                            body_start_idx = bodyText.indexOf(notification.questionTitle);
                            body_end_idx = body_start_idx + notification.questionTitle.length();
                            sb = new SpannableString(bodyText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openQuestion(notification.questionId);
                                }
                            }, body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            //Color and make the reputation span clickable
                            int rep_start_idx = bodyText.indexOf(repString);
                            int rep_end_idx = rep_start_idx + repString.length();
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), rep_start_idx, rep_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openOwnProfile();
                                }
                            }, rep_start_idx, rep_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            bodyTextView.setText(sb);
                            bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

                            //Set span and text for metadata
                            meta_start_idx = metaText.indexOf("Show Question");
                            meta_end_idx = meta_start_idx + "Show Question".length();
                            sb = new SpannableString(metaText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openQuestion(notification.questionId);
                                }
                            }, meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            metaDataTextView.setText(sb);
                            metaDataTextView.setMovementMethod(LinkMovementMethod.getInstance());
                            break;

                        case IN_APP_FOLLOWED:
                            // Both the follower's name and the Show Profile link open the
                            // follower's profile.
                            bodyText = notification.subjectName + " started following you.";
                            metaText = Utils.getRelativeTime(notification.notificationDate) + " \u00B7 " + "Show Profile";
                            notificationIconView.setImageDrawable(getResources().getDrawable(R.drawable.notif_followed));

                            body_start_idx = bodyText.indexOf(notification.subjectName);
                            body_end_idx = body_start_idx + notification.subjectName.length();
                            sb = new SpannableString(bodyText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openProfile(notification.subjectUserId);
                                }
                            }, body_start_idx, body_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            bodyTextView.setText(sb);
                            bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

                            //Set span and text for metadata
                            meta_start_idx = metaText.indexOf("Show Profile");
                            meta_end_idx = meta_start_idx + "Show Profile".length();
                            sb = new SpannableString(metaText);
                            sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)), meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ZalroVikClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    markAsRead(notification.notificationId);
                                    openProfile(notification.subjectUserId);
                                }
                            }, meta_start_idx, meta_end_idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            metaDataTextView.setText(sb);
                            metaDataTextView.setMovementMethod(LinkMovementMethod.getInstance());

                            break;

                    }
            }

            // Returns the view it received when recycled, now bound to this position.
            return convertView;
        }
    }

    /**
     * Fetches the question by id. If the reply holds a question object, SingleQuestionFragment is
     * opened on top of the list; a reply without one changes nothing on screen.
     */
    public void openQuestion(final int qId)
    {
        ApiClient client = new ApiClient(true);
        client.zalroVikService.getQuestion(qId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                JsonObject questionJson = Utils.getJsonObjectNullSafe(jsonObject.get("question"));

                if (questionJson != null)
                {
                    // Built with mUser's id and the SELF view style, so mUser must be set when the
                    // reply arrives.
                    Question q = new Question(questionJson, false, mUser.userId, Question.ViewStyle.SELF);
                    SingleQuestionFragment nextFragment = SingleQuestionFragment.newInstance(q);
                    nextFragment.setShowingChild(true);
                    nextFragment.toolbarTitle = "NOTIFICATIONS";
                    // This is the listener set in newInstance, which adds the child to
                    // R.id.notification_frame and the back stack.
                    fragmentListener.onSwitchFragment(nextFragment);
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (getActivity() != null) Toast.makeText(getActivity(), "Error getting question", Toast.LENGTH_LONG).show();
                hideLoadingIndictator();
            }
        });
    }

    /**
     * Fetches the user by id and opens their ProfileFragment if the reply contains a user object.
     */
    public void openProfile(final int uId)
    {
        ApiClient client = new ApiClient(true);
        client.zalroVikService.getUser(uId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                JsonObject userJson = Utils.getJsonObjectNullSafe(jsonObject.get("user"));
                if (userJson != null)
                {
                    User u = new User(userJson);
                    ProfileFragment nextFragment = ProfileFragment.newInstance(u);
                    nextFragment.setShowingChild(true);
                    nextFragment.toolbarTitle = "PROFILE";
                    // SELF when the fetched user is the signed-in user, OTHER for anyone else.
                    nextFragment.questionViewStyle = (u.userId == mUser.userId ? Question.ViewStyle.SELF : Question.ViewStyle.OTHER);
                    fragmentListener.onSwitchFragment(nextFragment);
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (getActivity() != null) Toast.makeText(getActivity(), "Error getting user", Toast.LENGTH_LONG).show();
                hideLoadingIndictator();
            }
        });
    }

    /**
     * Uses the in-memory mUser, so no request is made. Does nothing when mUser is null.
     */
    public void openOwnProfile()
    {
        if (mUser != null)
        {
            ProfileFragment nextFragment = ProfileFragment.newInstance(mUser);
            nextFragment.setShowingChild(true);
            nextFragment.toolbarTitle = "PROFILE";
            nextFragment.questionViewStyle = Question.ViewStyle.SELF;
            fragmentListener.onSwitchFragment(nextFragment);
        }
    }

    /**
     * The same fetch as openQuestion, but it opens CommentFragment for the question instead of
     * SingleQuestionFragment.
     */
    public void openComment(final int qId)
    {
        ApiClient client = new ApiClient(true);
        client.zalroVikService.getQuestion(qId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                JsonObject questionJson = Utils.getJsonObjectNullSafe(jsonObject.get("question"));

                if (questionJson != null)
                {
                    Question q = new Question(questionJson, false, mUser.userId, Question.ViewStyle.SELF);
                    CommentFragment nextFragment = CommentFragment.newInstance(q);
                    nextFragment.setShowingChild(true);
                    nextFragment.toolbarTitle = "NOTIFICATIONS";
                    fragmentListener.onSwitchFragment(nextFragment);
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (getActivity() != null) Toast.makeText(getActivity(), "Error getting question", Toast.LENGTH_LONG).show();
                hideLoadingIndictator();
            }
        });
    }

    /**
     * Sends the read flag for one notification. The HTTP call can succeed while the JSON status
     * field reports a failure, so both paths show a toast. Only a status of 200 reloads the list,
     * which redraws the row without the unread color and updates the badge.
     */
    public void markAsRead(int nId)
    {
        ApiClient client = new ApiClient(true);
        client.zalroVikService.postMarkAsRead(nId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                int status = Utils.getIntNullSafe(jsonObject.get("status"));
                if (status != 200)
                {
                    if (getActivity() != null) Toast.makeText(getActivity(), "Error marking notification as read", Toast.LENGTH_LONG).show();
                    hideLoadingIndictator();
                }
                else
                    getNotifications();
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (getActivity() != null) Toast.makeText(getActivity(), "Error marking notification as read", Toast.LENGTH_LONG).show();
                hideLoadingIndictator();
            }
        });
    }

    /**
     * Records the tap in Flurry and in the app's Google Analytics tracker. It then asks the server
     * to mark all of mUser's notifications read and reloads the list on success.
     */
    public void markAllAsRead()
    {
        showLoadingIndicator();

        FlurryAgent.logEvent("Marked_All_As_Read");

        // getActivity() is used without a null check here, so this method requires the fragment to
        // be attached to its activity.
        Tracker t = ((zalroVikApplication)(this.getActivity().getApplication())).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Notification")
                .setAction("Button Press")
                .setLabel("Clear All Notifications")
                .build());

        ApiClient client = new ApiClient(true);
        // Needs mUser to be set, because its userId selects the notifications to mark.
        client.zalroVikService.getMarkAllAsRead(mUser.userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // Hides the indicator and then reloads; getNotifications shows the indicator again
                // for its own fetch while mUser is set.
                hideLoadingIndictator();
                getNotifications();
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (getActivity() != null) Toast.makeText(getActivity(), "Error marking all notifications as read", Toast.LENGTH_LONG).show();
                hideLoadingIndictator();
            }
        });
    }
}
