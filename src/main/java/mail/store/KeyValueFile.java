/*
 * Keeps an ordered list of string pairs loaded from a text file, splitting each line at the first
 * separator character, and writes them back as lines. keys and values are parallel vectors that
 * every change updates at the same index. Lookups compare keys case-insensitively and take the
 * first match. dirty records changes since the last save, so save rewrites only when needed;
 * finalize calls save.
 */
package mail.store;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class KeyValueFile
{

    /**
     * Defaults to '='. initDefaults may replace it, and the (char, String) constructor sets sep
     * after initDefaults, so an explicit separator wins.
     */
    protected char separator;
    protected Vector keys;
    protected Vector values;
    protected RandomAccessFile reader;
    protected boolean dirty;
    protected FileOutputStream writer;
    protected String fileName;

    public KeyValueFile()
    {
        separator = '=';
        keys = new Vector();
        values = new Vector();
        // Called from the constructor before any subclass field initializers have run, so
        // overrides can only rely on inherited fields such as separator.
        initDefaults();
    }

    public KeyValueFile(char sep, String fName)
    {
        separator = '=';
        keys = new Vector();
        values = new Vector();
        try
        {
            initDefaults();
            fileName = fName;
            separator = sep;
            load(fName);
        }
        catch(IOException exc)
        {
            // A failed load is only printed. Entries parsed before the error stay, and fileName is
            // already set for a later save.
            exc.printStackTrace();
        }
    }

    public KeyValueFile(String fName)
    {
        separator = '=';
        keys = new Vector();
        values = new Vector();
        try
        {
            initDefaults();
            fileName = fName;
            load(fName);
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Linear scan. A null or absent key returns null, since equalsIgnoreCase(null) is false.
     */
    public String findValue(String key)
    {
        for(int count = 0; count < keys.size(); count++)
            if(((String)keys.get(count)).equalsIgnoreCase(key))
                return (String)values.get(count);

        return null;
    }

    public int size()
    {
        return keys.size();
    }

    /**
     * Replaces the first case-insensitive match and keeps its stored spelling: with "Name" stored,
     * setValue("NAME", "x") changes only the value. Otherwise the pair is appended.
     */
    public void setValue(String key, String val)
    {
        for(int count = 0; count < keys.size(); count++)
        {
            if(!((String)keys.get(count)).equalsIgnoreCase(key))
                continue;
            values.set(count, val);
            dirty = true;
            return;
        }

        keys.add(key);
        values.add(val);
        dirty = true;
    }

    /**
     * An out-of-range index is ignored without any signal.
     */
    public void setEntry(int index, String newKey, String newVal)
    {
        if(index >= 0 && index < keys.size())
        {
            keys.set(index, newKey);
            values.set(index, newVal);
            dirty = true;
        }
    }

    public String getKeyAt(int index)
    {
        if(index >= 0 && index < keys.size())
            return (String)keys.get(index);
        else
            return null;
    }

    /**
     * Truncates the file at once. save then writes to this stream instead of fileName. Returns
     * false when the file cannot be opened.
     */
    public boolean openOutput(String newFileName)
    {
        try
        {
            writer = new FileOutputStream(newFileName, false);
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
            return false;
        }
        return true;
    }

    protected void initDefaults()
    {
    }

    public String getValueAt(int index)
    {
        if(index >= 0 && index < keys.size())
            return (String)values.get(index);
        else
            return null;
    }

    public String getValue(String key)
    {
        for(int count = 0; count < keys.size(); count++)
            if(((String)keys.get(count)).equalsIgnoreCase(key))
                return (String)values.get(count);

        return null;
    }

    /**
     * Unsaved changes are written when the object is garbage-collected; IOException is printed,
     * not thrown.
     */
    protected void finalize()
    {
        try
        {
            save();
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
        }
    }

    protected void parseLine(String messageLine)
    {
        if(messageLine == null)
            return;
        // Only the first separator splits, so "a=b=c" gives key "a" and value "b=c". Keys and
        // values are not trimmed.
        int pos = messageLine.indexOf(separator);
        // Lines without a separator are dropped.
        if(pos != -1)
        {
            keys.add(messageLine.substring(0, pos));
            values.add(messageLine.substring(pos + 1));
        }
    }

    public boolean removeEntry(int index)
    {
        if(index >= 0 && index < keys.size())
        {
            // Later entries shift down by one, so stored indices past this one become stale.
            keys.remove(index);
            values.remove(index);
            dirty = true;
            return true;
        } else
        {
            return false;
        }
    }

    public void save()
        throws IOException
    {
        // Entries are written only when changed, each as key, separator, value and CRLF, using the
        // platform charset. The writer is closed either way, so a later save opens fileName again.
        if(dirty)
        {
            // A writer opened by openOutput is used as is; otherwise fileName is opened and
            // truncated.
            if(writer == null)
                writer = new FileOutputStream(fileName, false);
            String eol = "\r\n";
            for(int count = 0; count < keys.size(); count++)
            {
                String line = (new StringBuffer()).append((String)keys.get(count)).append(separator).append((String)values.get(count)).append(eol).toString();
                writer.write(line.getBytes());
            }

        }
        if(writer != null)
            writer.close();
        writer = null;
        dirty = false;
    }

    public void load(String inputFile)
        throws IOException
    {
        // Entries are appended to those already held; nothing is cleared first.
        reader = new RandomAccessFile(inputFile, "r");
        long filePointer = 0L;
        long endPointer = reader.length();
        while(filePointer < endPointer) 
        {
            String messageLine = reader.readLine();
            if(messageLine != null)
                parseLine(new String(messageLine.getBytes("8859_1")));
            filePointer = reader.getFilePointer();
        }
        reader.close();
    }
}
