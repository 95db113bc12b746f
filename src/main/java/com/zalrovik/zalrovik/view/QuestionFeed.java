/*
 * Feeds a scrolling list of questions. An optional header row at position 0 is either an
 * ask-a-question button or a profile summary, and every later row is a question card. getCount and
 * getItemViewType reserve the header slot, then map each list position to a question index and
 * choose one of seven layouts from the option count and grading state. getView inflates or reuses
 * a row and then binds the asker, title, photo, answer taps, data toggle, comments, status icon
 * and graded summary. For the profile header it binds the name, counts, ranks and action buttons.
 * Taps go to the two callback interfaces; touchedAnswerOption changes the question's selection
 * state and sends a vote once the required number of answers is picked.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.support.v4.util.Pair;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.model.AnswerOption;
import com.zalrovik.zalrovik.model.LeaderboardRank;
import com.zalrovik.zalrovik.model.LeaderboardUser;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

/**
 * A BaseAdapter whose header row and question rows share a single position space, so every
 * position lookup goes through the same one-slot offset.
 */
public class QuestionFeed extends BaseAdapter {
    private Context mContext;
    /**
     * Public and read directly on each bind, so a caller can replace or change its contents and
     * then refresh the list; the adapter keeps no copy.
     */
    public ArrayList<Question> questions;
    /**
     * Passed to every QuestionView built during binding; the adapter itself reads it nowhere else.
     */
    private int profileUserId;
    /**
     * Compared with profileUser.userId to pick "YOUR" or "THEIR" wording and the logout icon;
     * question rows read the account id from preferences instead.
     */
    private int accountUserId;
    private QuestionFeedInterface questionFeedInterface;
    /**
     * Either flag being true adds the header row at position 0; when both are true, the
     * ask-a-question layout wins over the profile layout.
     */
    public boolean enableQuestionAsk = true;
    public boolean enableProfileView = false;
    /**
     * Read with equals() while binding graded rows, so it needs a value before any graded row is
     * drawn; it is also copied into every QuestionView.
     */
    public Question.ViewStyle viewStyle;

    /**
     * Only read when the profile header is shown; its name, photo, counts and id fill that row.
     */
    public User profileUser;
    /**
     * When null, the overall rank shows "N/A" and that panel gets no click handler.
     */
    public LeaderboardUser overallUser;
    /**
     * A null value or an empty leaderboardName both lead to "N/A" and no click handler.
     */
    public LeaderboardRank customLeaderboardRank;
    /**
     * Decides which activity panel in the profile header is highlighted; it starts on ASKED and
     * changes when another panel is tapped.
     */
    public ProfileFragment.ActivityType selectedActivity = ProfileFragment.ActivityType.ASKED;

    private ProfileInterface profileInterface;

    /**
     * Stores the list by reference along with the two user ids and the feed callback; the profile
     * callback is set later through setProfileInterface.
     */
    public QuestionFeed(Context c, ArrayList<Question> q, int pUserId, int aUserId,
                        QuestionFeedInterface qInterface) {
        mContext = c;
        questions = q;
        profileUserId = pUserId;
        accountUserId = aUserId;
        questionFeedInterface = qInterface;
    }

    /**
     * Must be set before any tap in the profile header, because every header click handler calls
     * this interface.
     */
    public void setProfileInterface(ProfileInterface pi){
        profileInterface = pi;
    }

