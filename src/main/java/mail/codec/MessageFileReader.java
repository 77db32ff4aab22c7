package mail.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a message file line by line and keeps its byte position, so that a part can be found
 * again by offset. An empty line and the end of the file both read as null; isEof tells the two
 * apart.
 */
public class MessageFileReader
{
    protected RandomAccessFile file;
    // Length of the last line break read: 2 for CRLF, 1 for LF or CR. A last line without one
    // keeps the value before it.
    protected int lineEndLength = 1;

    public MessageFileReader(String fileName)
        throws IOException
    {
        file = new RandomAccessFile(fileName, "r");
    }

    public String readLine()
        throws IOException
    {
        // Bytes come back one char each, and the line break (LF, CR or CRLF) is dropped.
        long start = file.getFilePointer();
        String line = file.readLine();
        if(line != null && file.getFilePointer() > start + line.length())
            lineEndLength = (int)(file.getFilePointer() - start - line.length());
        if(line == null || line.length() == 0)
            return null;
        return line;
    }

    public int getLineEndLength()
    {
        return lineEndLength;
    }

    public boolean isEof()
        throws IOException
    {
        return file.getFilePointer() >= file.length();
    }

    public long getPosition()
        throws IOException
    {
        return file.getFilePointer();
    }

    public void seek(long position)
        throws IOException
    {
        file.seek(position);
    }

    public int read()
        throws IOException
    {
        return file.read();
    }

    public long length()
        throws IOException
    {
        return file.length();
    }

    public void close()
        throws IOException
    {
        file.close();
    }
}
