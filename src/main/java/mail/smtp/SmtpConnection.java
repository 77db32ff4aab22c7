/*
 * Opens a TCP socket to a host and port, then wraps it in an autoflushing PrintStream for output
 * and a 1024-byte buffered input stream. A non-null socket marks the connection as open. connect
 * does nothing when already connected, and close clears all three fields, so the pair can be used
 * again.
 */
package mail.smtp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SmtpConnection
{
    Socket socket = null;
    PrintStream output;
    InputStream input;

    public SmtpConnection() {
    }

    public SmtpConnection(String destAddr, int destPort)
        throws IOException
    {
        connect(destAddr, destPort);
    }

    public void close()
        throws IOException
    {
        // Closing an unconnected instance returns at once, so calling close twice is harmless.
        if(!isConnected())
            return;
        else
            socket.close();
        socket = null;
        output = null;
        input = null;
    }

    public void createSocket(String destAddr, int destPort)
        throws UnknownHostException, IOException
    {
        socket = new Socket(destAddr, destPort);
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void connect(String destAddr, int destPort)
        throws UnknownHostException, IOException
    {
        if(isConnected())
            return;
        createSocket(destAddr, destPort);
        // With autoflush, each command string ending in "\r\n" is flushed as it is printed.
        output = new PrintStream(socket.getOutputStream(), true);
        input = new BufferedInputStream(socket.getInputStream(), 1024);
    }

    /**
     * connect does not call this method, and it does nothing before a socket exists.
     */
    public void setBufferSizes()
        throws SocketException
    {
        if(socket == null)
            return;
        socket.setReceiveBufferSize(1024);
        socket.setSendBufferSize(1024);
    }
}
