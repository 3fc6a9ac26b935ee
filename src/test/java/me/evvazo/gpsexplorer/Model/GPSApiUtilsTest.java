/*
 * Checks the static helpers that GPSApiUtils uses on the server's text replies, along with
 * Base64String and the node DateConverter, entirely from fixed inputs and without network access.
 * The tests cover reply parsing with its defaults for missing keys, MD5 hex, NMEA coordinate
 * conversion in both directions, unzipping of compressed replies, and UTC date handling.
 */
package me.evvazo.gpsexplorer.Model;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonPrimitive;

import me.evvazo.gpsexplorer.update.data.converter.DateConverter;
import me.evvazo.gpsexplorer.update.utils.Base64String;

@RunWith(RobolectricTestRunner.class)
public class GPSApiUtilsTest {
    /**
     * The replies are in ISO-8859-1, so the umlauts in the test texts are one byte each.
     */
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    @Test
    public void replyParsingAndGettersNeverThrow() {
        // The reply is a list of key:=value pairs separated by ';'. A value keeps everything after
        // its first ":=", as the url entry shows, and a piece with no ":=" at all is dropped.
        GPSBaseObj obj = GPSApiUtils.apiString2Dict("return:=-1;name:=Büro;speed:=12.5;anzahl:=3;url:=a:=b;broken");
        assertEquals("-1", obj.getString("return"));
        assertEquals("Büro", obj.getString("name"));
        assertEquals("a:=b", obj.getString("url"));
        assertEquals(3, obj.getInt("anzahl"));
        assertEquals(12.5f, obj.getFloat("speed"), 0.001f);
        // A missing key gives "", 0 or 0f instead of null or an exception.
        assertEquals("", obj.getString("missing"));
        assertEquals(0, obj.getInt("missing"));
        assertEquals(0f, obj.getFloat("missing"), 0f);
        assertFalse(obj.has("broken"));
        // A null object gets the same defaults as a missing key.
        assertEquals("", GPSApiUtils.getString(null, "name"));
        assertEquals(0, GPSApiUtils.getInt(null, "anzahl"));
    }

    @Test
    public void md5IsLowerCaseHex() {
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", GPSApiUtils.md5("secret"));
    }

    @Test
    public void nmeaAndDegreesBothWays() {
        // NMEA is degrees times 100 plus minutes: 5230.0 gives 52 + 30/60 = 52.5, and -1315.0
        // gives -(13 + 15/60) = -13.25.
        assertEquals(52.5, GPSApiUtils.nmea2gmaps(5230.0), 1e-9);
        assertEquals(-13.25, GPSApiUtils.nmea2gmaps(-1315.0), 1e-9);
        // The reverse conversion always writes four decimals and keeps the sign.
        assertEquals("5230.0000", GPSApiUtils.gmaps2nmea(52.5));
        assertEquals("-1315.0000", GPSApiUtils.gmaps2nmea(-13.25));

        // The fields are time, latitude, longitude, direction, speed, two more values, and bits.
        // The coordinates come back in degrees under ns and we.
        GPSBaseObj point = GPSApiUtils.apiNMEA2Dict("01.02.2026 10:00:00,5230.0000,1315.0000,90,42.5,7,35,3");
        assertEquals(52.5, point.getFloat("ns"), 1e-4);
        assertEquals(13.25, point.getFloat("we"), 1e-4);
        assertEquals(90, point.getInt("direction"));
        assertEquals(42.5f, point.getFloat("speed"), 1e-4);
        assertEquals(3, point.getInt("bits"));
        // When the coordinates cannot be parsed, the result is null and not a partial point.
        assertNull(GPSApiUtils.apiNMEA2Dict("01.02.2026 10:00:00,x,y"));
    }

    @Test
    public void unzipsCompressedRepliesAndLeavesPlainOnes() throws Exception {
        String reply = "return:=-1;name:=Lkw äöü";
        // The same text is compressed once as zlib and once as gzip, and both must unzip to it.
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(reply.getBytes(LATIN1));
        }
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(reply.getBytes(LATIN1));
        }
        assertEquals(reply, GPSApiUtils.apiUnzip(zlib.toByteArray(), LATIN1));
        assertEquals(reply, GPSApiUtils.apiUnzip(gzip.toByteArray(), LATIN1));
        // Uncompressed input gives null; the text is not passed through.
        assertNull(GPSApiUtils.apiUnzip(reply.getBytes(LATIN1), LATIN1));
    }

    @Test
    public void base64StringReadsAsItsText() {
        Base64String s = new Base64String("R2VzY2h3aW5kaWdrZWl0");
        assertEquals("Geschwindigkeit", s.getDecoded());
        assertEquals("Geschwindigkeit", s.toString());
        // Length and charAt work on the decoded text (15 characters), and equality compares by
        // value.
        assertEquals(15, s.length());
        assertEquals('G', s.charAt(0));
        assertEquals(new Base64String("R2VzY2h3aW5kaWdrZWl0"), s);
    }

    @Test
    public void nodeDatesAreUtc() {
        DateConverter converter = new DateConverter();
        Date date = converter.deserialize(new JsonPrimitive("2026-02-01 10:30:00"), Date.class, null);
        // The expected millisecond value is the string read as UTC; a local-zone reading would
        // differ by the zone's offset.
        assertEquals(1769941800000L, date.getTime());
        assertEquals("2026-02-01 10:30:00", converter.serialize(date, Date.class, null).getAsString());
        // A string that cannot be parsed gives null, not an exception.
        assertNull(converter.deserialize(new JsonPrimitive("kaputt"), Date.class, null));
    }
}
