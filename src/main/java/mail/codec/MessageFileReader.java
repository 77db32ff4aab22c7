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

    public MessageFileReader(String fileName)
        throws IOException
    {
        file = new RandomAccessFile(fileName, "r");
    }

    public String readLine()
        throws IOException
    {
        // Bytes come back one char each, and the line break (LF, CR or CRLF) is dropped.
        String line = file.readLine();
        if(line == null || line.length() == 0)
            return null;
        return line;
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
