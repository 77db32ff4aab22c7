package mail.codec;

import mail.store.MessagingException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * RFC 2047 words and content transfer encodings, handed on to JavaMail's MimeUtility. A
 * quoted-printable stream is decoded by QpDecoderStream.
 */
public class MimeCodec
{
    public static String decodeText(String text)
        throws UnsupportedEncodingException, MessagingException
    {
        return MimeUtility.decodeText(text);
    }

    /**
     * Text that is not one encoded word throws MessagingException; null gives null.
     */
    public static String decodeWord(String word)
        throws UnsupportedEncodingException, MessagingException
    {
        if(word == null)
            return null;
        try
        {
            return MimeUtility.decodeWord(word);
        }
        catch(javax.mail.MessagingException e)
        {
            throw new MessagingException(e.getMessage());
        }
    }

    public static String encodeText(String text, String charset, String encoding)
        throws UnsupportedEncodingException
    {
        return MimeUtility.encodeText(text, charset, encoding);
    }

    public static InputStream decode(InputStream in, String encoding)
        throws MessagingException
    {
        if(encoding.trim().equalsIgnoreCase("quoted-printable"))
            return new QpDecoderStream(in);
        try
        {
            return MimeUtility.decode(in, encoding.trim());
        }
        catch(javax.mail.MessagingException e)
        {
            throw new MessagingException(e.getMessage());
        }
    }
}
