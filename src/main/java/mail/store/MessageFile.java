/*
 * Reads a message description file of key:value lines, with ':' set by initDefaults, and exposes
 * typed getters. Counts and state are parsed as ints, flags are checked against "Y", and
 * attachment details are '|'-separated subfields of one value that getSubField extracts by
 * position.
 */
package mail.store;

import java.io.IOException;

public class MessageFile extends KeyValueFile
{

    /**
     * Subfield n lies between the n-th and (n+1)-th '|', counted from 0, so a value begins with
     * '|' and field 0 follows it.
     */
    private final int FIELD_NAME = 0;
    private final int FIELD_TYPE = 1;
    private final int FIELD_ENCODING = 2;
    private final int FIELD_CHARSET = 3;
    private final int FIELD_CONTENT_ID = 4;
    private final int FIELD_START = 5;
    private final int FIELD_END = 6;
    /**
     * Returned by getState when the X-State key is absent.
     */
    private final int STATE_DEFAULT = 1;

    public MessageFile()
    {
        initDefaults();
    }

    public MessageFile(String fName)
    {
        try
        {
            // The superclass constructor has already called this override, so separator is ':'
            // before load. fileName is set only when load returns without exception.
            initDefaults();
            load(fName);
            fileName = fName;
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
        }
        initDefaults();
    }

    public boolean hasNoError()
    {
        return findValue("Error") == null;
    }

    public int getAttachCount()
    {
        // A missing key gives Integer.parseInt(null), which throws NumberFormatException, as does
        // getTotalPartCount.
        return Integer.parseInt(findValue("AttachCount"));
    }

    public String getAttachmentCharset(String key)
    {
        return getSubField(key, FIELD_CHARSET);
    }

    public int getTotalPartCount()
    {
        return Integer.parseInt(findValue("TotalPart"));
    }

    public String getAttachmentEncoding(String key)
    {
        return getSubField(key, FIELD_ENCODING);
    }

    public int getAttachmentLength(String key)
    {
        String result = getSubField(key, FIELD_END);
        // Subfield 6 as an int, or -1 when it is absent or empty.
        return result == null ? -1 : Integer.parseInt(result);
    }

    public String getAttachmentContentId(String key)
    {
        return getSubField(key, FIELD_CONTENT_ID);
    }

    public String getAttachmentName(String key)
    {
        return getSubField(key, FIELD_NAME);
    }

    public int getAttachmentStart(String key)
    {
        String result = getSubField(key, FIELD_START);
        return result == null ? -1 : Integer.parseInt(result);
    }

    public String getAttachmentType(String key)
    {
        return getSubField(key, FIELD_TYPE);
    }

    public int getState()
    {
        String result = findValue("X-State");
        if(result != null)
            return Integer.parseInt(result);
        else
            return STATE_DEFAULT;
    }

    protected void initDefaults()
    {
        separator = ':';
    }

    public boolean isHtml()
    {
        // A missing isHtml key raises NullPointerException, as does isPlain for its key; only "Y"
        // in any case counts as true.
        return findValue("isHtml").equalsIgnoreCase("Y");
    }

    public boolean isPlain()
    {
        return findValue("isPlain").equalsIgnoreCase("Y");
    }

    // returns the text between the which-th and the following '|' of the value
    protected String getSubField(String key, int which)
    {
        String result = findValue(key);
        int startPos = 0;
        int endPos = 0;
        // A value without any '|' has no subfields.
        if(result == null || result.indexOf('|') == -1)
            return null;
        char arrayStr[] = result.toCharArray();
        int intArrLength = arrayStr.length;
        // count is the zero-based number of the '|' just seen. For
        // "|doc.pdf|application/pdf|base64|" and which 1, the pipes at 8 and 24 give startPos 9,
        // endPos 24 and "application/pdf".
        int count = -1;
        for(int currPos = 0; currPos < intArrLength; currPos++)
        {
            if(arrayStr[currPos] != '|')
                continue;
            count++;
            if(count == which)
            {
                startPos = currPos + 1;
                continue;
            }
            if(count == which + 1)
            {
                endPos = currPos;
                break;
            }
        }

        // An empty field between adjacent pipes, or a which with no closing pipe, leaves startPos
        // >= endPos and returns null.
        if(startPos >= endPos)
            return null;
        else
            return result.substring(startPos, endPos);
    }
}
