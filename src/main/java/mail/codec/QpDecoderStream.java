/*
 * Decodes quoted-printable bytes one at a time from a source wrapped in a two-byte pushback
 * stream, so the decoder can look ahead and put bytes back. read() handles three cases: runs of
 * spaces, '=' escapes and soft line breaks, and plain bytes. Spaces that end a line are dropped.
 * Other spaces are handed out one per call through pendingSpaces. The array read is built on
 * read() one byte at a time.
 */
package mail.codec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Decode a quoted-printable encoded input stream.
 */
public class QpDecoderStream
    extends FilterInputStream
{
    /**
     * Holds the two characters after '='; when they fail to parse, both are pushed back together,
     * which needs the pushback capacity of 2.
     */
    protected byte[] hexBuffer;
    /**
     * Counts the extra spaces of a run that are still to be returned; each read() call hands out
     * one of them before touching the source.
     */
    protected int pendingSpaces;

    public QpDecoderStream(InputStream in) {
        super(new PushbackInputStream(in, 2));
        hexBuffer = new byte[2];
    }

    public int available()
        throws IOException
    {
        // Counts raw bytes of the wrapped stream, pushed-back ones included, not decoded bytes;
        // pendingSpaces are not counted.
        return in.available();
    }

    public int read()
        throws IOException
    {
        if(pendingSpaces > 0) {
            pendingSpaces--;
            return ' ';
        }
        int c = in.read();
        if(c == ' ') {
            // The loop leaves c at the first byte that is not a space. For "a   b", the first
            // space returns ' ' with pendingSpaces 2 and 'b' pushed back.
            for(; (c = in.read()) == ' '; pendingSpaces++)
                ;
            if(c != '\r' && c != '\n' && c != -1) {
                ((PushbackInputStream)in).unread(c);
                c = ' ';
            } else {
                // When the run ends at CR, LF or the end of input, the whole run is discarded and
                // the line break or -1 is returned. So "x  \r\n" yields 'x', then '\r'.
                pendingSpaces = 0;
            }
            return c;
        } else if(c == '=') {
            int c1 = in.read();
            if(c1 == '\n')
                return read();
            if(c1 == '\r') {
                int c2 = in.read();
                // A CR without a following LF still counts as a soft break; the byte after it is
                // pushed back so it is decoded on the next read.
                if(c2 != '\n' && c2 != -1)
                    ((PushbackInputStream)in).unread(c2);
                return read();
            } else if(c1 == -1) {
                return -1;
            } else {
                hexBuffer[0] = (byte)c1;
                hexBuffer[1] = (byte)in.read();
                try {
                    // The two characters are parsed as a base-16 number, so "=3D" gives 61.
                    return AsciiUtil.parseInt(hexBuffer, 0, 2, 16);
                }
                catch(NumberFormatException exception) {
                    System.err.println((new StringBuffer()).append("Illegal characters in QP encoded stream: ").append(AsciiUtil.toString(hexBuffer, 0, 2)).toString());
                    ((PushbackInputStream)in).unread(hexBuffer);
                    return c;
                }
            }
        } else {
            return c;
        }
    }

    /**
     * Returns the number of bytes stored, or -1 only if nothing was read before the end. An
     * IOException ends the read with the bytes stored so far, or is thrown when there are none.
     */
    public int read(byte buffer[], int offset, int length)
        throws IOException
    {
        int c = -1;
        try {
            for (c = 0; c < length; c++) {
                int c1 = read();
                if(c1 == -1)
                {
                    // The loop counter c is also the count of bytes stored, so it becomes -1 only
                    // when the end is hit before any byte.
                    if(c == 0)
                        c = -1;
                    return c;
                }
                buffer[offset + c] = (byte)c1;
            }
            return c;
        } catch (IOException ie) {
            if (c > 0)
                return c;
            throw ie;
        }
    }

    public boolean markSupported()
    {
        return false;
    }
}
