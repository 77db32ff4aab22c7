/*
 * Runs indexed SMTP commands over the inherited connection. commands must be filled by a subclass
 * before any call. writeCommand sends the text at an index plus an optional argument and CRLF.
 * readResponse reads the reply and compares its three-digit code with the expected one. The last
 * reply line stays in responseBuffer for getResponse.
 */
package mail.smtp;

import java.io.IOException;
import java.util.Vector;

public class SmtpSession
    extends SmtpConnection
{
    Vector commands;
    private StringBuffer responseBuffer;

    public SmtpSession(String hostname, int port)
        throws IOException
    {
        super(hostname, port);
        commands = new Vector(20);
        responseBuffer = new StringBuffer();
    }

    public void sendCommand(int cmdIndex)
        throws IOException
    {
        writeCommand(cmdIndex, null);
        readResponse(cmdIndex);
    }

    public void sendCommandWithArg(int cmdIndex, String arg)
        throws IOException
    {
        writeCommand(cmdIndex, arg);
        readResponse(cmdIndex);
    }

    public void readResponse(int cmdIndex)
        throws IOException
    {
        // An expected code of 0 means nothing is read at all.
        int expectedCode = ((SmtpCommand)commands.elementAt(cmdIndex)).getExpectedCode();
        if (expectedCode != 0)
        {
            int c = 0;
            // A multi-line reply ("250-..." lines, then "250 ...") is read up to its last line.
            do
            {
                // The buffer is reset for each line, so only the final line of a multi-line reply
                // is checked and kept.
                responseBuffer.setLength(0);
                do
                {
                    if ((c = input.read()) == -1)
                        break;
                    // A CR not followed by LF is kept. c then holds the byte after it, which is
                    // appended next.
                    if (c == '\r' && (c = input.read()) != '\n')
                        responseBuffer.append("\r");
                    responseBuffer.append((char)c);
                    if (c == '\n')
                        break;
                } while (true);
            } while (c != -1 && responseBuffer.length() > 3 && responseBuffer.charAt(3) == '-');
            // A reply shorter than four characters, such as one cut off by the end of input, is
            // rejected.
            if (responseBuffer.length() < 4)
                throw new SmtpException("Response format error!!");
            // Integer.parseInt throws NumberFormatException when the first three characters are
            // not digits.
            if (Integer.parseInt(responseBuffer.substring(0, 3)) != expectedCode)
                throw new SmtpException(responseBuffer.toString());
        }
    }

    public String getResponse() {
        return responseBuffer.toString();
    }

    public void writeCommand(int cmdIndex, String arg)
        throws IOException
    {
        String str = new String();
        String commandText;
        // A null command text writes nothing, which is how entry 0 only waits for the greeting.
        if ((commandText = ((SmtpCommand)commands.elementAt(cmdIndex)).getText()) != null)
        {
            // a line break in the argument would start a new SMTP command
            if (arg != null && (arg.indexOf('\r') != -1 || arg.indexOf('\n') != -1))
                throw new SmtpException("Illegal line break in command argument");
            if (arg != null)
                str = (new StringBuffer()).append(commandText).append(" ").append(arg).append("\r\n").toString();
            else
                str = (new StringBuffer()).append(commandText).append("\r\n").toString();
            output.print(str);
        }
    }
}
