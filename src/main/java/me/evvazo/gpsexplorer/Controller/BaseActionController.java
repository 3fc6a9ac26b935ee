/*
 * Abstract base for screen controllers. It holds the Context, shares one GPSAPIClient that
 * getHttpClient creates on first use, and gives activities no-op hooks (setView, OnNext, OnPrev
 * and others) for subclasses to override. It also has helpers for percent-encoding and theme
 * colors.
 */
package me.evvazo.gpsexplorer.Controller;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import java.io.UnsupportedEncodingException;

import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;

public abstract class BaseActionController
{
    /**
     * Static, so every controller shares the same client.
     */
    protected static GPSAPIClient mhttpClient = null;
    public Context mContext;

    public void setView(View view) {}
    public void clearup() {}
    public boolean validateValue(int id) { return true; }
    public void OnNext(int step) {}
    public void OnPrev(int step) {}
    public void reloadData(int state) {}
    public void onStop() {}
    public void onResume() {}
    public void filter(String key) {}

    public DeviceManager getDeviceManager() {
        return DeviceManager.getDeviceManager(mContext);
    }
    public static GPSAPIClient getHttpClient()
    {
        if (mhttpClient == null) {
            mhttpClient = new GPSAPIClient();
        }
        return mhttpClient;
    }

/**
 * Encodes the string's bytes in the given charset. Control bytes, space, bytes of 127 and above,
 * and the listed punctuation become uppercase %XX. Example: in UTF-8, "é" is the bytes -61 and
 * -87, which become 195 and 169, giving "%C3%A9".
 */
public static String stringByAddingPercentEscapesUsingEncoding(
    String pString, String pEncoding)
    throws UnsupportedEncodingException {
    byte[] bytes = pString.getBytes(pEncoding);
    StringBuilder sb = new StringBuilder(bytes.length);
    for (int i = 0; i < bytes.length; i++) {
        int b = bytes[i];
        if (b < 0) {
            b = 256 + b;
        }
        if ((b <= ' ') || (b >= 127) || (b == '"') || (b == '%') || (b == '<') || (b == '>')
            || (b == ' ') || (b == '[') || (b == '\\')
            || (b == ']') || (b == '^') || (b == '`')
            || (b == '{') || (b == '|') || (b == '}')) {
            sb.append(String.format("%%%02X", b));
        } else {
            sb.append((char) b);
        }
    }
    return sb.toString();
}

    /**
     * Returns the resolved attribute's raw data, so it expects a color attribute. mContext must be
     * set first.
     */
    protected int getAttrColor(int attrID) {
        TypedValue ta = new TypedValue();
        mContext.getTheme().resolveAttribute(attrID, ta, true);
        return ta.data;
    }
}
