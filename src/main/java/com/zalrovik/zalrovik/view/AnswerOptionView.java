/*
 * A compound view that inflates the question_answer_option layout into itself and exposes its
 * image and its two GothamTextView children as public fields for callers to fill in. Each
 * constructor runs inflate and then bindViews, so the fields are set by the time construction
 * ends.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrovik.zalrovik.R;

public class AnswerOptionView extends RelativeLayout {
    private Context mContext;
    private LayoutInflater layoutInflater;

    public ImageView answerImageView;
    public GothamTextView optionTitle;
    public GothamTextView opponent;

    public AnswerOptionView(Context context) {
        super(context);
        this.mContext = context;
        inflate();
        bindViews();
    }

    public AnswerOptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        inflate();
        bindViews();
    }

    public AnswerOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        inflate();
        bindViews();
    }

    private void inflate() {
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated views become children of this
        // RelativeLayout, so the findViewById calls in bindViews can find them.
        layoutInflater.inflate(R.layout.question_answer_option, this, true);
    }

    private void bindViews() {
        // This relies on inflate having run first; before inflation these lookups would return
        // null.
        answerImageView = (ImageView) findViewById(R.id.answer_option_image_view);
        optionTitle = (GothamTextView) findViewById(R.id.answer_option_player_textview);
        opponent = (GothamTextView) findViewById(R.id.answer_option_opponent_textview);
    }
}
