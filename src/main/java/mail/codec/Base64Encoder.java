package mail.codec;

import java.util.Base64;

/**
 * Base64 without line breaks; MailMessage.writeBase64Lines breaks the lines.
 */
public class Base64Encoder
{
    public static byte[] encode(byte[] data)
    {
        return Base64.getEncoder().encode(data);
    }
}
