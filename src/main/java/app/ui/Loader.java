package app.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map files (TileMap.loadMap).
 */
public final class Loader {
    private Loader() {
    }

    /**
     * Reads one header value: two bytes, high byte first, unsigned.
     */
    public static int readValue(InputStream is) throws IOException {
        int high = is.read();
        int low = is.read();
        // read gives 0..255 or -1 at the end, so the OR is negative only when a byte is missing.
        if ((high | low) < 0) {
            throw new EOFException();
        }
        // Bytes 0x01, 0x02 give 258.
        return (high << 8) | low;
    }

    /**
     * Reads into buf from off until len bytes are read or the stream ends; returns the number of
     * bytes read.
     */
    public static int readBytes(InputStream is, byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            // One read may return fewer bytes than asked.
            int n = is.read(buf, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
