/*
 * Holds one shared compiled email pattern whose letter classes are lowercase only.
 */
package me.evvazo.gpsexplorer.update;

import java.util.regex.Pattern;

public class C {
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}");
}
