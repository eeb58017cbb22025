/*
 * Helpers for a MIDP application: they map file name suffixes to numeric type codes and MIME
 * types, fit text to pixel widths with an lcdui Font, parse several HTTP date layouts into epoch
 * milliseconds, build file names from a Content-Disposition header or a URL, and read and write
 * nullable fields on Data streams. Shared state is a few synchronized counters and a lazily
 * created table that putCode fills and removeCode drains, keyed by URL string. Free-memory checks
 * either read the runtime figures or allocate 1 KB blocks and count how many fit. Each
 * writeNullable method must be read back with its readNullable counterpart in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class MiscUtils
{
    /**
     * Maps a URL string to an Integer holding a packed pair of byte codes; created on the first
     * putCode and touched only inside synchronized methods.
     */
    private static Hashtable codeTable = null;

    public static byte defaultFlags = 0;

    /**
     * Pre-incremented by nextIdString, so its first returned id is "1".
     */
    private static int idCounter = 0;

    /**
     * Pre-incremented by nextCounterString, independent of idCounter; its first returned value is
     * also "1".
     */
    private static int counterValue = 0;

    /**
     * Added to the clock-based seed and bumped on each call, so two calls within the same
     * millisecond still get different seeds.
     */
    private static int seedCounter = 0;

    /**
     * Returned before being incremented, so the first serial handed out is 1.
     */
    private static int nextSerial = 1;

    /**
     * Maps the lowercased text after the last dot to a code from 1 to 18, with 18 covering a group
     * of documents, archives and other media; a name with no dot or an unknown suffix gives -1.
     * "Photo.JPEG" yields "jpeg" and so 1, and "notes." yields an empty suffix and so -1. Codes 1
     * to 16 line up with getMimeType.
     */
    public static int getFileTypeCode(String fileName)
    {
        // Lowercasing first makes every suffix test below case-insensitive; a null name throws
        // NullPointerException here.
        fileName = fileName.toLowerCase();

        int pos = fileName.lastIndexOf('.');
        if (pos >= 0)
        {
            String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);

            if (suffix.equals("jpg") || suffix.equals("jpeg"))
                return 1;

            if (suffix.equals("gif"))
                return 2;

            if (suffix.equals("png"))
                return 3;

            if (suffix.equals("tif") || suffix.equals("tiff"))
                return 4;

            if (suffix.equals("bmp"))
                return 5;

            if (suffix.equals("aif") || suffix.equals("aiff"))
                return 6;

            if (suffix.equals("au") || suffix.equals("snd"))
                return 7;

            if (suffix.equals("mid"))
                return 8;

            if (suffix.equals("mp3") || suffix.equals("mp4"))
                return 9;

            if (suffix.equals("ra") || suffix.equals("ram"))
                return 10;

            if (suffix.equals("rpm"))
                return 11;

            if (suffix.equals("wav"))
                return 12;

            if (suffix.equals("avi"))
                return 13;

            if (suffix.equals("mpg") || suffix.equals("mpeg") || suffix.equals("mpe"))
                return 14;

            if (suffix.equals("mov") || suffix.equals("qt"))
                return 15;

            if (suffix.equals("txt"))
                return 16;

            if (suffix.equals("jad") || suffix.equals("jar"))
                return 17;

            if (suffix.equals("doc") || suffix.equals("docx")
                    || suffix.equals("xls") || suffix.equals("xlsx")
                    || suffix.equals("ppt") || suffix.equals("pptx")
                    || suffix.equals("pdf") || suffix.equals("chm")
                    || suffix.equals("rar") || suffix.equals("zip")
                    || suffix.equals("exe") || suffix.equals("msi")
                    || suffix.equals("umd") || suffix.equals("apk")
                    || suffix.equals("sisx") || suffix.equals("cab")
                    || suffix.equals("wma") || suffix.equals("rm")
                    || suffix.equals("asf") || suffix.equals("3gp")
                    || suffix.equals("swf") || suffix.equals("sis")
                    || suffix.equals("fla") || suffix.equals("flv")
                    || suffix.equals("rmvb") || suffix.equals("wmv")
                    || suffix.equals("vob") || suffix.equals("dat")
                    || suffix.equals("divx"))
                return 18;
        }

        return -1;
    }

    /**
     * Turns a code from getFileTypeCode into a MIME type; codes 17 and 18, -1 and any other value
     * fall through to application/octet-stream.
     */
    public static String getMimeType(int fileType)
    {
        switch (fileType)
        {
            case 1:
                return "image/jpeg";
            case 2:
                return "image/gif";
            case 3:
                return "image/png";
            case 4:
                return "image/tiff";
            case 5:
                return "image/x-ms-bmp";
            case 6:
                return "audio/x-aiff";
            case 7:
                return "audio/basic";
            case 8:
                return "audio/x-midi";
            case 9:
                return "audio/mpeg";
            case 10:
                return "audio/x-pn-realaudio";
            case 11:
                return "audio/x-pn-realaudio-plugin";
            case 12:
                return "audio/x-wav";
            case 13:
                return "video/x-msvideo";
            case 14:
                return "video/mpeg";
            case 15:
                return "video/quicktime";
            case 16:
                return "text/plain";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Shortens s to fit width pixels while keeping a domain-like tail. Text that already fits is
     * returned unchanged, and null gives "". Otherwise leading characters are taken while they,
     * "..." and room for the expected tail (".com.cn", ".cn" or ".com") stay under width. The tail
     * from the last dot is then added after "..." if it is no wider than the reserved room; a
     * wider tail is cut to its first three characters and followed by "...".
     */
    public static String ellipsizeText(String s, Font f, int width)
    {
        if (s == null)
            return "";

        StringBuffer sb = new StringBuffer();
        char[] chars = s.toCharArray();

        if (f.stringWidth(s) > width)
        {
            int threeDotWidth = f.stringWidth("...");
            // curWidth always counts the dots, every character appended so far, and the next
            // candidate character, so each loop test asks whether that next character would still
            // fit.
            int curWidth = threeDotWidth + f.charWidth(chars[0]);
            int i = 0;
            if (s.endsWith("com.cn"))
            {
                while (curWidth < width - f.stringWidth(".com.cn"))
                {
                    sb.append(chars[i]);
                    i++;
                    curWidth += f.charWidth(chars[i]);
                }
            }
            else if (s.endsWith(".cn"))
            {
                while (curWidth < width - f.stringWidth(".cn"))
                {
                    sb.append(chars[i]);
                    i++;
                    curWidth += f.charWidth(chars[i]);
                }
            }
            else
            {
                while (curWidth < width - f.stringWidth(".com"))
                {
                    sb.append(chars[i]);
                    i++;
                    curWidth += f.charWidth(chars[i]);
                }
            }

            // For "com.cn" the last dot would only find ".cn", so the tail is taken as the final
            // seven characters, ".com.cn".
            int pos = s.lastIndexOf('.');
            if (s.endsWith("com.cn"))
                pos = s.length() - 7;

            if (pos != -1)
            {
                if (s.endsWith("com.cn"))
                {
                    if (f.stringWidth(s.substring(pos)) <= f.stringWidth(".com.cn"))
                    {
                        sb.append("...");
                        sb.append(s.substring(pos));
                    }
                }
                else if (f.stringWidth(s.substring(pos)) <= f.stringWidth(".com"))
                {
                    sb.append("...");
                    sb.append(s.substring(pos));
                }
                else
                {
                    // A tail wider than ".com" is cut to three characters, dot included:
                    // "report.document" gives the tail ".document", so ".do" and then "..." are
                    // appended.
                    sb.append(s.substring(pos).substring(0, 3));
                    sb.append("...");
                }
            }
            else
            {
                // With no dot there is no tail to keep, so the prefix simply ends in "...".
                sb.append("...");
            }
        }
        else
        {
            sb.append(chars);
        }
        return sb.toString();
    }

    /**
     * Returns the first non-blank value among the FileConnection directory properties, checked in
     * this order: memory card, recordings, music, photos, videos, tones. If none is set, the last
     * lookup's value, null or blank, is returned, so callers must check it.
     */
    public static String getFileRootDir()
    {
        String mcDir = null;
        if ((mcDir = System.getProperty("fileconn.dir.memorycard")) == null
                || mcDir.trim().equals(""))
        {
            mcDir = System.getProperty("fileconn.dir.recordings");
        }
        if (mcDir == null || mcDir.trim().equals(""))
        {
            mcDir = System.getProperty("fileconn.dir.music");
        }
        if (mcDir == null || mcDir.trim().equals(""))
        {
            mcDir = System.getProperty("fileconn.dir.photos");
        }
        if (mcDir == null || mcDir.trim().equals(""))
        {
            mcDir = System.getProperty("fileconn.dir.videos");
        }
        if (mcDir == null || mcDir.trim().equals(""))
        {
            mcDir = System.getProperty("fileconn.dir.tones");
        }
        return mcDir;

    }

    /**
     * Accepts only the ASCII digits '0' to '9', so "-1" and "1.5" are rejected. The empty string
     * returns true, since the loop never runs.
     */
    public static boolean isNumeric(String str)
    {
        if (str == null)
            return false;

        char[] chars = str.toCharArray();
        int size = chars.length;
        for (int i = 0; i < size; i++)
        {
            if (chars[i] < '0' || chars[i] > '9')
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Records a code pair for urlString only when that URL has no entry yet; later calls for the
     * same URL are ignored until removeCode takes the entry out. accCode is masked to 0..255 but
     * modCode is not, so a negative modCode sign-extends: modCode -1 with accCode 5 gives -256 | 5
     * = -251.
     */
    public static synchronized void putCode(byte modCode, byte accCode,
                                            String urlString)
    {
        if (codeTable == null)
        {
            codeTable = new Hashtable();
        }

        // Packs modCode into the high byte: modCode 2, accCode 5 gives 0x0205 = 517.
        Integer intCode = new Integer(modCode << 8 | accCode & 0xFF);
        if (!codeTable.containsKey(urlString))
        {
            codeTable.put(urlString, intCode);
        }
    }

    /**
     * Takes out and returns the packed value stored for urlString, so a second call for the same
     * URL finds nothing. Integer.MIN_VALUE signals that no entry exists or the table was never
     * created. A caller splits the result with value >> 8 and value & 0xFF.
     */
    public static synchronized int removeCode(String urlString)
    {
        int accNo = Integer.MIN_VALUE;

        if (codeTable != null && codeTable.containsKey(urlString))
        {
            Integer code = (Integer)codeTable.get(urlString);
            codeTable.remove(urlString);

            accNo = code == null ? Integer.MIN_VALUE : code.intValue();
        }

        return accNo;
    }

    /**
     * Decodes raw modified UTF-8 bytes by adding the two-byte big-endian length header that
     * DataInputStream.readUTF expects: three bytes get the header 0x00 0x03. Only 16 bits of the
     * length fit in the header. Null or empty input gives "".
     */
    public static String readUtfBytes(byte[] src)
    {
        if (src == null || src.length == 0)
            return "";

        int size = src.length;
        byte[] utfBytes = new byte[size + 2];
        utfBytes[0] = (byte)(size >> 8);
        utfBytes[1] = (byte)size;
        System.arraycopy(src, 0, utfBytes, 2, size);

        DataInputStream input = MiscUtils.newDataInput(utfBytes);
        try
        {
            return input.readUTF();
        }
        catch (Exception e)
        {
            // Bytes that readUTF rejects, such as malformed sequences, are decoded with the
            // platform default charset instead.
            return new String(src);
        }
    }

    /**
     * The answer comes from probeMemory's first result slot: true only when the heap's total size
     * changed while the probe allocated, false otherwise.
     */
    public static boolean canAllocateMemory(int size)
    {
        long[] result = probeMemory(1228);

        if (result[0] == 1)
            return true;

        return false;
    }

    // result[0] is 1 when the total heap grew while allocating; result[1] is the bytes obtained
    private static long[] probeMemory(int size)
    {
        long[] result = new long[]{0, 0};
        int kbytes = 0;
        Vector vec = null;

        try
        {
            // The Vector keeps every block reachable, so the collector cannot reclaim them
            // mid-run. Because the loop runs while i <= size, up to size + 1 blocks are tried.
            vec = new Vector(size);
            System.gc();
            long totmem = Runtime.getRuntime().totalMemory();
            for (int i = 0; i <= size; i++)
            {
                try
                {
                    vec.addElement(new byte[1024]);
                    kbytes++;
                    continue;
                }
                catch (OutOfMemoryError oome)
                {
                    // Running out of memory ends the run early; kbytes then holds the number of
                    // blocks that did fit.
                    break;
                }
                catch (Throwable t)
                {
                    break;
                }
            }

            // A changed total means the VM had to grow its heap to satisfy the allocations.
            long cur = Runtime.getRuntime().totalMemory();
            if (cur != totmem)
                result[0] = 1;
        }
        catch (OutOfMemoryError y)
        {

        }
        catch (Throwable x)
        {

        }
        finally
        {
            // Dropping the blocks and collecting before returning gives the probe's memory back to
            // the application.
            try
            {
                if (vec != null)
                {
                    vec.removeAllElements();
                    System.gc();
                }
            }
            catch (Throwable t)
            {

            }

        }
        // Converts blocks to bytes: 1229 blocks give 1229 << 10 = 1,258,496.
        result[1] = kbytes << 10;
        return result;
    }

    /**
     * Returns true at once when reported free memory reaches AppConfig.minFreeBytes. Otherwise a
     * second measurement must reach AppConfig.minFreeAfterGc. Any Throwable gives false. The
     * method is synchronized, so two probes never allocate at the same time.
     */
    public static synchronized boolean hasFreeMemory()
    {
        try
        {
            long freemem = Runtime.getRuntime().freeMemory();
            if (freemem >= AppConfig.minFreeBytes)
                return true;

            long kbytes = 0;
            // When AppConfig.ready is set, uses an allocation probe; otherwise a collection
            // followed by a free-memory reading.
            if (AppConfig.ready)
            {
                // Turns the byte threshold into 1 KB blocks for the probe; 512,000 bytes become
                // 500 blocks.
                int nKbytes = (int)(AppConfig.minFreeBytes / 1024);
                long[] result = probeMemory(nKbytes);
                // The bytes the probe actually obtained, which can be one block more than
                // requested because of its inclusive loop bound.
                kbytes = result[1];
            }
            else
            {
                System.gc();
                kbytes = Runtime.getRuntime().freeMemory();
            }
            if (kbytes >= AppConfig.minFreeAfterGc)
                return true;
            else
                return false;
        }
        catch (Throwable t)
        {

        }

        return false;
    }

    /**
     * Two nulls count as equal and a single null as unequal. The same array object short-circuits
     * to true; otherwise lengths, then elements, are compared until the first difference.
     */
    public static boolean bytesEqual(byte[] b1, byte[] b2)
    {
        if (b1 == null && b2 == null)
            return true;

        if (b1 == null || b2 == null)
            return false;

        if (b1 == b2)
            return true;

        if (b1.length != b2.length)
            return false;

        boolean equal = true;
        for (int i = 0; i < b1.length; i++)
        {
            if (b1[i] != b2[i])
            {
                equal = false;
                break;
            }
        }

        return equal;
    }

    /**
     * Compares ignoring case. Two nulls are equal; a null on one side only is unequal, because
     * equalsIgnoreCase(null) returns false.
     */
    public static boolean equalsNullSafe(String str1, String str2)
    {
        if (str1 == null)
        {
            if (str2 == null)
                return true;
            else
                return false;
        }
        else
        {
            return str1.equalsIgnoreCase(str2);
        }
    }

    /**
     * Parses a date string into epoch milliseconds, or 0 when it is rejected. A comma selects
     * "Sun, 06 Nov 1994 08:49:37 GMT" or, if a '-' follows the comma, "Sunday, 06-Nov-94 08:49:37
     * GMT". Without a comma, a leading digit selects either a plain millisecond number or a dotted
     * form with a 'T' before the time. Any other start selects "Sun Nov  6 08:49:37 1994".
     * Two-digit years are widened, and out-of-range fields are rejected.
     */
    public static long parseHttpDate(String dateStr)
    {
        if (dateStr == null || dateStr.length() <= 0)
            return 0;

        dateStr = dateStr.trim();
        int day = 0;
        int month = 0;
        int year = 0;
        int hh = 0;
        int mm = 0;
        int ss = 0;

        char splitter = ' ';
        int posPrev = 0;
        int posCur;
        // "GMT" anywhere after the first character switches parsing to GMT; otherwise the fields
        // are read in the device's default zone.
        Calendar cal = dateStr.indexOf("GMT") > 0
                ? Calendar.getInstance(TimeZone.getTimeZone("GMT"))
                : Calendar.getInstance();
        posCur = dateStr.indexOf(',', posPrev);

        if (posCur >= 0)
        {
            posPrev = posCur + 1;
            // Measured from just after the comma, " 06 Nov 94 08:49:37" is 19 characters, so
            // anything of 17 or fewer cannot hold the needed fields.
            if (dateStr.length() - posPrev < 18)
            {
                return 0;
            }

            // The choice between the two comma forms rests only on whether a '-' appears anywhere
            // after the comma.
            posCur = dateStr.indexOf('-', posPrev);
            if (posCur > 0)
                splitter = '-';
            posCur = dateStr.indexOf(splitter, posPrev);

            // Dash form, traced on "Sunday, 06-Nov-94 08:49:37 GMT": day 6, "Nov" gives month 10,
            // year 94, hour 8, minute 49, and seconds from the two characters after the second
            // colon, 37.
            if (posCur > 0 && splitter == '-')
            {
                try
                {
                    day = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;
                    posCur = dateStr.indexOf('-', posPrev);

                    String tmon = dateStr.substring(posPrev, posCur).trim();
                    month = monthIndex(tmon);

                    posPrev = posCur + 1;
                    posCur = dateStr.indexOf(' ', posPrev);

                    year = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;
                    posCur = dateStr.indexOf(':', posPrev);

                    hh = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;
                    posCur = dateStr.indexOf(':', posPrev);

                    mm = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;

                    ss = Integer.parseInt(dateStr.substring(posPrev, posPrev + 2).trim());
                }
                catch (NumberFormatException ne)
                {
                }

            }
            else
            {
                // Space form: the text after the comma is trimmed to "06 Nov 1994 08:49:37 GMT",
                // giving day 6, month 10, year 1994, 08:49:37.
                dateStr = dateStr.substring(posPrev).trim();
                posPrev = dateStr.indexOf(" ");
                try
                {
                    day = Integer.parseInt(dateStr.substring(0, posPrev).trim());

                    posCur = dateStr.indexOf(splitter, ++posPrev);

                    String tmon = dateStr.substring(posPrev, posCur).trim();
                    month = monthIndex(tmon);
                    posPrev = posCur + 1;

                    posCur = dateStr.indexOf(' ', posPrev);
                    year = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;

                    posCur = dateStr.indexOf(':', posPrev);
                    hh = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;

                    posCur = dateStr.indexOf(':', posPrev);
                    mm = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;
                    ss = Integer.parseInt(dateStr.substring(posPrev, posPrev + 2).trim());
                }
                catch (NumberFormatException ne)
                {
                }
            }
        }
        else try
        {
            char firstch = dateStr.charAt(0);

            if (firstch >= '0' && firstch <= '9')
            {
                // plain millisecond value unless it has a 'T' separator
                if (dateStr.indexOf('T') <= 0)
                {
                    // A digit string without 'T', such as "1288000000000", is returned as-is with
                    // no range checks; non-numeric text throws and is caught below as 0.
                    return Long.parseLong(dateStr);
                }
                else
                {
                    // Dotted form, for example "2010.03.15T08:30:45 GMT": year 2010, month 3 - 1 =
                    // 2 because months count from 0, day 15, then 08:30:45. Shorter than 21
                    // characters is rejected.
                    if (dateStr.length() < 21)
                        return 0;

                    posCur = dateStr.indexOf('.', posPrev);
                    year = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;

                    posCur = dateStr.indexOf('.', posPrev);
                    month = Integer.parseInt(dateStr.substring(posPrev, posCur).trim()) - 1;

                    posPrev = posCur + 1;
                    posCur = dateStr.indexOf('T', posPrev);
                    day = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;
                    posCur = dateStr.indexOf(':', posPrev);
                    hh = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;
                    posCur = dateStr.indexOf(':', posPrev);
                    mm = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());

                    posPrev = posCur + 1;
                    ss = Integer.parseInt(dateStr.substring(posPrev, posPrev + 2).trim());
                }
            }
            else
            {
                // asctime form such as "Sun Nov  6 08:49:37 1994", exactly 24 characters at
                // minimum; the weekday up to the first space is skipped.
                if (dateStr.length() < 24)
                    return 0;

                posCur = dateStr.indexOf(' ', posPrev);
                posPrev = posCur + 1;

                posCur = dateStr.indexOf(' ', posPrev);
                String tmon = dateStr.substring(posPrev, posCur).trim();
                month = monthIndex(tmon);
                posPrev = posCur + 1;

                // A one-digit day is padded with a space: "Nov  6".
                posCur = dateStr.indexOf(' ', posPrev + 1);

                // Starting the search one past the padding also handles two-digit days: in "Nov
                // 16" the search finds the space after "16".
                day = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());
                posPrev = posCur + 1;

                posCur = dateStr.indexOf(':', posPrev);

                hh = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());
                posPrev = posCur + 1;

                posCur = dateStr.indexOf(':', posPrev);

                mm = Integer.parseInt(dateStr.substring(posPrev, posCur).trim());
                posPrev = posCur + 1;

                ss = Integer.parseInt(dateStr.substring(posPrev, posPrev + 2).trim());
                // The year follows the seconds: "37 1994" gives seconds 37 and year 1994. Extra
                // text after the year makes parseInt throw, so the date is rejected.
                year = Integer.parseInt(dateStr.substring(posPrev + 2).trim());
            }
        }
        catch (RuntimeException e)
        {
            // None of these forms, such as a date without its weekday: rejected.
            return 0;
        }

        // Two-digit years pivot at 69: 94 becomes 1994 and 10 becomes 2010; four-digit years pass
        // through unchanged.
        if (year >= 69 && year <= 99)
            year += 1900;
        else if (year >= 0 && year <= 68)
            year += 2000;

        // day is checked only against 1..31, not against the length of its month; years before
        // 1970 are rejected.
        if (ss < 0 || ss > 59
                || mm < 0 || mm > 59
                || hh < 0 || hh > 23
                || day <= 0 || day > 31
                || month < 0 || month > 11
                || year < 1970
                )
            return 0;

        // Every field of the instance, which starts at the current time, is overwritten, and
        // milliseconds are zeroed, so the result is a whole second.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hh);
        cal.set(Calendar.MINUTE, mm);
        cal.set(Calendar.SECOND, ss);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime().getTime();
    }

    /**
     * Matches the English three-letter abbreviations ignoring case and returns 0 to 11. An
     * unrecognized name also returns 0, so a garbled month parses as January rather than being
     * rejected.
     */
    private static int monthIndex(String mon)
    {
        String months[] = {"Jan", "Feb", "Mar", "Apr", "May",
                           "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

        int i = 0;
        while (i <= 11)
        {
            if (equalsNullSafe(mon, months[i]))
            {
                return i;
            }
            i++;
        }

        return 0;
    }


    /**
     * Uses strict comparisons on half-open extents, so rectangles that only touch do not
     * intersect: (0,0,10,10) against (10,0,5,5) fails at 0 + 10 > 10. A zero width or height never
     * intersects.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2,
                                         int y2, int w2, int h2)
    {
        if (((x1 + w1) > x2) && ((x2 + w2) > x1) && ((y1 + h1) > y2)
                && ((y2 + h2) > y1))
            return true;
        else
            return false;
    }

    /**
     * Builds a bitmask from the MMAPI content types for all protocols: png 1, gif 2, jpg 4, jpeg
     * 8, bmp 16. The png bit starts set and stays set even when the query fails. The types
     * "image/png" and "image/jpeg" give 1 | 8 = 9.
     */
    public static byte getSupportedImageFormats()
    {
        byte formats = 1;

        try
        {
            String[] cts = Manager.getSupportedContentTypes(null);
            if (cts == null)
            {
                return formats;
            }
            else
            {
                for (int i = 0; i < cts.length; i++)
                {
                    String ct = cts[i].toLowerCase();
                    if (ct.startsWith("image/"))
                    {
                        ct = ct.substring(6);

                        if (ct.equals("png"))
                        {
                            formats |= 1;
                        }
                        else if (ct.equals("gif"))
                        {
                            formats |= 2;
                        }
                        else if (ct.equals("jpg"))
                        {
                            formats |= 4;
                        }
                        else if (ct.equals("jpeg"))
                        {
                            formats |= 8;
                        }
                        else if (ct.equals("bmp"))
                        {
                            formats |= 16;
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
        }

        return formats;
    }

    /**
     * Splits text into char[] lines no wider than maxWidth, breaking at '\n' and, where possible,
     * after a space or a character outside printable ASCII. A negative maxLines means no limit.
     * When the limit is reached, the rest of the text is dropped. At 6 px per character and
     * maxWidth 36, "hello world" becomes "hello " and "world".
     */
    public static Vector wrapText(String text, Font f, int maxWidth, int maxLines)
    {
        Vector vLines = new Vector(5);
        if (text == null || text.length() == 0)
            return vLines;

        if (maxLines < 0)
            maxLines = Integer.MAX_VALUE;

        int curWidth = 0;
        char[] ch = text.toCharArray();
        int length = ch.length;
        int maxLen = length;
        int i;
        int ptr = 0;

        for (i = 0; i < maxLen && maxLines > 0; i++)
        {
            // The newline belongs to neither line; ptr moves past it.
            if (ch[i] == '\n')
            {
                curWidth = 0;
                char[] line = new char[i - ptr];
                System.arraycopy(ch, ptr, line, 0, line.length);
                vLines.addElement(line);
                maxLines--;
                ptr = i + 1;
                continue;
            }

            int charWidth = f.charWidth(ch[i]);

            // break before the current word when a printable char overflows the line
            if (curWidth + charWidth > maxWidth && ch[i] > 0x20 && ch[i] < 0x7f)
            {
                // Scans back for the last separator after ptr and restarts the line just after it.
                // If the word has none, i stays put and the word is split at the overflowing
                // character.
                for (int j = i - 1; j > ptr; j--)
                {
                    if (ch[j] <= 0x20 || ch[j] >= 0x7f)
                    {
                        i = j + 1;
                        break;
                    }
                }
            }
            // After a backtrack curWidth still exceeds maxWidth, so the test below cuts the line
            // at the moved i.
            curWidth += charWidth;

            if (curWidth > maxWidth)
            {
                curWidth = 0;
                char[] line = new char[i - ptr];
                System.arraycopy(ch, ptr, line, 0, line.length);
                vLines.addElement(line);
                maxLines--;
                ptr = i;
                // Stepping i back makes the loop measure the same character again as the first
                // character of the next line.
                i--;
            }
        }

        // The tail is added only when the loop reached the end of the text; leaving early because
        // of maxLines skips it.
        if (i == length && ptr < length)
        {
            char[] line = new char[i - ptr];
            System.arraycopy(ch, ptr, line, 0, line.length);
            vLines.addElement(line);
        }

        return vLines;
    }

    /**
     * Cuts text to contWidth pixels and ends it with "...". numDigits is used as an approximate
     * character width and must be non-zero: contWidth 60 and numDigits 6 give a first guess of 9
     * characters. Null or one-character text is returned unchanged, and contWidth <= 0 gives "".
     */
    public static String truncateText(String originalText, int contWidth, Font f,
                                      byte numDigits)
    {
        if (originalText == null || originalText.length() <= 1)
            return originalText;

        if (contWidth <= 0)
            return "";

        int approxNumChars = contWidth / numDigits - 1;

        if (approxNumChars < 0)
            approxNumChars = 0;

        int textLen = originalText.length();
        if (textLen > approxNumChars)
        {
            char[] charArray = originalText.toCharArray();
            int curWidth = f.charsWidth(charArray, 0, approxNumChars);
            int i = approxNumChars - 1;
            // Extends the prefix one character at a time until it is wider than contWidth;
            // reaching the last character first means the whole text fits.
            while (curWidth <= contWidth)
            {
                if (i >= textLen - 1)
                {
                    return originalText;
                }
                i++;
                curWidth = f.charsWidth(charArray, 0, i + 1);
            }

            int threeDotWidth = f.stringWidth("...");
            int threeDotArea = 0;
            // Drops characters from the end until their combined width covers "...", but always
            // keeps at least the first character.
            while (i > 1 && threeDotWidth > threeDotArea)
            {
                if (i > 1)
                {
                    i--;
                    threeDotArea += f.charWidth(charArray[i]);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(originalText.substring(0, i));
            buffer.append("...");
            return buffer.toString();
        }

        return originalText;
    }

    /**
     * Case-insensitive prefix test that compares both raw and lowercased characters. Null on
     * either side gives false, and an empty prefix gives true.
     */
    public static boolean startsWithIgnoreCase(String s, String s2)
    {
        if (s == null || s2 == null)
        {
            return false;
        }

        int to = 0;
        int po = 0;
        int tlim = s.length();
        int len = s2.length();

        if (0 > tlim - len)
        {
            return false;
        }

        while (--len >= 0)
        {
            char c1 = s.charAt(to++);
            char c2 = s2.charAt(po++);
            if (c1 != c2 && Character.toLowerCase(c1) != Character.toLowerCase(c2))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops whichever of r1 and r2 misses clip, unions the rest, and clips the union to clip,
     * which must not be null. With only one survivor that same Rect is changed in place and
     * returned; with none, null is returned. r1 (0,0,10,10), r2 (20,0,10,10) and clip (5,0,20,5)
     * give the union (0,0,30,10), clipped to (5,0,20,5).
     */
    public static Rect unionClipped(Rect r1, Rect r2, Rect clip)
    {
        Rect u = null;
        if (r1 != null)
        {
            if (!rectsIntersect(r1.x, r1.y, r1.width, r1.height, clip.x, clip.y,
                                clip.width, clip.height))
                r1 = null;
        }

        if (r2 != null)
        {
            if (!rectsIntersect(r2.x, r2.y, r2.width, r2.height, clip.x, clip.y,
                                clip.width, clip.height))
                r2 = null;
        }

        if (r1 != null && r2 != null)
        {
            int x1 = r1.x < r2.x ? r1.x : r2.x;
            int y1 = r1.y < r2.y ? r1.y : r2.y;
            int x2 = r1.x + r1.width > r2.x + r2.width ? r1.x + r1.width : r2.x
                    + r2.width;
            int y2 = r1.y + r1.height > r2.y + r2.height ? r1.y + r1.height : r2.y
                    + r2.height;

            u = new Rect(x1, y1, x2 - x1, y2 - y1);
        }
        else if (r1 != null)
        {
            u = r1;
        }
        else if (r2 != null)
        {
            u = r2;
        }

        if (u != null)
        {
            int x1 = u.x > clip.x ? u.x : clip.x;
            int y1 = u.y > clip.y ? u.y : clip.y;
            int x2 = u.x + u.width < clip.x + clip.width ? u.x + u.width
                                                         : clip.x + clip.width;
            int y2 = u.y + u.height < clip.y + clip.height ? u.y + u.height
                                                           : clip.y + clip.height;

            u.x = x1;
            u.y = y1;
            u.width = x2 - x1;
            u.height = y2 - y1;
        }
        return u;
    }

    /**
     * A shallow copy: the new Vector holds the same element objects, so changing an element shows
     * through both. Null gives null.
     */
    public static Vector copyVector(Vector v)
    {
        if (v == null)
            return null;

        Vector vCopy = new Vector(v.size());

        for (int i = 0; i < v.size(); i++)
        {
            vCopy.addElement(v.elementAt(i));
        }

        return vCopy;
    }

    /**
     * Reads the whole resource into a DataBuffer in 128-byte chunks and returns its bytes. A
     * missing resource gives a null stream whose read throws; the catch turns that, and any read
     * failure, into a null result.
     */
    public static byte[] readResourceBytes(String resource)
    {
        InputStream input = null;
        byte[] scratch = new byte[128];
        DataBuffer localBuffer = new DataBuffer((byte) 1);
        try
        {
            // The instance only supplies a Class object. Class.getResourceAsStream resolves a name
            // without a leading '/' relative to the package of this class.
            input = (new MiscUtils()).getClass().getResourceAsStream(resource);
            int num = -1;
            do
            {
                num = input.read(scratch);
                localBuffer.addBytes(scratch, 0, num);
            }
            while (num > 0);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // The stream is closed on both the normal and the failing path; a failure to close is
            // ignored.
            try
            {
                if (input != null)
                    input.close();
            }
            catch (Exception ioe)
            {
            }
        }

        return localBuffer.toByteArray();
    }

    /**
     * Wraps the given array for reading with no copy, so later changes to it are visible to the
     * stream.
     */
    public static DataInputStream newDataInput(byte[] bytes)
    {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Finds the first home link that equals keywords exactly (type 1) or that appears in keywords
     * ignoring case (type 2), and returns i * 3 + type. An exact match at index 2 gives 7 and a
     * partial match at index 0 gives 2; 0 means no match. The index is (r - 1) / 3. An empty link
     * matches any keywords.
     */
    public static int findKeywordIndex(String keywords)
    {
        String[] links = AppConfig.getHomeLinks();

        if (links == null || keywords == null) return 0;

        int size = links.length;
        if (size == 0) return 0;

        // 1 for an exact match, 2 for a partial match, 0 for none
        int matchType = 0;
        for (int i = 0; i < size; i++)
        {
            if (keywords.equals(links[i]))
            {
                matchType = 1;
            }
            else
            {
                // A partial match means some list entry appears inside keywords, ignoring case.
                if (keywords.toLowerCase().indexOf(links[i].toLowerCase()) >= 0)
                {
                    matchType = 2;
                }
            }

            if (matchType != 0)
            {
                return i * 3 + matchType;
            }
        }
        return matchType;
    }

    /**
     * Synchronized so that concurrent callers never get the same id.
     */
    public static synchronized String nextIdString()
    {
        int num = ++MiscUtils.idCounter;
        return String.valueOf(num);
    }

    public static synchronized String nextCounterString()
    {
        int num = ++MiscUtils.counterValue;
        return String.valueOf(num);
    }

    /**
     * Writes a presence flag, then the string only when present. writeUTF throws
     * UTFDataFormatException for a string whose encoding exceeds 65535 bytes.
     */
    public static void writeNullableUtf(DataOutputStream out, String str)
            throws IOException
    {
        if (str != null)
        {
            out.writeBoolean(true);
            out.writeUTF(str);
        }
        else
        {
            out.writeBoolean(false);
        }
    }

    /**
     * Mirrors writeNullableUtf: a false flag means null and nothing more is read.
     */
    public static String readNullableUtf(DataInputStream input) throws IOException
    {
        if (input.readBoolean())
            return input.readUTF();

        return null;
    }

    /**
     * Length-prefixed bytes where -1 marks null and 0 marks empty, so the two round-trip as
     * different values through readNullableBytes.
     */
    public static void writeNullableBytes(DataOutputStream out, byte[] bytes)
            throws IOException
    {
        if (bytes != null && bytes.length > 0)
        {
            int count = bytes.length;
            out.writeInt(count);
            out.write(bytes);
        }
        else if (bytes != null && bytes.length == 0)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(-1);
        }
    }

    /**
     * A positive count reads exactly that many bytes, and readFully throws EOFException if the
     * stream ends early. Zero gives an empty array and a negative count gives null.
     */
    public static byte[] readNullableBytes(DataInputStream input) throws IOException
    {
        byte[] bytes = null;

        int count;
        if ((count = input.readInt()) > 0)
        {
            bytes = new byte[count];
            input.readFully(bytes);
        }
        else if (count == 0)
        {
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Returns a 24-character string made by joining the decimal text of successive random ints and
     * cutting the result to 24 characters.
     */
    public static final String createRandomString(int length,
                                                    boolean recursive)
    {
        StringBuffer sb = new StringBuffer();

        Random rand = new Random();

        rand.setSeed(System.currentTimeMillis() + seedCounter++);

        while (sb.length() < 24)
        {
            int num;

            num = Math.abs(rand.nextInt());

            sb.append("" + num);

        }

        sb.setLength(24);

        return sb.toString();
    }

    /**
     * Decodes size bytes of modified UTF-8 starting at src[pos], using the same two-byte length
     * header as readUtfBytes. Unlike readUtfBytes, any failure, including bounds past the end of
     * src or malformed bytes, returns "" with no fallback decoding. Null src or size 0 also gives
     * "".
     */
    public static String readUtfSlice(byte[] src, int pos, int size)
    {
        if (src == null || size == 0)
            return "";

        DataInputStream input = null;

        String result = "";
        try
        {
            byte[] utfBytes = new byte[size + 2];
            utfBytes[0] = (byte)(size >> 8);
            utfBytes[1] = (byte)(size);
            System.arraycopy(src, pos, utfBytes, 2, size);

            input = newDataInput(utfBytes);
            result = input.readUTF();
        }
        catch (IOException ex)
        {
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (input != null)
                {
                    input.close();
                }
            }
            catch (IOException iex)
            {

            }
        }
        return result;
    }

    public static String getQueryParam(String param, String url)
    {
        if (param == null || url == null || param.length() == 0
                || url.length() == 0)
            return "";

        int startParamFound = -1;
        int middleParamFound = -1;
        boolean endParamFound = false;

        startParamFound = url.indexOf("?" + param + "=");
        middleParamFound = url.indexOf("&" + param + "=");
        endParamFound = url.startsWith(param + "=");

        int pos = 0;
        if (startParamFound != -1)
        {
            // Skips the '?' or '&', the name and the '=': "?id=" at index 10 puts the value at 10
            // + 1 + 2 + 1 = 14.
            pos = startParamFound + 1 + param.length() + 1;
        }
        else if (middleParamFound != -1)
        {
            pos = middleParamFound + 1 + param.length() + 1;
        }
        else if (endParamFound)
        {
            pos = param.length() + 1;
        }
        else
        {
            return "";
        }

        String qValue = null;
        int epos = url.indexOf('&', pos);
        if (epos == -1)
        {
            qValue = url.substring(pos);
        }
        else
        {
            qValue = url.substring(pos, epos);
        }
        return qValue;
    }

    /**
     * Passes no header, so the name always comes from the URL path.
     */
    public static String getFileNameFromUrl(String url)
    {
        return getSafeFileName(url, null);
    }

    /**
     * Prefers the filename parameter of contentDisposition, with its base name cleaned to be
     * file-system friendly. With no usable header name it takes the last path segment of the
     * normalized URL, uncleaned. Any Throwable returns whatever name had been built so far.
     */
    public static String getSafeFileName(String url, String contentDisposition)
    {
        String fileName = "";
        try
        {
            if (contentDisposition != null
                    && !contentDisposition.trim().equals(""))
            {
                // The first ';'-separated part that starts with "filename" is used, which also
                // catches a "filename*" parameter.
                String[] words = splitString(contentDisposition, ";");

                String value;
                for (int i = 0; i < words.length; i++)
                {
                    if (words[i].trim().startsWith("filename"))
                    {
                        value = words[i].trim();
                        int pos = value.indexOf("=");
                        // The '=' must not be the first character and must have text after it.
                        // filename="a b.txt" steps past the opening quote and strips the closing
                        // one, giving a b.txt.
                        if (value.length() > pos + 1 && pos > 0)
                        {
                            if (value.charAt(pos + 1) == '"')
                            {
                                pos++;
                            }

                            int epos = value.length() - 1;

                            if (value.charAt(epos) == '"')
                            {
                                fileName = value.substring(pos + 1, epos);
                            }
                            else
                            {
                                fileName = value.substring(pos + 1);
                            }
                        }

                        break;
                    }
                }
            }

            if (fileName != null && fileName.length() != 0)
            {
                String[] split = splitExtension(fileName);
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < split[0].length(); i++)
                {
                    char c = split[0].charAt(i);
                    // Replaces control characters, ASCII punctuation except ( ) - . and the range
                    // 0x7B to 0xFF with '_'; letters, digits and characters above 0xFF are kept.
                    // "my file(1).txt" becomes "my_file(1).txt".
                    if ((c >= 0x0000 && c <= 0x002f && c != '(' && c != ')' && c != '-' && c != '.')
                            || (c >= 0x003a && c <= 0x0040)
                            || (c >= 0x005b && c <= 0x0060)
                            || (c >= 0x007b && c <= 0x00ff))
                    {
                        buffer.append('_');
                    }
                    else
                    {
                        buffer.append(c);
                    }
                }
                // The extension is appended unchanged, without cleaning.
                if (split[1] != null && split[1].length() > 0)
                {
                    buffer.append('.').append(split[1]);

                }

                fileName = buffer.toString();
            }
            else
            {
                fileName = "";
            }

            if (fileName.trim().equals("") && url != null
                    && url.length() > 0)
            {
                String normFileName = UrlUtil.normalizeUrl(url, true);
                // Ends the name at the first '?', where the query starts, or if there is none at
                // the last '#'.
                int epos = normFileName.indexOf('?');
                if (epos < 0)
                {
                    epos = normFileName.lastIndexOf('#');
                    if (epos < 0)
                        epos = normFileName.length();
                }
                // The last '/' before that end, as the query may hold slashes too.
                int pos = normFileName.lastIndexOf('/', epos - 1);
                if (pos < 0)
                    pos = 0;

                // For a normalized URL ending in "/dir/a.jpg?x=1" this gives "a.jpg"; with no '/'
                // at all, pos 0 drops the first character.
                fileName = normFileName.substring(pos + 1, epos);
            }

        }
        catch (Throwable t)
        {

        }

        return fileName;
    }

    /**
     * Splits at the last dot into base and extension, never null. "a.tar.gz" gives "a.tar" and
     * "gz". A dot at index 0 or no dot leaves the whole name as the base with an empty extension,
     * and a trailing dot also gives an empty extension.
     */
    public static String[] splitExtension(String fullName)
    {
        String[] parts = new String[2];

        int posExt = fullName.lastIndexOf('.');
        if (posExt > 0)
        {
            parts[0] = fullName.substring(0, posExt);
            if (posExt + 1 < fullName.length())
                parts[1] = fullName.substring(posExt + 1);
            else
                parts[1] = "";
        }
        else
        {
            parts[0] = fullName;
            parts[1] = "";
        }

        return parts;
    }

    /**
     * Encodes standard UTF-8 from a string; null gives null. Each char needs at most three bytes
     * and a pair at most four, so four bytes per char is an upper bound for the scratch buffer.
     */
    public static byte[] encodeUtf8(String value)
    {
        if (value == null)
        {
            return null;
        }

        byte[] result = null; // resulting byte array
        byte[] tmp; // 4 byte buffer
        int c; // next character to convert to utf8 sequence

        int len = value.length();

        int k = 0; // length of result array
        tmp = new byte[len << 2]; // 4 times longer than value

        for (int i = 0; i < len; i++)
        {
            c = value.charAt(i);
            // A surrogate pair is one character above 0xFFFF, written as four bytes.
            if (c >= 0xD800 && c < 0xDC00 && i + 1 < len
                    && (value.charAt(i + 1) & 0xFC00) == 0xDC00)
                c = 0x10000 + ((c - 0xD800) << 10) + (value.charAt(++i) - 0xDC00);

            // Chooses the sequence length by code point: U+00E9 becomes C3 A9, and the pair D83D
            // DE00 combines to 0x1F600, which becomes F0 9F 98 80. A lone surrogate falls into the
            // three-byte tier.
            if (c < 0x80)
            {
                tmp[k++] = (byte)c;
            }
            else if (c < 0x800)
            {
                tmp[k++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                tmp[k++] = (byte)(0x80 | (c & 0x3F));
            }
            else if (c < 0x10000)
            {
                tmp[k++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                tmp[k++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                tmp[k++] = (byte)(0x80 | (c & 0x3F));
            }
            else if (c < 0x200000)
            {
                tmp[k++] = (byte)(0xF0 | ((c >> 18) & 0x07));
                tmp[k++] = (byte)(0x80 | ((c >> 12) & 0x3F));
                tmp[k++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                tmp[k++] = (byte)(0x80 | (c & 0x3F));
            }
        }

        // Copies only the k bytes actually written, trimming the oversized scratch buffer.
        result = new byte[k]; // allocate exact size byte array

        for (int p = 0; p < k; p++)
            result[p] = tmp[p]; // copy data to resulting byte array

        return result;
    }

    /**
     * Two uppercase hex digits per byte, with the byte read as unsigned: 0x0A gives "0A" and -1
     * gives "FF".
     */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++)
        {
            String temp = Integer.toHexString(0xff & bytes[i]).toUpperCase();
            if (temp.length() <= 1) sb.append('0').append(temp);
            else sb.append(temp);
        }

        return sb.toString();
    }

    /**
     * Splits on a literal delimiter rather than a pattern and keeps empty fields: "a;;b" gives
     * "a", "", "b", and a trailing delimiter adds a final "". Text without the delimiter gives one
     * element.
     */
    public static String[] splitString(String toBeParsed, String delemiter)
    {
        Vector vRet = new Vector();
        String retStr = null;

        int currIndex = 0;
        for (int i = 0; (i = toBeParsed.indexOf(delemiter, currIndex)) != -1;)
        {
            retStr = toBeParsed.substring(currIndex, i);
            vRet.addElement(retStr);

            currIndex = i + delemiter.length();
        }
        retStr = toBeParsed.substring(currIndex, toBeParsed.length());
        vRet.addElement(retStr);

        String[] elementArray = new String[vRet.size()];

        for (int i = 0; i < elementArray.length; i++)
        {
            elementArray[i] = (String)vRet.elementAt(i);
        }
        return elementArray;
    }

    /**
     * Linear search returning the first matching index, or -1.
     */
    public static int indexOfInt(int num, int[] arr)
    {
        int pos = -1;

        for (int i = 0; i < arr.length; i++)
        {
            if (num == arr[i])
            {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Reads four bytes big-endian as a signed int, the inverse of intToBytes: 00 00 01 02 gives
     * 258 and FF FF FF FF gives -1. The fields do not overlap, so + acts like |.
     */
    public static int readIntAt(byte[] bytes, int pos)
    {

        return ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16)
                + ((bytes[pos + 2] & 0xff) << 8)
                + (bytes[pos + 3] & 0xff);
    }

    /**
     * Synchronized so that each caller receives a distinct number.
     */
    public static synchronized int nextSerialNumber()
    {
        int next = nextSerial;
        nextSerial++;
        return next;
    }

    // weight is in tenths; 10 leaves the color unchanged
    public static int scaleRgb(int rgb, byte weight)
    {
        if (weight == 10)
        {
            return rgb;
        }
        else
        {
            return (((((rgb >> 16) & 0xff) * weight) / 10) << 16)
                    | (((((rgb >> 8) & 0xff) * weight) / 10) << 8)
                    | (((rgb & 0xff) * weight) / 10)
                    | (rgb & 0xff000000);
        }
    }

    /**
     * Weight 10 returns the same array object, not a copy, so writes to the result reach the
     * input; any other weight returns a new scaled array.
     */
    public static int[] scaleColors(int[] rgbs, byte weight)
    {
        int[] finalRgbs = null;
        if (weight == 10)
        {
            finalRgbs = rgbs;
        }
        else
        {
            int num = rgbs.length;
            finalRgbs = new int[num];
            for (int i = 0; i < rgbs.length; i++)
            {
                finalRgbs[i] = MiscUtils.scaleRgb(rgbs[i], weight);
            }
        }
        return finalRgbs;
    }

    /**
     * Accepts 3 to 30 characters and keeps only digits, silently dropping space, '+', '-', '(',
     * ')' and '/'; any other character gives null. "(12) 345-678" becomes "12345678". Separators
     * alone, such as "---", give "".
     */
    public static String sanitizePhoneNumber(String phoneNumber)
    {
        if (phoneNumber == null
                || phoneNumber.length() < 3
                || phoneNumber.length() > 30)
            return null;

        int phoLen = phoneNumber.length();
        StringBuffer temp = new StringBuffer(phoLen);
        for (int i = 0; i < phoLen; i++)
        {
            char ch = phoneNumber.charAt(i);
            if (ch >= 0x30 && ch <= 0x39)
            {
                temp.append(ch);
            }
            else
            {
                switch (ch)
                {
                    case 0x20:
                    case 0x2b:
                    case 0x2d:
                    case 0x28:
                    case 0x29:
                    case 0x2f:
                        break;
                    default:
                        return null;
                }
            }
        }
        return temp.toString();
    }

    /**
     * Captures the current clip as a new Rect so that setClipRect can restore it after drawing.
     */
    public static Rect getClipRect(Graphics g)
    {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(),
                        g.getClipHeight());
    }

    public static void setClipRect(Rect r, Graphics g)
    {
        g.setClip(r.x, r.y, r.width, r.height);
    }

    /**
     * Formats as "MM-dd HH:mm" in the default time zone, with no year: March 5 at 09:07 gives
     * "03-05 09:07".
     */
    public static String formatDateTime(long val)
    {
        Date currentDate = new Date(val);
        Calendar currentCal = Calendar.getInstance(TimeZone.getDefault());
        currentCal.setTime(currentDate);
        StringBuffer sbDateTime = new StringBuffer();
        sbDateTime.append(padTwoDigits(1 + currentCal.get(Calendar.MONTH)))
                .append("-")
                .append(padTwoDigits(currentCal.get(Calendar.DATE)))
                .append(' ')
                .append(padTwoDigits(currentCal.get(Calendar.HOUR_OF_DAY)))
                .append(':')
                .append(padTwoDigits(currentCal.get(Calendar.MINUTE)));

        return sbDateTime.toString();
    }

    /**
     * 24-hour "HH:mm" in the default time zone.
     */
    public static String formatTime(long val)
    {
        Calendar currentCal = Calendar.getInstance(TimeZone.getDefault());
        Date currentDate = new Date(val);
        StringBuffer sb = new StringBuffer(13);

        currentCal.setTime(currentDate);
        int hour = currentCal.get(Calendar.HOUR_OF_DAY);
        int minute = currentCal.get(Calendar.MINUTE);
        sb.append(padTwoDigits(hour)).append(':').append(padTwoDigits(minute));

        return sb.toString();
    }

    /**
     * Adds a leading zero below 10, so 7 gives "07" and 12 stays "12".
     */
    private static String padTwoDigits(int num)
    {
        StringBuffer sb = new StringBuffer();
        if (num < 10)
        {
            sb.append(0);
        }
        sb.append(num);
        return sb.toString();
    }

    /**
     * Loads an image resource by name, returning null instead of throwing when it cannot be read.
     */
    public static Image loadImage(String imageName)
    {
        Image image = null;
        try
        {
            image = Image.createImage(imageName);
        }
        catch (IOException ioe)
        {
        }
        return image;
    }

    public static Image loadCroppedImage(String imageName, int x, int y, int width,
                                         int height)
    {
        // x and y count tiles of width by height: x 2, y 0 of 12x12 tiles is the region at x 24.
        Image img = null;
        Image originalImg = loadImage(imageName);
        if (originalImg != null)
        {
            // Transform 0 leaves the region unrotated and unmirrored. The region must lie inside
            // the source image, or createImage throws IllegalArgumentException.
            img = Image.createImage(originalImg, x * width, y * height, width, height, 0);
        }
        return img;
    }

    /**
     * Appends the character for key code marker in brackets to the string from Strings.get(s): if
     * keyToChar gives '5', "Name" becomes "Name[5]".
     */
    public static String withKeyHint(String s, int marker)
    {
        String name = Strings.get(s);
        StringBuffer sb = new StringBuffer(name);

        char c = DeviceUtil.keyToChar(marker);
        // 0xff from keyToChar means no marker is appended.
        if (c != 0xff)
        {
            sb.append('[').append(c).append("]");
        }

        return sb.toString();
    }

    /**
     * Big-endian split, the inverse of readIntAt: 258 gives 00 00 01 02.
     */
    public static byte[] intToBytes(int idx)
    {
        byte[] bytesNum = new byte[4];
        bytesNum[0] = (byte)(idx >> 24);
        bytesNum[1] = (byte)(idx >>> 16);
        bytesNum[2] = (byte)(idx >>> 8);
        bytesNum[3] = (byte)idx;
        return bytesNum;
    }

    /**
     * Encodes each UTF-16 char separately; null gives null. 'A' gives 41 and U+20AC gives E2 82
     * AC.
     */
    public static byte[] toUtf8Bytes(String value)
    {
        if (value == null)
        {
            return null;
        }

        byte[] result = null;
        byte[] tmp;
        char c;

        int len = value.length();

        int k = 0;
        // As encodeUtf8, but a surrogate pair becomes two three-byte sequences; four bytes per char
        // is the upper bound.
        tmp = new byte[len << 2];

        for (int i = 0; i < len; i++)
        {
            c = value.charAt(i);

            if (c < 0x80)
            {
                tmp[k++] = (byte)c;
            }
            else if (c < 0x800)
            {
                tmp[k++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                tmp[k++] = (byte)(0x80 | (c & 0x3F));
            }
            else if (c < 0x10000)
            {
                tmp[k++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                tmp[k++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                tmp[k++] = (byte)(0x80 | (c & 0x3F));
            }
            else if (c < 0x200000)
            {
                tmp[k++] = (byte)(0xF0 | ((c >> 18) & 0x07));
                tmp[k++] = (byte)(0x80 | ((c >> 12) & 0x3F));
                tmp[k++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                tmp[k++] = (byte)(0x80 | (c & 0x3F));
            }
        }

        // Trims the output to the k bytes written.
        result = new byte[k];

        for (int p = 0; p < k; p++)
            result[p] = tmp[p];

        return result;
    }

}
