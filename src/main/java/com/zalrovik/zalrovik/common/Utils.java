/*
 * Static helpers that read Gson JSON values with fallbacks for missing or null fields, turn past
 * timestamps into relative-age text, convert between pixels and density-independent pixels, and
 * log signing-certificate digests. The JSON readers can be called in any order, and each returns a
 * default instead of failing on a null element. The date reader produces the Date values that the
 * relative-time formatters take.
 */
package com.zalrovik.zalrovik.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import timber.log.Timber;

public class Utils {

    /**
     * Returns defaultString for a Java null or a JSON null; any other element goes through
     * getAsString, so a number comes back as its text.
     */
    public static String getStringNullSafe(JsonElement json, String defaultString) {
        if (json == null || json.isJsonNull()) {
            return defaultString;
        } else {
            return json.getAsString();
        }
    }

    /**
     * Falls back to 0 on any exception, whether the element is null, non-numeric or not a
     * primitive, so the result cannot be told apart from a real zero.
     */
    public static int getIntNullSafe(JsonElement json) {
        int val = 0;

        try {
            val = json.getAsInt();
        } catch (NullPointerException npe) {

        } catch (NumberFormatException nfe) {

        } catch (Exception e) {

        }

        return val;
    }

    /**
     * Yields 0 when the element is null or its text does not parse as a number, e.g. "abc".
     */
    public static double getDoubleNullSafe(JsonElement json) {
        double val = 0;

        try {
            val = json.getAsDouble();
        } catch (NullPointerException npe) {

        } catch (NumberFormatException nfe) {

        }

        return val;
    }

    /**
     * Treats the strings "0" and "1" as false and true before Gson's own parsing, so flags sent
     * either as 0/1 or as true/false both read correctly; null and JSON null give false.
     */
    public static boolean getBooleanNullSafe(JsonElement json) {
        if (json == null || json.isJsonNull() || json.getAsString().equals("0")) {
            return false;
        } else if (json.getAsString().equals("1")) {
            return true;
        } else {
            return json.getAsBoolean();
        }
    }

    /**
     * The JSON value is whole seconds since the epoch and is scaled to milliseconds, so 1500000000
     * becomes 1500000000000 ms; a missing value gives the current time rather than null.
     */
    public static Date getDateNullSafe(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return new Date();
        } else {
            return new Date(json.getAsLong() * 1000);
        }
    }

    /**
     * Returns null, not an empty object, when the element is missing or is not an object, so
     * callers must check before use.
     */
    public static JsonObject getJsonObjectNullSafe(JsonElement json) {
        if (json == null || json.isJsonNull() || !json.isJsonObject()) {
            return null;
        } else {
            return json.getAsJsonObject();
        }
    }

    public static JsonArray getJsonArrayNullSafe(JsonElement json) {
        if (json == null || json.isJsonNull() || !json.isJsonArray()) {
            return null;
        } else {
            return json.getAsJsonArray();
        }
    }

    /**
     * Divides by the screen density factor: with density 2.0, 48 px gives 24 dp; pxFromDp below
     * multiplies instead.
     */
    public static float dpFromPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Counts whole seconds between origDate and now and uses the first bucket the gap fits, taking
     * a month as 30 days and a year as 365 days; a gap of 7200 s gives 7200/3600 = 2, so "2 hours
     * ago". A future date gives a negative gap and reads "now".
     */
    public static String getRelativeTime(Date origDate) {
        Date nowDate = new Date();
        String time = "";
        Date firstDate = new Date(0);

        // The epoch-zero Date marks an unknown time and shows as "N/A" instead of an age of
        // decades.
        if (origDate.equals(firstDate)) {
            // origDate is the first possible date
            time = "N/A";
            return time;
        } else {
            long origSeconds = origDate.getTime() / 1000;
            long nowSeconds = nowDate.getTime() / 1000;

            long val = nowSeconds - origSeconds;

            if (val < 1)
                time = "now";
            else if (val < 60)
                time = "less than a minute ago";
            else if (val < 3600) {
                int diff = (int) Math.floor(val / 60);
                time = (diff == 1) ? "1 minute ago" : String.valueOf(diff) + " minutes ago";
            } else if (val < 86400) {
                int diff = (int) Math.floor(val / 3600);
                time = (diff == 1) ? "1 hour ago" : String.valueOf(diff) + " hours ago";
            } else if (val < 604800) {
                int diff = (int) Math.floor(val / 86400);
                time = (diff == 1) ? "1 day ago" : String.valueOf(diff) + " days ago";
            } else if (val < 2592000) {
                int diff = (int) Math.floor(val / 604800);
                time = (diff == 1) ? "1 week ago" : String.valueOf(diff) + " weeks ago";
            } else if (val < 31536000) {
                int diff = (int) Math.floor(val / 2592000);
                time = (diff == 1) ? "1 month ago" : String.valueOf(diff) + " months ago";
            } else {
                int diff = (int) Math.floor(val / 31536000);
                time = (diff == 1) ? "1 year ago" : String.valueOf(diff) + " years ago";
            }
        }

        return time;
    }

    /**
     * Compact form of getRelativeTime with one-letter units and no month step, so weeks run up to
     * a year: 300 days (25920000 s) gives 25920000/604800 = 42, "42w". Gaps under one second read
     * "1s", and an epoch-zero date gives empty text.
     */
    public static String getRelativeAbbreviatedTime(Date origDate) {
        Date nowDate = new Date();
        String time = "";
        Date firstDate = new Date(0);

        if (origDate.equals(firstDate)) {
            // origDate is the first possible date
            time = "";
            return time;
        } else {
            long origSeconds = origDate.getTime() / 1000;
            long nowSeconds = nowDate.getTime() / 1000;

            long val = nowSeconds - origSeconds;

            if (val < 1)
                time = "1s";
            else if (val < 60)
                time = String.valueOf(val) + "s";
            else if (val < 3600) {
                int diff = (int) Math.floor(val / 60);
                time = String.valueOf(diff) + "m";
            } else if (val < 86400) {
                int diff = (int) Math.floor(val / 3600);
                time = String.valueOf(diff) + "h";
            } else if (val < 604800) {
                int diff = (int) Math.floor(val / 86400);
                time = String.valueOf(diff) + "d";
            } else if (val < 31536000) {
                int diff = (int) Math.floor(val / 604800);
                time = String.valueOf(diff) + "w";
            } else {
                int diff = (int) Math.floor(val / 31536000);
                time = String.valueOf(diff) + "y";
            }
        }

        return time;
    }

    /**
     * Logs, through Timber, a Base64 digest of each signing certificate of com.zalrovik.zalrovik
     * and returns nothing. If the package or the digest algorithm is not found, a stack trace is
     * printed and nothing is logged.
     */
    public static void getHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.zalrovik.zalrovik",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Timber.d("KeyHash:: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
