/*
 * A clickable text span drawn without an underline, with an empty onClick for callers to override.
 */
package com.zalrovik.zalrovik.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ZalroVikClickableSpan extends ClickableSpan {
    @Override
    public void onClick(View tv) {

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
