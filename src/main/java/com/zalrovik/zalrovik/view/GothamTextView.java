/*
 * A text view that applies one of the shared typefaces when it is built. The view constructors,
 * including those used for XML inflation, use the book face; the style constructor picks a face by
 * name.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GothamTextView extends TextView {

    public GothamTextView(Context context) {
        super(context);
        setTypeface(Gotham.getInstance(context).getBookTypeFace());
    }

    /**
     * Matching ignores case, and any other name, such as "Regular", gets the light face; a null
     * style throws.
     */
    public GothamTextView(Context context, String style) {
        super(context);
        if(style.equalsIgnoreCase("Book")){
            setTypeface(Gotham.getInstance(context).getBookTypeFace());
        } else if(style.equalsIgnoreCase("Bold")){
            setTypeface(Gotham.getInstance(context).getBoldTypeFace());
        } else if(style.equalsIgnoreCase("Medium")){
            setTypeface(Gotham.getInstance(context).getMediumTypeFace());
        } else if(style.equalsIgnoreCase("Thin")){
            setTypeface(Gotham.getInstance(context).getThinTypeFace());
        } else{
            setTypeface(Gotham.getInstance(context).getLightTypeFace());
        }
    }

    public GothamTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Gotham.getInstance(context).getBookTypeFace());
    }

    public GothamTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Gotham.getInstance(context).getBookTypeFace());
    }

}
