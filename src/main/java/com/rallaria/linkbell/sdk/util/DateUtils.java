package com.rallaria.linkbell.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date parsing for SD card record names.
 */
public class DateUtils {

    /**
     * Parses the date and time of an SD record name, "yyyyMMdd_HHmmss" (e.g. "20230105_134502",
     * cut from "PIR_20230105_134502(1f).avi"), in the phone's time zone, and returns it in
     * seconds since 1970 so that it fits the high 32 bits of the thumbnail file id. Separators
     * are ignored, so "2023-01-05_13-45-02" gives the same value; the seconds may be missing.
     *
     * @throws ParseException when the text does not hold at least yyyyMMddHHmm digits
     */
    public static long dateToStamp(String dateTime) throws ParseException {
        if (dateTime == null) {
            throw new ParseException("null date", 0);
        }
        String digits = dateTime.replaceAll("[^0-9]", "");
        String pattern;
        if (digits.length() >= 14) {
            digits = digits.substring(0, 14);
            pattern = "yyyyMMddHHmmss";
        } else if (digits.length() == 12) {
            pattern = "yyyyMMddHHmm";
        } else {
            throw new ParseException("Unparseable date: \"" + dateTime + "\"", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format.parse(digits).getTime() / 1000;
    }
}
