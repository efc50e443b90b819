/*
 * Fixed-width text helpers for listings: left-justify a value to a width, right-justify into a
 * ten-character column, and put separators into a compact date-time digit string.
 */
package com.brinofen.version.utils;

public class FormatUtils {
    /**
     * Pads with spaces and then cuts to exactly len, so longer values are truncated, e.g. ("ab",
     * 4) gives "ab" followed by two spaces.
     */
    public static String appendSpace(String value, int len){
        do{
            value += "                           ";
        }while(value.length() < len);
        return value.substring(0, len);
    }
    /**
     * The column is ten characters wide whatever len is, followed by one space, e.g. "42" gives
     * eight spaces, 42 and a space. Longer values keep their last ten characters.
     */
    public static String SpaceAppend(String value, int len){
        do{
            value = "                 " + value;
        }while(value.length() < 10);
        return value.substring(value.length() - 10) + " ";
    }
    /**
     * The last six characters become HH:mm:ss, the four before them become MM/dd, and everything
     * earlier is kept as the leading part before the first slash. The input needs at least ten
     * characters.
     */
    public static String FormatDataTime(String datetime){
        String time = datetime.substring(datetime.length() - 6);
        String date = datetime.substring(0, datetime.length() - 6);
        
        time = time.substring(0, 2) +
               ":" + time.substring(2, 4) +
               ":" + time.substring(4);
        
        date = date.substring(0, date.length() - 4) +
               "/" + date.substring(date.length() - 4, date.length() - 2) +
               "/" + date.substring(date.length() - 2);
        return date + " " + time;
    }
}
