/*
 * A compound view that inflates the autocomplete_result_view layout into itself and exposes its
 * text view and its x button as public fields. Each constructor calls inflate before bindViews so
 * that the lookups find the inflated children.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalrovik.zalrovik.R;

public class AutocompleteResultView extends RelativeLayout {
    private Context mContext;
    private LayoutInflater layoutInflater;

    public GothamTextView autocompleteTextView;
    public Button xButton;

    public AutocompleteResultView(Context context) {
        super(context);
        this.mContext = context;
        inflate();
        bindViews();
    }

    public AutocompleteResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        inflate();
        bindViews();
    }

    public AutocompleteResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        inflate();
        bindViews();
    }

    private void inflate() {
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this view, so
        // findViewById can search them.
        layoutInflater.inflate(R.layout.autocomplete_result_view, this, true);
    }

    private void bindViews() {
        autocompleteTextView = (GothamTextView) findViewById(R.id.autocomplete_result);
        xButton = (Button) findViewById(R.id.x_button);
    }

}