    /**
     * Example: 5 questions with a header enabled give a count of 6, and the same questions with no
     * header give 5.
     */
    public int getCount() {
        return questions.size() + ((enableQuestionAsk || enableProfileView) ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        //two option, three option, four option not graded, three option graded, four option graded, profile and question ask
        return 7;
    }


    /**
     * Example with the header on: position 3 maps to question index 2. If that question has three
     * options and is GRADED with hasRepChange, the type is 4; otherwise it is 1.
     */
    public int getItemViewType(int position) {
        int itemViewType;
        if (position == 0 && (enableQuestionAsk || enableProfileView)) {
            itemViewType = 6;
        } else {
            // Removes the header slot so that list positions line up with indexes into questions.
            int adjustedPosition = position - ((enableQuestionAsk || enableProfileView) ? 1 : 0);
            Question q = questions.get(adjustedPosition);
            // A graded question only gets the graded layout when it also has a reputation change;
            // otherwise it uses the plain layout for its option count.
            boolean gradedLayout = q.questionStatus == Question.QuestionStatus.GRADED && q.hasRepChange;
            switch (q.answerOptions.size()) {
                case 2:
                    itemViewType = gradedLayout ? 3 : 0;
                    break;
                case 3:
                    itemViewType = gradedLayout ? 4 : 1;
                    break;
                case 4:
                    itemViewType = gradedLayout ? 5 : 2;
                    break;
                // Option counts other than 2, 3 or 4 fall back to the two-option layouts.
                default:
                    itemViewType = gradedLayout ? 3 : 0;
            }
        }
        return itemViewType;
    }

    /**
     * Returns null and 0 for every position, so callers must read questions directly instead of
     * going through getItem or getItemId.
     */
    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * The list reuses a row only for the same view type, so a non-null convertView already holds
     * the layout this position needs and is rebound instead of inflated again.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final int itemViewType = getItemViewType(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (itemViewType) {
                case 0:
                    convertView = inflater.inflate(R.layout.question_not_graded_two_options, null);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.question_not_graded_three_options, null);
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.question_not_graded_four_options, null);
                    break;
                case 3:
                    convertView = inflater.inflate(R.layout.question_graded_two_options, null);
                    break;
                case 4:
                    convertView = inflater.inflate(R.layout.question_graded_three_options, null);
                    break;
                case 5:
                    convertView = inflater.inflate(R.layout.question_graded_four_options, null);
                    break;
                case 6:
                    // Type 6 covers both header kinds, so the layout choice repeats the flag order
                    // used in binding: the ask layout when enableQuestionAsk is set, the profile
                    // layout otherwise.
                    if (enableQuestionAsk) {
                        convertView = inflater.inflate(R.layout.question_ask_question, null);
                    } else {
                        convertView = inflater.inflate(R.layout.profile_profile_view, null);
                    }
                    break;
                default:
                    convertView = inflater.inflate(R.layout.question_not_graded_two_options, null);
            }
        }
        // Question rows run the long binding path; the header branch below handles position 0.
        if (itemViewType != 6) {
            int adjustedPosition = position - ((enableQuestionAsk || enableProfileView) ? 1 : 0);

            //takes item in array, sets text/id on view widgets
            final Question q = questions.get(adjustedPosition);

            // The account id for question rows comes from the private "MyPreferences" store and
            // falls back to -1 when no "user_id" is saved.
            SharedPreferences preferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            Integer accountUserId = preferences.getInt("user_id", -1);

            View questionDetailsView = convertView.findViewById(R.id.question_details);
            GothamTextView questionTitleView = (GothamTextView) convertView.findViewById(R.id.question_question);
            GothamTextView askerView = (GothamTextView) convertView.findViewById(R.id.question_asker);
            if (q.asker != null) {
                // Questions the account user asked get their own label, white title text and a
                // blue bordered background. Others get the light background, black title and a
                // clickable asker name.
                if (q.asker.userId == accountUserId) {
                    askerView.setText("YOU ASKED:");
                    askerView.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
                    askerView.setTextSize(13);
                    askerView.setTextColor(mContext.getResources().getColor(R.color.white));
                    questionDetailsView.setBackgroundResource(R.drawable.bgblueborderdd);
                    questionTitleView.setTextColor(mContext.getResources().getColor(R.color.white));
                } else {
                    askerView.setTypeface(Gotham.getInstance(mContext).getBookTypeFace());
                    askerView.setTextSize(13);
                    questionDetailsView.setBackgroundResource(R.drawable.bgf8borderdd);
                    questionTitleView.setTextColor(mContext.getResources().getColor(R.color.black));
                    // Builds, for example, "JO ASKS:". indexOf finds the name at 0, so the
                    // clickable light blue span covers 0..2 and the gray span covers the rest,
                    // 2..8.
                    String asker = q.asker.name.toUpperCase();
                    String askerText = asker + " ASKS:";
                    askerText = askerText.toUpperCase();
                    int name_start_idx = askerText.indexOf(asker);
                    int name_end_idx = name_start_idx + asker.length();
                    Spannable askerSpan = new SpannableString(askerText);
                    // The click span holds the question, so tapping the name opens the profile of
                    // that asker even after the row is reused for another question.
                    askerSpan.setSpan(new ZalroVikClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            questionFeedInterface.openProfileFromQuestionAsker(q.asker.userId);
                        }
                    }, name_start_idx, name_end_idx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    askerSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_blue)),
                            name_start_idx, name_end_idx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    askerSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.gray99)),
                            name_end_idx, askerText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    askerView.setText(askerSpan);
                    // LinkMovementMethod lets the clickable span receive taps; without it the name
                    // would not respond.
                    askerView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                // Questions with no asker are shown as asked by the app itself, with a local
                // placeholder image further down.
                askerView.setText("ZALROVIK ASKS:");
                askerView.setTypeface(Gotham.getInstance(mContext).getBookTypeFace());
                askerView.setTextSize(13);
                questionDetailsView.setBackgroundResource(R.drawable.bgf8borderdd);
                askerView.setTextColor(mContext.getResources().getColor(R.color.gray99));
                questionTitleView.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            questionTitleView.setText(q.question);

            // Picasso loads the asker photo asynchronously and shows a placeholder until it
            // arrives; questions with no asker show a fixed drawable.
            ImageView profileImageView = (ImageView) convertView.findViewById(R.id.question_profile_image);
            if (q.asker != null) {
                Picasso.with(mContext).load(q.asker.photoUrl).placeholder(R.drawable.placeholder).into(profileImageView);
            } else {
                profileImageView.setImageResource(R.drawable.placeholder_zalrovik);
            }

            AnswerOptionView topLeftView = (AnswerOptionView) convertView.findViewById(R.id.top_left_answeroptionview);
            AnswerOptionView topRightView = (AnswerOptionView) convertView.findViewById(R.id.top_right_answeroptionview);
            AnswerOptionView bottomLeftView = (AnswerOptionView) convertView.findViewById(R.id.bottom_left_answeroptionview);
            AnswerOptionView bottomRightView = (AnswerOptionView) convertView.findViewById(R.id.bottom_right_answeroptionview);

            // The option views are gathered in layout order, and each one's index is the position
            // passed to touchedAnswerOption. That index picks the matching entry in
            // q.answerOptions.
            ArrayList<AnswerOptionView> optionViews = new ArrayList<>();
            // A fresh QuestionView is built on every bind and keeps the display mode state for
            // this row's option views and the toggle handler.
            final QuestionView questionSelectionView = new QuestionView(mContext, q, profileUserId);
            questionSelectionView.questionViewStyle = viewStyle;

            // Layouts with fewer options leave some answer views out, so each corner is only wired
            // up when its view exists.
            if (topLeftView != null) {
                optionViews.add(topLeftView);
                ImageView optionImageView = (ImageView) topLeftView.findViewById(R.id.answer_option_image_view);
                optionImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        touchedAnswerOption(mContext, q, questionSelectionView, 0);
                    }
                });
            }
            if (topRightView != null) {
                optionViews.add(topRightView);
                ImageView optionImageView = (ImageView) topRightView.findViewById(R.id.answer_option_image_view);
                optionImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        touchedAnswerOption(mContext, q, questionSelectionView, 1);
                    }
                });
            }
            if (bottomLeftView != null) {
                optionViews.add(bottomLeftView);
                ImageView optionImageView = (ImageView) bottomLeftView.findViewById(R.id.answer_option_image_view);
                optionImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        touchedAnswerOption(mContext, q, questionSelectionView, 2);
                    }
                });
            }
            if (bottomRightView != null) {
                optionViews.add(bottomRightView);
                ImageView optionImageView = (ImageView) bottomRightView.findViewById(R.id.answer_option_image_view);
                optionImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        touchedAnswerOption(mContext, q, questionSelectionView, 3);
                    }
                });
            }
            // Hands the collected option views to the QuestionView so that its later state updates
            // redraw these views.
            questionSelectionView.updateSelectionView(optionViews);

            final GothamTextView toggleView = (GothamTextView) convertView.findViewById(R.id.question_toggle);
            // The label names the alternate data set. Open and closed questions toggle between
            // votes and projections; graded and ungradable ones toggle between votes and
            // statlines. A status code with no constant (null) leaves the label as it is.
            if (q.questionStatus != null) switch (q.questionStatus) {
                case OPEN:
                case CLOSED:
                    toggleView.setText("SHOW PROJECTIONS");
                    break;
                case GRADED:
                case NOTGRADABLE:
                    toggleView.setText("SHOW STATLINES");
                    break;
            }

            // Each tap flips the display between votes and the alternate data set, asks the
            // QuestionView to redraw, and changes the label to name the data not shown.
            toggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (q.questionStatus != null) switch (q.questionStatus) {
                        case OPEN:
                        case CLOSED:
                            // The display mode is kept in the QuestionView, so it resets when the
                            // row is rebound and a new QuestionView is built.
                            if (questionSelectionView.textDisplay.equals(QuestionView.TextDisplay.VOTES)) {
                                questionSelectionView.textDisplay = QuestionView.TextDisplay.PROJECTIONS;
                                questionSelectionView.updateAnswerOptionViewStates(q);
                                toggleView.setText("SHOW VOTES");
                            } else {
                                questionSelectionView.textDisplay = QuestionView.TextDisplay.VOTES;
                                questionSelectionView.updateAnswerOptionViewStates(q);
                                toggleView.setText("SHOW PROJECTIONS");
                            }
                            break;
                        case GRADED:
                        case NOTGRADABLE:
                            if (questionSelectionView.textDisplay.equals(QuestionView.TextDisplay.VOTES)) {
                                questionSelectionView.textDisplay = QuestionView.TextDisplay.STATLINES;
                                questionSelectionView.updateAnswerOptionViewStates(q);
                                toggleView.setText("SHOW VOTES");
                            } else {
                                questionSelectionView.textDisplay = QuestionView.TextDisplay.VOTES;
                                questionSelectionView.updateAnswerOptionViewStates(q);
                                toggleView.setText("SHOW STATLINES");
                            }
                            break;
                    }
                }
            });

            // The label carries the count only when it is positive: 3 comments give "COMMENTS(3)",
            // and 0 gives "COMMENTS".
            final GothamTextView commentsView = (GothamTextView) convertView.findViewById(R.id.question_comments);
            String cString = "COMMENTS";
            if (q.commentCount > 0) {
                cString = cString + "(" + String.valueOf(q.commentCount) + ")";
            }
            commentsView.setText(cString);

            commentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    questionFeedInterface.viewComments(q);
                }
            });

            // A null status leaves whatever icon the reused row already showed.
            ImageView statusView = (ImageView) convertView.findViewById(R.id.question_status_image_view);
            if (q.questionStatus != null) switch (q.questionStatus) {
                case OPEN:
                    statusView.setImageResource(R.drawable.open);
                    break;
                case CLOSED:
                    statusView.setImageResource(R.drawable.closed);
                    break;
                case NOTGRADABLE:
                    statusView.setImageResource(R.drawable.ungraded);
                    break;
                case GRADED:
                    statusView.setImageResource(R.drawable.graded);
                    break;
            }
            // Types 3 to 5 are the graded layouts, which add the vote summary and reputation
            // panel.
            if (itemViewType > 2 && itemViewType < 6) {
                GothamTextView voteTitleTextView = (GothamTextView) convertView.findViewById(R.id.graded_vote_title_textview);
                GothamTextView voteTextView = (GothamTextView) convertView.findViewById(R.id.graded_vote_option_textview);
                GothamTextView reputationTitleTextView = (GothamTextView) convertView.findViewById(R.id.graded_reputation_title_textview);
                GothamTextView reputationTextView = (GothamTextView) convertView.findViewById(R.id.graded_reputation_change_textview);
                View reputationView = convertView.findViewById(R.id.graded_reputation_layout);

                // SELF wording and the selection flag below both depend on viewStyle, so the
                // summary shows either the account user's picks or the profile user's picks.
                if (viewStyle.equals(Question.ViewStyle.SELF)) {
                    voteTitleTextView.setText("YOU VOTED");
                } else {
                    voteTitleTextView.setText("THEY VOTED");
                }

                reputationTitleTextView.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
                reputationTitleTextView.setTextSize(10);

                // Each pair holds the start and end character offsets of one selected option name.
                // Offsets are kept for both the full and the abbreviated text, because which text
                // is shown is only known after measuring.
                ArrayList<Pair<Integer, Integer>> fullCorrectLocations = new ArrayList<>();
                ArrayList<Pair<Integer, Integer>> fullWrongLocations = new ArrayList<>();
                ArrayList<Pair<Integer, Integer>> abbrCorrectLocations = new ArrayList<>();
                ArrayList<Pair<Integer, Integer>> abbrWrongLocations = new ArrayList<>();
                String fullText = "";
                String abbrText = "";
                boolean first = true;

                // Builds two comma-separated strings from the selected options. The full one uses
                // whole names and the short one uses each name's last word, and every range is
                // recorded as correct or wrong.
                for (AnswerOption answerOption : q.answerOptions) {
                    boolean userSelected;
                    if (viewStyle.equals(Question.ViewStyle.SELF)) {
                        userSelected = answerOption.accountSelected;
                    } else {
                        userSelected = answerOption.profileSelected;
                    }
                    if (userSelected) {
                        // Splitting on spaces gives the last word for the short form; a name with
                        // no space is used whole.
                        String[] nameArray = answerOption.name.split(" ");
                        // The first selected option adds no separator. Later ones append ", "
                        // before their offsets are taken, so the ranges skip the commas.
                        if (first) {
                            fullText = "";
                            abbrText = "";
                            first = false;
                        } else {
                            fullText = fullText + ", ";
                            abbrText = abbrText + ", ";
                        }

                        // Example: "North Side" (correct) then "West End" (wrong) give full ranges
                        // (0,10) green and (12,20) red, and short text "Side, End" with ranges
                        // (0,4) and (6,9).
                        if (answerOption.isAnswer) {
                            fullCorrectLocations.add(new Pair<>(fullText.length(), fullText.length() + answerOption.name.length()));
                            abbrCorrectLocations.add(new Pair<>(abbrText.length(), abbrText.length() + nameArray[nameArray.length - 1].length()));
                        } else {
                            fullWrongLocations.add(new Pair<>(fullText.length(), fullText.length() + answerOption.name.length()));
                            abbrWrongLocations.add(new Pair<>(abbrText.length(), abbrText.length() + nameArray[nameArray.length - 1].length()));
                        }
                        fullText = fullText + answerOption.name;
                        abbrText = abbrText + nameArray[nameArray.length - 1];
                    }
                }

                // The label width is derived from the parent list's current width. Example: if
                // 20dp is 60px and the parent is 1080px, the segment is (1080-60)*0.6 = 612 and
                // the label is 552.
                float par_width = parent.getWidth();
                float segment_width = (par_width - Utils.pxFromDp(mContext, 20)) * 0.6f;
                float label_width = segment_width - Utils.pxFromDp(mContext, 20);

                // Measures the full text with the Book typeface at size 12 so it can be compared
                // with the available label width.
                Paint p = new Paint();
                p.setTypeface(Gotham.getInstance(mContext).getBookTypeFace());
                p.setTextSize(12);
                float textWidth = p.measureText(fullText);

                Spannable spannableVote;
                boolean fullVersion;
                // The measured width is passed through Utils.pxFromDp before it is compared; if it
                // exceeds the label width, the short text and its offsets are used.
                if (Utils.pxFromDp(mContext, textWidth) > label_width) {
                    spannableVote = new SpannableString(abbrText);
                    fullVersion = false;
                } else {
                    spannableVote = new SpannableString(fullText);
                    fullVersion = true;
                }

                // Only the ranges recorded for the chosen text are applied, because the two sets
                // of offsets differ once names are shortened.
                if (fullVersion) {
                    for (Pair<Integer, Integer> correctLocation : fullCorrectLocations) {
                        spannableVote.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.green_button)),
                                correctLocation.first, correctLocation.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    for (Pair<Integer, Integer> wrongLocation : fullWrongLocations) {
                        spannableVote.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red_button)),
                                wrongLocation.first, wrongLocation.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    for (Pair<Integer, Integer> correctLocation : abbrCorrectLocations) {
                        spannableVote.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.green_button)),
                                correctLocation.first, correctLocation.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    for (Pair<Integer, Integer> wrongLocation : abbrWrongLocations) {
                        spannableVote.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red_button)),
                                wrongLocation.first, wrongLocation.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                voteTextView.setText(spannableVote);
                voteTextView.setTextSize(12);
                reputationTextView.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
                reputationTextView.setTextSize(12);
                // Positive changes get a plus sign: 5 shows "+5 points", -3 shows "-3 points" and
                // 0 shows "0 points".
                reputationTextView.setText((q.repChange > 0 ? "+" : "") + String.valueOf(q.repChange) + " points");
                // The text color and panel border follow the sign of the change: green for a gain,
                // red for a loss and gray for zero.
                if (q.repChange > 0) {
                    reputationTextView.setTextColor(mContext.getResources().getColor(R.color.green_button));
                    reputationView.setBackgroundResource(R.drawable.bgwhitebordergreen);
                } else if (q.repChange < 0) {
                    reputationTextView.setTextColor(mContext.getResources().getColor(R.color.red_button));
                    reputationView.setBackgroundResource(R.drawable.bgwhiteborderred);
                } else {
                    reputationTextView.setTextColor(mContext.getResources().getColor(R.color.gray99));
                    reputationView.setBackgroundResource(R.drawable.bgffborderdd);
                }

            }
        } else {
            // The header binding uses the same flag precedence as inflation, so a view inflated as
            // the ask layout is always bound as one.
            if (enableQuestionAsk) {
                LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ask_button);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        questionFeedInterface.askQuestion();
                    }
                });
            } else {
                // Everything in this branch reads profileUser, so it must be set before the
                // profile header is drawn.
                RoundedImageView profileImage = (RoundedImageView) convertView.findViewById(R.id.profile_image);
                Picasso.with(mContext).load(profileUser.photoUrl).placeholder(R.drawable.placeholder).into(profileImage);

                GothamTextView firstText = (GothamTextView) convertView.findViewById(R.id.profile_first_name);
                firstText.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
                GothamTextView lastText = (GothamTextView) convertView.findViewById(R.id.profile_last_name);
                // The first word is shown as the first name and the last word as the last name.
                // "Ana Maria Cruz" shows "Ana" and "Cruz"; a one-word name clears the last name.
                String[] nameSplit = profileUser.name.split(" ");
                if (nameSplit.length > 0) {
                    firstText.setText(nameSplit[0]);
                }
                if (nameSplit.length > 1) {
                    lastText.setText(nameSplit[nameSplit.length - 1]);
                } else {
                    lastText.setText("");
                }

                ImageView actionButton = (ImageView) convertView.findViewById(R.id.action_button);
                // The action icon means logout on the account user's own profile, and following or
                // follow on anyone else's; every tap goes to tapActionButton.
                if (profileUser.userId == accountUserId) {
                    actionButton.setImageResource(R.drawable.account_logout);
                } else if (profileUser.followedByLoggedInUser){
                    actionButton.setImageResource(R.drawable.account_following);
                } else {
                    actionButton.setImageResource(R.drawable.account_follow);
                }
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        profileInterface.tapActionButton();
                    }
                });

                // The four activity panels share one styling routine, and the panel that matches
                // selectedActivity is drawn highlighted.
                styleActivityView(convertView.findViewById(R.id.profile_asked_view), "ASKED",
                                    String.valueOf(profileUser.questionsAsked), ProfileFragment.ActivityType.ASKED);
                styleActivityView(convertView.findViewById(R.id.profile_answered_view), "ANSWERED",
                        String.valueOf(profileUser.questionsAnswered), ProfileFragment.ActivityType.ANSWERED);
                styleActivityView(convertView.findViewById(R.id.profile_commented_view), "COMMENTED",
                        String.valueOf(profileUser.comments), ProfileFragment.ActivityType.COMMENTED);
                styleActivityView(convertView.findViewById(R.id.profile_follower_view), "FOLLOWED",
                        String.valueOf(profileUser.usersFollowed), ProfileFragment.ActivityType.FOLLOWED);
                styleReputationView(convertView.findViewById(R.id.profile_reputation), String.valueOf(profileUser.reputation));

                GothamTextView overallHeaderLabel = (GothamTextView) convertView.findViewById(R.id.overall_label);
                GothamTextView overallRankLabel = (GothamTextView) convertView.findViewById(R.id.overall_rank);
                overallHeaderLabel.setText((profileUser.userId == accountUserId)? "YOUR RANK" : "THEIR RANK");
                overallRankLabel.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());

                // The overall panel only becomes tappable when a rank is loaded.
                if (overallUser != null){
                    overallRankLabel.setText("#" + overallUser.rank);
                    View overallView = convertView.findViewById(R.id.overall_leaderboard_view);
                    overallView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            profileInterface.openOverallLeaderboard();
                        }
                    });
                } else {
                    overallRankLabel.setText ("N/A");
                }

                GothamTextView customHeaderLabel = (GothamTextView) convertView.findViewById(R.id.category_label);
                GothamTextView customRankLabel = (GothamTextView) convertView.findViewById(R.id.category_rank);
                GothamTextView customNameLabel = (GothamTextView) convertView.findViewById(R.id.category_name);
                customHeaderLabel.setText((profileUser.userId == accountUserId)? "YOUR BEST TOPIC" : "THEIR BEST TOPIC");
                customRankLabel.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());

                // The category panel needs both a rank object and a non-empty name before it shows
                // the rank and takes taps.
                if (customLeaderboardRank != null && !customLeaderboardRank.leaderboardName.equals("")){
                    customRankLabel.setText("#" + customLeaderboardRank.rank);
                    customNameLabel.setText(customLeaderboardRank.leaderboardName);
                    View customView = convertView.findViewById(R.id.category_leaderboard_view);
                    customView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            profileInterface.openCategoryLeaderboard();
                        }
                    });
                } else {
                    customRankLabel.setText("N/A");
                    customNameLabel.setText("");
                }

                // The view-all link is wired on every bind regardless of rank data, with wording
                // that depends on whose profile is shown.
                GothamTextView allRankingsView = (GothamTextView) convertView.findViewById(R.id.view_all_rankings);
                allRankingsView.setTypeface(Gotham.getInstance(mContext).getMediumTypeFace());
                allRankingsView.setText((profileUser.userId == accountUserId)? "VIEW YOUR RANKINGS" : "VIEW THEIR RANKINGS");
                allRankingsView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        profileInterface.openRankingsLeaderboard();
                    }
                });

                GothamTextView ownerView = (GothamTextView) convertView.findViewById(R.id.profile_owned_label);
                ownerView.setText((profileUser.userId == accountUserId)? "YOUR ACTIVITY" : "THEIR ACTIVITY");
            }
        }
        return convertView;
    }

    /**
     * Sets the label and count for one activity panel and attaches its tap handler. Colors mark
     * the panel as selected when its type equals selectedActivity.
     */
    public void styleActivityView(View view, String labelText, String countText, final ProfileFragment.ActivityType activityType){
        // The selected state is captured at bind time, so the highlight and the tap guard reflect
        // selectedActivity as it was when the row was last drawn.
        final boolean selected = selectedActivity.equals(activityType);
        GothamTextView labelView = (GothamTextView) view.findViewById(R.id.activity_label);
        labelView.setText(labelText);
        labelView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        labelView.setTextColor(mContext.getResources().getColor((selected)? R.color.light_blue : R.color.gray99));

        GothamTextView countView = (GothamTextView) view.findViewById(R.id.activity_count);
        countView.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
        countView.setTextSize(14);
        countView.setText(countText);
        countView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        countView.setTextColor(mContext.getResources().getColor(!selected? R.color.black : R.color.light_blue));

        // A tap on an unselected panel reports the new type and records it here. The colors only
        // change when the header is bound again.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //only switch when a different activity type is tapped
                if (!selected){
                    profileInterface.changeActivityType(activityType);
                    selectedActivity = activityType;
                }
            }
        });
    }

    /**
     * Uses the same label and count views as an activity panel, but with a larger count, fixed
     * colors and no tap handler.
     */
    public void styleReputationView(View view, String countText){
        GothamTextView labelView = (GothamTextView) view.findViewById(R.id.activity_label);
        labelView.setText("REPUTATION");
        labelView.setBackgroundColor(mContext.getResources().getColor(R.color.white));

        GothamTextView countView = (GothamTextView) view.findViewById(R.id.activity_count);
        countView.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
        countView.setTextSize(28);
        countView.setText(countText);
        countView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        countView.setTextColor(mContext.getResources().getColor(R.color.black));
    }

    /**
     * Applies a tap on the option at voteIndex to the question's selection flags and
     * selectedAnswerIds, redraws through the QuestionView, and calls voteOnQuestion once the
     * selection is complete.
     */
    private void touchedAnswerOption(Context context, Question q, QuestionView view, int voteIndex) {
        // Taps only count while closedOn is still in the future; taps on questions whose close
        // time has passed are ignored.
        if (q.closedOn.compareTo(new Date()) > 0) {
            AnswerOption selectedOption = q.answerOptions.get(voteIndex);
            // Single-choice questions behave like radio buttons that can be cleared; other
            // required counts use the multi-pick rules below.
            if (q.requiredSelections == 1) {
                // Tapping the option already picked clears the pick and redraws; no vote callback
                // is made for the cleared state.
                if (selectedOption.accountSelected) {
                    selectedOption.accountSelected = false;
                    q.selectedAnswerIds.clear();
                    view.updateAnswerOptionViewStates(q);
                } else {
                    // Switching answers clears every selected flag and the stored id before the
                    // new pick is recorded, so only one option stays marked.
                    if (q.selectedAnswerIds.size() == 1) {
                        for (AnswerOption otherOption : q.answerOptions) {
                            if (otherOption.accountSelected) {
                                otherOption.accountSelected = false;
                            }
                        }
                        q.selectedAnswerIds.clear();
                    }
                    selectedOption.accountSelected = true;
                    view.updateAnswerOptionViewStates(q);
                    // Ids are stored as strings of answerId, and the same form is used for the
                    // contains and remove checks in the multi-pick branch.
                    q.selectedAnswerIds.add(String.valueOf(selectedOption.answerId));
                    questionFeedInterface.voteOnQuestion(q);
                }
            } else {
                // Once the required number is picked, the only tap that acts is one on a picked
                // option, which removes it; taps on other options do nothing.
                if (q.selectedAnswerIds.size() == q.requiredSelections) {
                    if (q.selectedAnswerIds.contains(String.valueOf(selectedOption.answerId))) {
                        q.selectedAnswerIds.remove(String.valueOf(selectedOption.answerId));
                        selectedOption.accountSelected = false;
                        view.updateAnswerOptionViewStates(q);
                    }
                } else {
                    // Below the limit a tap toggles the option. Example with 2 required: tap A
                    // gives [A]; tap B gives [A, B] and a vote; tap C then does nothing; tap A
                    // leaves [B].
                    if (q.selectedAnswerIds.contains(String.valueOf(selectedOption.answerId))) {
                        q.selectedAnswerIds.remove(String.valueOf(selectedOption.answerId));
                        selectedOption.accountSelected = false;
                        view.updateAnswerOptionViewStates(q);
                    } else {
                        q.selectedAnswerIds.add(String.valueOf(selectedOption.answerId));
                        selectedOption.accountSelected = true;
                        // The vote is sent only when this pick brings the count to the required
                        // number; smaller counts just redraw.
                        if (q.selectedAnswerIds.size() == q.requiredSelections) {
                            view.updateAnswerOptionViewStates(q);
                            questionFeedInterface.voteOnQuestion(q);
                        } else {
                            view.updateAnswerOptionViewStates(q);
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented by the profile screen; the adapter calls these methods from header taps, so
     * setProfileInterface must be called before a profile header is shown.
     */
    public interface ProfileInterface {
        void tapActionButton();
        void openOverallLeaderboard();
        void openCategoryLeaderboard();
        void openRankingsLeaderboard();
        void changeActivityType(ProfileFragment.ActivityType activityType);
    }

    /**
     * Passed in through the constructor; question rows and the ask button send taps for voting,
     * comments, profiles and new questions through these methods.
     */
    public interface QuestionFeedInterface {
        void askQuestion();

        void voteOnQuestion(Question q);

        void viewComments(Question q);

        void openProfileFromQuestionAsker(int userId);
    }
}
