/*
 * Protocol error that keeps its own message text; getMessage returns that text in place of the
 * superclass message.
 */
package mail.smtp;

import java.net.ProtocolException;

public class SmtpException
    extends ProtocolException
{
    String message;

    public SmtpException(String msg)
    {
        message = msg;
    }

    public String getMessage()
    {
        return message;
    }
}
