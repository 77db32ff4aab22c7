package mail.codec;

/**
 * Reads ASCII digits and text straight from bytes.
 */
public class AsciiUtil
{
    /**
     * The number written in b[start] to b[end - 1]; a byte that is not a digit of radix throws
     * NumberFormatException.
     */
    public static int parseInt(byte[] b, int start, int end, int radix)
        throws NumberFormatException
    {
        int value = 0;
        for(int i = start; i < end; i++)
        {
            int digit = Character.digit((char)(b[i] & 0xff), radix);
            if(digit < 0)
                throw new NumberFormatException(toString(b, start, end));
            value = value * radix + digit;
        }
        return value;
    }

    public static String toString(byte[] b, int start, int end)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = start; i < end; i++)
            sb.append((char)(b[i] & 0xff));
        return sb.toString();
    }
}
