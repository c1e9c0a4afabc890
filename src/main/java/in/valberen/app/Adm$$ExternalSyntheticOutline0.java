/*
 * Collects small static helpers shared by Adm code for joining strings, logging warnings, filling
 * maps and appending JSON fields to a builder.
 */
package in.valberen.app;

import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class Adm$$ExternalSyntheticOutline0 {
    /**
     * Appends the decimal form of the int, so ("page ", 3) yields "page 3".
     */
    public static String concatInt(String str, int i) {
        return new StringBuilder(str).append(i).toString();
    }

    /**
     * Throws ClassCastException for any non-null argument and returns quietly for null.
     */
    public static void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    /**
     * The third argument is the log tag, and the message is the first argument followed by the
     * int.
     */
    public static void logWithInt(String str, int i, String str2) {
        Log.w(str2, new StringBuilder(str).append(i).toString());
    }

    public static void touchRadixStrings(int i, int i2, int i3, int i4, int i5) {
        Util.intToStringMaxRadix(i);
        Util.intToStringMaxRadix(i2);
        Util.intToStringMaxRadix(i3);
        Util.intToStringMaxRadix(i4);
        Util.intToStringMaxRadix(i5);
    }

    public static String appendBoth(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static void logWithText(String str, String str2, String str3) {
        Log.w(str3, new StringBuilder(str).append(str2).toString());
    }

    /**
     * Both ints are boxed to Integer as map values, and if the two keys are equal only the second
     * value remains.
     */
    public static void putInts(int i, HashMap hashMap, String str, int i2, String str2) {
        hashMap.put(str, i);
        hashMap.put(str2, i2);
    }

    /**
     * A missing key appends an empty string instead of throwing, and the whole builder contents
     * are returned, not just the new text.
     */
    public static String appendOptString(JSONObject jSONObject, String str, StringBuilder sb) {
        sb.append(jSONObject.optString(str));
        return sb.toString();
    }
}
