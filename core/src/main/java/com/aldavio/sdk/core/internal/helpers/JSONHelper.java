package com.aldavio.sdk.core.internal.helpers;

import java.util.regex.Pattern;

public class JSONHelper {
    /**
     * Parses "/Date(ms±hhmm)/". The offset is dropped, not applied: "/Date(1234567890000-0500)/"
     * becomes "/Date(1234567890000)/" and returns 1234567890000.
     */
    public static final long parseJsonDate(String jsonDate) {
        // check for gmt offset
        int offsetIdx = jsonDate.indexOf('-'); // check for a negative offset
        // A '-' at index 0 is not treated as an offset.
        if(offsetIdx <= 0) {
            offsetIdx = jsonDate.indexOf('+'); // check for a positive offset
        }

        String dateWithoutOffset = null;
        if(offsetIdx > 0) {
            // cut the offset
            dateWithoutOffset = jsonDate.substring(0, offsetIdx) + jsonDate.substring(offsetIdx + 5);
        } else {
            dateWithoutOffset = jsonDate;
        }

        // The whole match is replaced with group 2, the millisecond digits.
        String pattern = "\\/(Date\\((.*?)(\\+.*)?\\))\\/";
        String result = Pattern.compile(pattern).matcher(dateWithoutOffset).replaceAll("$2");
        return Long.parseLong(result);
    }

    /**
     * Checks if the trimmed string begins with { and ends with } (or [ ])
     */
    public static boolean looksLikeJSON(String str) {
        // A null argument throws.
        str = str.trim();
        return (str.startsWith("{") && str.endsWith("}"))
                || (str.startsWith("[") && str.endsWith("]"));
    }
}
