/*
 * Tracks one download and its local file: openFile opens or creates the file under rootUrl and
 * gets an output stream for it, close releases both handles, and restoreFromFile reopens a closed
 * file when cacheSize is positive. Failures while opening or closing set status to 4. Static
 * helpers write ints and length-prefixed strings into a DataBuffer and decode byte slices into
 * strings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DownloadFile {

    public String fileName = "";

    public int cacheSize;

    public String url = "";

    public int downloadBytes; // bytes downloaded so far

    public int totalBytes;

    // current state
    public int status = 0;

    public int flags;

    public String referer = "";

    public String httpMethod = "GET";

    public String rootUrl = "file:///e:/";

    public boolean rangeAllowed = true;

    public String note = "";

    public int retries = 0;

    private FileConnection connection = null;

    DataOutputStream outputStream = null;

    public final void openFile() {
        // Ensures a separator, so rootUrl "dir" with fileName "a" opens "dir/a".
        if (!rootUrl.endsWith("/")) {
            rootUrl += "/";
        }

        // Any failure opening, creating or getting the output stream sets status 4 and releases
        // whatever was already opened, leaving both handles null. The stream starts after the
        // bytes already downloaded, so a continued download keeps them.
        try {
            connection = (FileConnection) Connector.open(rootUrl + fileName);
            if (!connection.exists()) {
                connection.create();
            }
            outputStream = new DataOutputStream(connection.openOutputStream(downloadBytes));
        } catch (Exception ex) {
            status = 4;
            close();
        }
    }

    /**
     * Returns at once when cacheSize is not positive or both handles are already open. Otherwise
     * reopens the file and, if bytes were already downloaded, copies the file's input stream into
     * the output stream in 2 KB reads until end of stream; an IOException ends the copy quietly.
     */
    public final void restoreFromFile() {
        if (cacheSize <= 0) {
            return;
        }
        if (connection != null && outputStream != null) {
            return;
        }

        close();

        openFile();

        if (downloadBytes > 0 && connection != null) {
            DataInputStream is = null;
            try {
                is = connection.openDataInputStream();

                byte[] temp = new byte[2 * 1024];
                int rc;

                while ((rc = is.read(temp, 0, temp.length)) >= 0) {
                    outputStream.write(temp, 0, rc);
                }
            } catch (IOException ex) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
                }
            }

        }
    }

    /**
     * False while totalBytes is 0; otherwise true once downloadBytes reaches it, for example 1000
     * of 1000.
     */
    public final boolean isComplete() {
        if (totalBytes == 0) {
            return false;
        } else if (downloadBytes >= totalBytes) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both handles are nulled in finally even when closing fails, so a later openFile starts over.
     */
    public final void close() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ex) {
            status = 4;
        } finally {
            outputStream = null;
            connection = null;
        }
    }

    static void writeInt(int val, DataBuffer dB) {
        byte[] buf = MiscUtils.intToBytes(val);

        dB.addBytes(buf, 0, buf.length);
    }

    /**
     * Writes the byte count of toUtf8Bytes through intToBytes, then the bytes themselves, so a
     * reader gets the length before the data.
     */
    static void writeString(String val, DataBuffer dB) {
        byte[] buf = MiscUtils.toUtf8Bytes(val);
        byte[] lenBuf = MiscUtils.intToBytes(buf.length);

        dB.addBytes(lenBuf, 0, lenBuf.length);
        dB.addBytes(buf, 0, buf.length);
    }

    /**
     * Copies Len bytes starting at Off into a fresh array and decodes that array with
     * MiscUtils.readUtfSlice.
     */
    public static String readString(int Off, int Len, byte[] src) {
        byte[] buf;
        String ret;
        buf = new byte[Len];
        System.arraycopy(src, Off, buf, 0, Len);
        ret = MiscUtils.readUtfSlice(buf, 0, Len);
        return ret;
    }

    public final String toString() {
        return "downloadBytes = " + downloadBytes + " totalBytes = " + totalBytes + " status = " + status;
    }
}
