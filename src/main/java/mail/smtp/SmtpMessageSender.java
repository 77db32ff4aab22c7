/*
 * Sends one file as a mail message over an SMTP session. defineCommands fills the command table,
 * and sendMessage addresses the entries by index: greeting, HELO, MAIL FROM, RCPT TO for each
 * recipient, DATA, the file body, the end-of-data line and QUIT. Each step's reply is checked
 * against its expected code. Any failure closes the connection and is rethrown. sendMessage is
 * synchronized, so one message at a time uses the shared streams.
 */
package mail.smtp;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class SmtpMessageSender
    extends SmtpSession
{
    int maxRecipients;

    public SmtpMessageSender(String hostname, int port)
        throws IOException
    {
        super(hostname, port);
        // Upper limit on non-null recipients per message; sendMessage returns -1 above it.
        maxRecipients = 100;
    }

    /**
     * Copies the file byte by byte to the socket. "a\n.b" goes out as "a\r\n..b", and an existing
     * CRLF is left as it is.
     */
    public void sendFileContent(String filename)
        throws IOException
    {
        FileInputStream fp = new FileInputStream(filename);
        BufferedInputStream bis = new BufferedInputStream(fp, 1024);
        int c = 0;
        // The first byte follows the CRLF of the DATA command, so a leading dot is stuffed too.
        int last = '\n';
        do
        {
            if ((c = bis.read()) == -1)
                break;
            // dot-stuffing and bare LF to CRLF conversion
            if (last == '\n' && c == '.')
                output.write('.');
            if (c == '\n' && last != '\r')
                output.write('\r');
            output.write(c);
            last = c;
        } while (true);
        bis.close();
    }

    public void defineCommands()
    {
        // Entry 0 has no text, so only the 220 greeting is read. Each call appends nine more
        // entries, and lookups use indices 0 to 8, so the first set is the one used.
        commands.addElement(new SmtpCommand(null, 220));
        commands.addElement(new SmtpCommand("HELO", 250));
        commands.addElement(new SmtpCommand("MAIL FROM:", 250));
        commands.addElement(new SmtpCommand("RCPT TO:", 250));
        commands.addElement(new SmtpCommand("DATA", 354));
        // writeCommand appends CRLF, so this entry sends CR LF . CR LF, which ends the DATA
        // section.
        commands.addElement(new SmtpCommand("\r\n.", 250));
        commands.addElement(new SmtpCommand("QUIT", 221));
        commands.addElement(new SmtpCommand("NOOP", 250));
        commands.addElement(new SmtpCommand("REST", 250));
    }

    public synchronized int sendMessage(String heloStr, String fromAddr, String recipientAddrs[], String filename)
        throws IOException
    {
        // Null slots are skipped. {"a", null, "b"} counts 2.
        int count = 0;
        for (int i = 0; i < recipientAddrs.length; i++)
            if (recipientAddrs[i] != null)
                count++;

        // Returns 0 for a missing file name, -1 for zero or too many recipients, and 1 once QUIT
        // has been answered with 221.
        if (filename == null)
            return 0;
        if (count > maxRecipients || count == 0)
            return -1;
        try
        {
            defineCommands();
            readResponse(0);
            sendCommandWithArg(1, heloStr);
            sendCommandWithArg(2, fromAddr);
            for (int i = 0; i < recipientAddrs.length; i++)
                if (recipientAddrs[i] != null)
                    sendCommandWithArg(3, (new StringBuffer()).append('<').append(recipientAddrs[i]).append('>').toString());

            sendCommand(4);
            sendFileContent(filename);
            sendCommand(5);
            sendCommand(6);
            return 1;
        }
        catch (SmtpException e)
        {
            // The connection is closed before rethrowing, and the new exception keeps only the
            // message text.
            close();
            throw new SmtpException(e.getMessage());
        }
        catch (IOException ie)
        {
            close();
            throw new IOException(ie.getMessage());
        }
    }
}
