/*
 * Decodes the raw value once in the constructor and serves every CharSequence operation, equality
 * and hashing from the decoded text; a null raw value reads as empty.
 */
package me.evvazo.gpsexplorer.update.utils;

import android.util.Base64;

// a base64 value of the API that reads as its decoded text
public class Base64String implements CharSequence {
    private final String raw;
    private final String decoded;

    public Base64String(String raw) {
        this.raw = raw;
        // new String(bytes) uses the platform default charset, and malformed input makes
        // Base64.decode throw IllegalArgumentException.
        this.decoded = raw == null ? "" : new String(Base64.decode(raw, Base64.DEFAULT));
    }

    public String getDecoded() {
        return decoded;
    }

    @Override
    public int length() {
        return decoded.length();
    }

    @Override
    public char charAt(int index) {
        return decoded.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return decoded.subSequence(start, end);
    }

    @Override
    public String toString() {
        return decoded;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with different raw encodings but equal decoded text compare equal, and
        // hashCode matches that.
        return o instanceof Base64String && decoded.equals(((Base64String) o).decoded);
    }

    @Override
    public int hashCode() {
        return decoded.hashCode();
    }
}
