/*
 * Pairs a command text with the reply code expected after it; a null text sends nothing, and code
 * 0 skips reading a reply.
 */
package mail.smtp;

public class SmtpCommand
{
    String text;
    int expectedCode;

    public SmtpCommand()
    {
        text = null;
        expectedCode = 0;
    }

    public SmtpCommand(String str, int code)
    {
        text = str;
        expectedCode = code;
    }

    public String getText() {
        return text;
    }

    public int getExpectedCode() {
        return expectedCode;
    }
}
