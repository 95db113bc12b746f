/*
 * Shows the comments of one question in a list, lets the user post a new comment, and opens a
 * commenter's profile when their name is tapped. The fragment must be built with newInstance,
 * which sets the question and a listener that reads containerChildManager at switch time, so that
 * manager must be set before a profile is opened. A post logs analytics events, shows the loading
 * indicator and sends the text to the server. On success, the returned comment is appended to the
 * question's own list, which the adapter shares, and the list redraws. Tapping the list or the
 * layout clears the input's focus, which hides the keyboard.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.Comment;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.User;
import com.zalrovik.zalrovik.zalroVikApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentFragment extends BaseFragment {

    private Button addCommentButton;
    private EditText commentInputText;
    private ListView commentListView;

    /**
     * Question being shown; its comments list is the same object the adapter reads, and it is
     * grown in place after a successful post.
     */
    private Question question;
    /**
     * Stored user id read in onCreateView, or -1 when none is stored; openProfile compares profile
     * ids against it.
     */
    private int userId;


    /**
     * The question is kept only in this field, not in an arguments bundle.
     */
    public static CommentFragment newInstance(Question question){
        CommentFragment fragment = new CommentFragment();
        fragment.question = question;
        // Pushes a child screen on top of the comments inside R.id.comment_layout, tagged and
        // back-stacked under its toString, so Back returns to the comments.
        fragment.fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                // Passes the manager on so the pushed screen can push further screens the same
                // way.
                baseFragment.containerChildManager = fragment.containerChildManager;
                FragmentTransaction transaction = fragment.containerChildManager.beginTransaction();
                transaction.add(R.id.comment_layout, baseFragment, baseFragment.toString());
                transaction.addToBackStack(baseFragment.toString());
                transaction.commit();
            }
        };

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        final View commentLayout = rootView.findViewById(R.id.comment_layout);

        commentListView = (ListView) rootView.findViewById(R.id.list_comments);
        addCommentButton = (Button) rootView.findViewById(R.id.add_comment_button);
        commentInputText = (EditText) rootView.findViewById(R.id.comment_input_view);
        progressBarHolder = (FrameLayout)rootView.findViewById(R.id.progressBarHolder);

        // The text is read before the input is emptied; an empty input is still sent as is.
        // Clearing focus triggers the focus listener below, which hides the keyboard.
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postComment(commentInputText.getText().toString());
                commentInputText.clearFocus();
                commentInputText.setText("");
            }
        });

        addCommentButton.setTypeface(Gotham.getInstance(getActivity()).getBoldTypeFace());
        addCommentButton.setTextSize(12);

        // On focus, the window resizes for the keyboard so the input stays visible; on focus loss,
        // the keyboard is hidden explicitly.
        commentInputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentInputText.getWindowToken(), 0);
                }
            }
        });

        // Tapping a row or the layout's background only clears focus, which reaches the hide
        // branch of the focus listener.
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (commentInputText.hasFocus()) {
                    commentInputText.clearFocus();
                }
            }
        });
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentInputText.hasFocus()) {
                    commentInputText.clearFocus();
                }
            }
        });

        //Load list of comments and display them
        CommentAdapter adapter = new CommentAdapter(question.comments);
        // The adapter holds the same list object as question.comments, so later appends appear
        // after notifyDataSetChanged.
        commentListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //Get the user id from shared preferences to tell the user's own profile apart from others
        userId = getActivity().getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE).getInt("user_id",-1);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            TabBarActivity activity = (TabBarActivity)getActivity();
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.setToolbarTitle("COMMENTS");
        }
    }

    /**
     * Analytics events are sent before the request, so they count button presses, not successful
     * posts.
     */
    private void postComment(final String commentString){
        //GA
        Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Comment")
                .setAction("Button Press")
                .setLabel("Add Comment")
                .build());
        //Flurry
        FlurryAgent.logEvent("Commented");

        ApiClient apiClient = new ApiClient(true);

        //Post the comment
        showLoadingIndicator();
        apiClient.zalroVikService.postComment(question.questionId, commentString, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // A null body skips both the list update and the toast, but still hides the
                // indicator.
                if(jsonObject != null){
                    JsonElement errorElement = jsonObject.get("error");
                    // A body with no error key, or with error 0, counts as success; for example,
                    // error 1 shows the toast instead.
                    if(errorElement == null || (errorElement != null && errorElement.getAsInt() == 0)){
                        handleCommentResponse(jsonObject);
                    } else if (getActivity() != null) {
                        Toast.makeText(getActivity(),
                                "Error creating comment, please try again later", Toast.LENGTH_LONG).show();
                    }
                }
                hideLoadingIndictator();
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),
                            "Error creating comment, please try again later", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
            }
        });
    }



    /**
     * Appends the server's comment to the question and redraws the list. When the comment object
     * is absent, neither the count nor the list changes.
     */
    private void handleCommentResponse(JsonObject jsonObject) {
        JsonObject commentJson = Utils.getJsonObjectNullSafe(jsonObject.get("comment"));

        if(commentJson != null){
            Comment comment = new Comment(commentJson);
            // Count and list grow together; for example, a question with 3 comments becomes 4 and
            // gains one row.
            question.commentCount++;
            question.comments.add(comment);
            CommentAdapter adapter = (CommentAdapter)commentListView.getAdapter();
            // This reassigns the same list the adapter already holds, which keeps the two in step.
            adapter.comments = question.comments;
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Fetches the user by id and pushes a profile screen through fragmentListener, so it opens
     * over the comments inside the comment layout.
     */
    public void openProfile(int uId){

        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUser(uId,new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                //Create User object from the returned object
                JsonObject userJson = Utils.getJsonObjectNullSafe(jsonObject.get("user"));
                // Without a user object in the reply, nothing is pushed.
                if(userJson != null){
                    User u = new User(userJson);
                    ProfileFragment profileFragment = ProfileFragment.newInstance(u);
                    profileFragment.setShowingChild(true);
                    profileFragment.toolbarTitle = "PROFILE";
                    // For example, with a stored id of 42, tapping user 42 opens the SELF view and
                    // any other id opens OTHER; with no stored id (-1), real ids get OTHER.
                    profileFragment.questionViewStyle = u.userId == userId ? Question.ViewStyle.SELF
                            : Question.ViewStyle.OTHER;
                    //Call switch fragment from here
                    fragmentListener.onSwitchFragment(profileFragment);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),
                            "Error getting user", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
            }
        });
    }

    /**
     * Binds comments to rows of a single view type; getView reads each comment by position
     * straight from comments rather than through getItem.
     */
    private class CommentAdapter extends BaseAdapter {

        /**
         * Public so handleCommentResponse can set it after a post.
         */
        public ArrayList<Comment> comments;

        public CommentAdapter(ArrayList<Comment> commentList) {
            comments = commentList;
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is given and inflates only otherwise, so every field
            // set below must be set on each call.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.comment_view, null);
            }

            final Comment comment = comments.get(position);
            GothamTextView stringTextView = (GothamTextView)v.findViewById(R.id.comment_string);
            GothamTextView timestampTextView = (GothamTextView)v.findViewById(R.id.comment_timestamp);
            RoundedImageView profileImageView = (RoundedImageView) v.findViewById(R.id.comment_profile_image);

            // A comment without a user gets an empty name, so both name spans cover zero
            // characters and the text starts with a space.
            String askerText = comment.user != null ? comment.user.name : "";
            Spannable commentText = new SpannableString(askerText + " " + comment.comment);
            // The name is light blue and the rest is gray; for example, name "Ann" and comment
            // "hi" give "Ann hi", with 0–3 blue and 3–6 gray.
            commentText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), 0 , askerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commentText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray66)), askerText.length() , commentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Only the name range is clickable, and it opens that commenter's profile.
            commentText.setSpan(new ZalroVikClickableSpan() {
                @Override
                public void onClick(View view) {
                    openProfile(comment.user.userId);
                }
            }, 0 , askerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            stringTextView.setText(commentText);
            // Without LinkMovementMethod, taps on the clickable span would not reach its onClick.
            stringTextView.setMovementMethod(LinkMovementMethod.getInstance());
            timestampTextView.setText(Utils.getRelativeTime(comment.createdOn));

            //Use Picasso to add the image to the view. (Http call happens in the background)
            if(comment.user != null){
                // The placeholder shows until the photo loads.
                Picasso.with(getActivity())
                        .load(comment.user.photoUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(profileImageView);
            } else {
                // Cancels the row's pending load and resets the image, so a recycled row does not
                // keep or later receive the previous commenter's photo.
                Picasso.with(getActivity()).cancelRequest(profileImageView);
                profileImageView.setImageResource(R.drawable.placeholder);
            }

            return v;
        }
    }
}
