/*
 * Checks MiscUtils helpers against fixed inputs: HTTP date forms read in a chosen local zone, a
 * length-prefixed byte block read back through a stream that yields one byte per read, a URL's
 * file name, an icon cut from a tile image, and the private memory probe reached by reflection.
 * The date test changes the JVM's default zone, so the zone is saved when the class loads and
 * restored after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Dates as cookies' expires give them, stored byte blocks, file names of URLs, icons and the memory probe. */
public class MiscUtilsTest {
    /**
     * Captured once at class load, before any test changes it, so that zoneBack can put it back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(ZONE);
    }

    @Test(timeout = 20000)
    public void datesAreReadAtTheirHourInEachForm() {
        // a zone where it is now 16:00 or so, as on a phone in the afternoon; dates without GMT are local
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Hours to add to UTC so that local time is about 16:00. Example: at UTC hour 3, (16 - 3 +
        // 24) % 24 = 13, which the next line turns into -11, giving GMT-11, where it is 16:00 of
        // the previous day.
        int offset = (16 - utcHour + 24) % 24;
        // Keeps the offset in -11..12, so that the zone name built next is a valid GMT offset.
        offset = offset > 12 ? offset - 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset)));
        // Subtracting the offset turns the UTC instant into the instant at which the set zone
        // reads the same wall time.
        long morning = 784111777000L - offset * 3600000L; // 1994-11-06 08:49:37 local
        long evening = morning + 12 * 3600000L;

        assertEquals(morning, MiscUtils.parseHttpDate("Sun, 06 Nov 1994 08:49:37"));
        assertEquals(evening, MiscUtils.parseHttpDate("Sunday, 06-Nov-94 20:49:37"));
        assertEquals(morning, MiscUtils.parseHttpDate("Sun Nov  6 08:49:37 1994"));
        assertEquals(evening, MiscUtils.parseHttpDate("1994.11.06T20:49:37.000"));
        // With a GMT suffix, and with no time of day, parseHttpDate is expected to give 0.
        assertEquals(0, MiscUtils.parseHttpDate("06 Nov 1994 08:49:37 GMT"));
        assertEquals(0, MiscUtils.parseHttpDate("6 Nov 1994"));
    }

    @Test(timeout = 20000)
    public void bytesAreReadWholeAndFromTheirPosition() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        MiscUtils.writeNullableBytes(out, "block".getBytes());
        // The int written after the block checks that readNullableBytes consumes exactly the block
        // and leaves the stream on the 7.
        out.writeInt(7);
        // one byte a read, as a network connection may give them
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertArrayEquals("block".getBytes(), MiscUtils.readNullableBytes(in));
        assertEquals(7, in.readInt());

        // Offset 2 and length 5 of "a slice" select "slice".
        assertEquals("slice", MiscUtils.readUtfSlice("a slice".getBytes(), 2, 5));
    }

    @Test(timeout = 20000)
    public void theFileNameOfAUrlEndsBeforeItsQuery() {
        // The query also contains a slash, so cutting at the last slash of the whole URL would
        // give "index.html" instead.
        assertEquals("notes.txt", MiscUtils.getFileNameFromUrl("http://www.example/files/notes.txt?from=/index.html"));
    }

    @Test(timeout = 20000)
    public void anIconIsCutFromItsTile() {
        // The expected pixels come from x = 6 in the full image, so tile index 1 with width 6
        // starts at 1 * 6.
        Image icon = MiscUtils.loadCroppedImage("/mtt.png", 1, 0, 6, 12);
        assertEquals(6, icon.getWidth());
        int[] got = new int[6 * 12];
        int[] tile = new int[6 * 12];
        icon.getRGB(got, 0, 6, 0, 0, 6, 12);
        MiscUtils.loadImage("/mtt.png").getRGB(tile, 0, 6, 6, 0, 6, 12);
        assertArrayEquals(tile, got);
    }

    @Test(timeout = 20000)
    public void theMemoryProbeCountsOnlyWhatItObtained() throws Exception {
        // probeMemory is private, so it is looked up and opened by reflection.
        Method probe = MiscUtils.class.getDeclaredMethod("probeMemory", int.class);
        probe.setAccessible(true);
        // 10 KB asked: it takes blocks 0 to 10; the memory already in use is not free
        assertEquals(11 * 1024L, ((long[]) probe.invoke(null, 10))[1]);
    }
}
