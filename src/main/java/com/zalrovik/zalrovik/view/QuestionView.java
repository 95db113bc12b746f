/*
 * Binds one question's answer options onto a list of option row views, filling each row's name,
 * opponent text and colour, and image, and then drawing its overlay of counts, grading colours and
 * checkmarks. updateSelectionView takes new rows and fills their static content, while
 * updateAnswerOptionViewStates swaps in a fresh Question and only recomputes selection. Both
 * rebuild the shared selectedIndices list before calling updateAnswerOptionOverlays, which reads
 * its size to decide how much of the vote counts to reveal. Row i always pairs with answer option
 * i, and rows beyond the option count are left as they were.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.model.AnswerOption;
import com.zalrovik.zalrovik.model.Question;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class QuestionView {
    private Question question;
    /**
     * Empty until updateSelectionView supplies rows; before that, both update methods and the
     * overlay pass loop zero times and draw nothing.
     */
    private ArrayList<AnswerOptionView> answerOptionViews = new ArrayList<>();
    private Context mContext;
    /**
     * Positions of the options selected from the current perspective, cleared and rebuilt on every
     * update so the overlay pass can compare its size with requiredSelections.
     */
    private ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
    public QuestionState questionState;
    /**
     * Picks which AnswerOption field the overlay text shows; the constructor starts it at VOTES.
     */
    public TextDisplay textDisplay;
    /**
     * SELF reads each option's accountSelected flag, any other style reads profileSelected.
     */
    public Question.ViewStyle questionViewStyle = Question.ViewStyle.SELF;
    /**
     * Compared with the asker's userId so the person who asked a question sees vote counts before
     * answering it.
     */
    private int userId;

    public QuestionView(Context c, Question q, int uId) {
        mContext = c;
        question = q;
        textDisplay = TextDisplay.VOTES;
        userId = uId;
    }

    /**
     * Replaces the row list, fills names, opponent text and images for rows that have a matching
     * option, and collects selected positions along the way.
     */
    public void updateSelectionView(ArrayList<AnswerOptionView> optionViews) {
        answerOptionViews = optionViews;
        selectedIndices.clear();

        for (int i=0; i<answerOptionViews.size(); i++) {

            AnswerOptionView optionView = answerOptionViews.get(i);
            GothamTextView playerTextView = (GothamTextView) optionView.findViewById(R.id.answer_option_player_textview);
            GothamTextView opponentTextView = (GothamTextView) optionView.findViewById(R.id.answer_option_opponent_textview);
            ImageView optionImageView = (ImageView) optionView.findViewById(R.id.answer_option_image_view);


            if (i < question.answerOptions.size()) {

                AnswerOption answerOption = question.answerOptions.get(i);
                boolean userSelected = questionViewStyle.equals(Question.ViewStyle.SELF) ? answerOption.accountSelected : answerOption.profileSelected;

                if (userSelected) {
                    selectedIndices.add(i);
                }

                playerTextView.setText(answerOption.name);
                playerTextView.setTextColor(mContext.getResources().getColor(R.color.gray99));

                // A lone "-" marks an option with no opponent, so the opponent label is blanked
                // instead of showing the dash.
                if (!answerOption.opponent.equals("-")) {
                    opponentTextView.setText(answerOption.opponent);
                } else {
                    opponentTextView.setText("");
                }
                // Ranks above 22 are green and ranks 1 to 9 are red; anything else, including 0,
                // negatives and 10 to 22, is gray. For example, rank 5 is red, 15 is gray and 23
                // is green.
                if (answerOption.opponentRank > 22) {
                    opponentTextView.setTextColor(mContext.getResources().getColor(R.color.green_button));
                } else if (answerOption.opponentRank > 0 && answerOption.opponentRank < 10) {
                    opponentTextView.setTextColor(mContext.getResources().getColor(R.color.red_button));
                } else {
                    opponentTextView.setTextColor(mContext.getResources().getColor(R.color.gray99));
                }

                // Picasso loads the image asynchronously, showing the placeholder drawable until
                // it arrives.
                Picasso.with(mContext)
                        .load(answerOption.imageUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(optionImageView);
            }
        }
        // Runs last because the overlay pass depends on selectedIndices, which the loop above has
        // just rebuilt.
        updateAnswerOptionOverlays();
    }

    /**
     * Refreshes selection and overlays for an updated question without rebinding names or images;
     * it relies on rows already set by updateSelectionView.
     */
    public void updateAnswerOptionViewStates(Question q) {
        selectedIndices.clear();
        question = q;

        for (int i=0; i<answerOptionViews.size(); i++) {
            if (i < question.answerOptions.size()) {
                AnswerOption answerOption = question.answerOptions.get(i);
                boolean userSelected = questionViewStyle.equals(Question.ViewStyle.SELF) ? answerOption.accountSelected : answerOption.profileSelected;
                if (userSelected) {
                    selectedIndices.add(i);
                }
            }
        }
        updateAnswerOptionOverlays();
    }

    private void updateAnswerOptionOverlays() {
        for (int i=0; i<answerOptionViews.size(); i++) {
            AnswerOptionView optionView = answerOptionViews.get(i);
            RoundedImageView alphaOverlay = (RoundedImageView) optionView.findViewById(R.id.answer_option_alpha_view);
            ImageView checkmarkView = (ImageView) optionView.findViewById(R.id.answer_option_checkmark_view);
            View dividerView = optionView.findViewById(R.id.answer_option_dividing_view);
            GothamTextView overlayText = (GothamTextView) optionView.findViewById(R.id.answer_option_vote_count_view);

            if (i < question.answerOptions.size()) {
                AnswerOption answerOption = question.answerOptions.get(i);
                switch (textDisplay) {
                    case VOTES:
                        overlayText.setText(String.valueOf(answerOption.voteCount));
                        break;
                    case PROJECTIONS:
                        overlayText.setText(answerOption.projection);
                        break;
                    case STATLINES:
                        overlayText.setText(answerOption.statline);
                        break;
                }

                //if the question is graded, need to turn answer options green/red and set answer as checked
                if (question.questionStatus == Question.QuestionStatus.GRADED) {
                    // In a graded question the correct options get green text and a green
                    // checkmark, and every other option gets red.
                    int colorId = answerOption.isAnswer ? R.color.green_button : R.color.red_button;
                    int checkmarkResId = answerOption.isAnswer ? R.drawable.green_checkmark : R.drawable.red_checkmark;
                    overlayText.setTextColor(mContext.getResources().getColor(colorId));
                    checkmarkView.setImageResource(checkmarkResId);
                } else {
                    overlayText.setTextColor(mContext.getResources().getColor(R.color.grayF8));
                    checkmarkView.setImageResource(R.drawable.checkmark);
                }

                // True only when the selection count exactly matches requiredSelections; for
                // example, 1 of 2 required gives false.
                boolean fullAnswerSet = (question.requiredSelections == selectedIndices.size());

                //if we need to hide un-selected counts, mark everything as clear until full question is selected
                if (question.questionStatus == Question.QuestionStatus.OPEN && textDisplay.equals(TextDisplay.VOTES)
                        && (question.asker == null || question.asker.userId != userId)) {

                    // The rule applies only to open questions showing votes to someone other than
                    // the asker, and a null asker counts as someone else. With no selection, every
                    // overlay is hidden. With a partial selection, the counts stay hidden and only
                    // the selected rows are tinted. With a full selection, everything is shown.
                    if (selectedIndices.size() == 0) {
                        alphaOverlay.setVisibility(View.INVISIBLE);
                        overlayText.setVisibility(View.INVISIBLE);
                    } else {
                        if (!fullAnswerSet) {
                            overlayText.setVisibility(View.INVISIBLE);
                            boolean userSelected = questionViewStyle.equals(Question.ViewStyle.SELF) ? answerOption.accountSelected : answerOption.profileSelected;
                            alphaOverlay.setVisibility(userSelected ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            alphaOverlay.setVisibility(View.VISIBLE);
                            overlayText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Graded or closed questions, projections, statlines and the asker's own view
                    // always show the overlay and its text.
                    alphaOverlay.setVisibility(View.VISIBLE);
                    overlayText.setVisibility(View.VISIBLE);
                }

                // The checkmark and divider follow selection in every status, independent of the
                // reveal rules above.
                boolean userSelected = questionViewStyle.equals(Question.ViewStyle.SELF) ? answerOption.accountSelected : answerOption.profileSelected;

                if (userSelected) {
                    checkmarkView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                } else {
                    checkmarkView.setVisibility(View.INVISIBLE);
                    dividerView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }



    public enum QuestionState {
        SELECTED_COUNTS_ONLY,
        SHOW_ALL_COUNTS,
        GRADED,
    }

    /**
     * Selects which AnswerOption field the overlay prints: VOTES uses voteCount, PROJECTIONS uses
     * projection and STATLINES uses statline.
     */
    public enum TextDisplay {
        VOTES,
        PROJECTIONS,
        STATLINES,
    }

}
