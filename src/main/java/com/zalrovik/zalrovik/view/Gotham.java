/*
 * Loads five typefaces from assets once and hands them out through one shared instance. The first
 * getInstance call, holding the class lock, creates the instance and all five typefaces. Later
 * callers therefore get them already loaded, and the getters only return the static fields.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.graphics.Typeface;

public class Gotham {

    private static Gotham instance;
    private static Typeface bookTypeface;
    private static Typeface boldTypeface;
    private static Typeface mediumTypeface;
    private static Typeface thinTypeface;
    private static Typeface lightTypeface;

    /**
     * The context is used only on the first call; later calls ignore it.
     */
    public static Gotham getInstance(Context context){
        synchronized (Gotham.class){
            if(instance == null){
                instance = new Gotham();
                bookTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Gotham_Book.otf");
                boldTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Gotham_Bold.otf");
                mediumTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Gotham_Medium.otf");
                thinTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Gotham_Thin.otf");
                lightTypeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/Gotham_Light.otf");
            }
        }
        return instance;
    }

    public Typeface getBookTypeFace(){
        return  bookTypeface;
    }

    public Typeface getBoldTypeFace(){
        return boldTypeface;
    }

    public Typeface getMediumTypeFace(){
        return mediumTypeface;
    }

    public Typeface getThinTypeFace(){
        return thinTypeface;
    }

    public Typeface getLightTypeFace(){
        return lightTypeface;
    }
}
