package pop3;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Holds one socket with a line writer and a buffered byte reader over it. A connection counts as
 * open while the socket field is non-null.
 */
public class SocketConnection {

    // Current socket connection
    Socket socket = null;

    // Used to write to socket
    PrintStream writer;

    // Used to read from socket
    InputStream input;

    public SocketConnection() {

    }

    /**
     * Constructor.
     * @param String hostName name of the host to connect.
     * @param int port port of the host to connect
     */
    public SocketConnection(String hostName, int port) throws IOException {
        // Connects at once, so an instance built with this constructor is already connected unless
        // it throws.
        open(hostName, port);
   }

    /**
     * Close socket connection.
     * If not connected, return.
     */
    public void close() throws IOException {

        if (!isConnected())
            return;

        socket.close();
        socket = null;
        writer = null;
        input = null;
    }

    /**
     * Opens a socket connection.
     * @param String the host name to connect to.
     * @param int the port to connect to.
     */
    private void connect(String hostName, int port) throws UnknownHostException, IOException {

        socket = new Socket(hostName, port);
    }

    /**
     * If there is a socket connection.
     */
    public boolean isConnected() {
        return (socket != null);
    }

    /**
     * Opens a connection.
     * @param hostname The internet host name (could be an IP address) to
     * connect to.
     * @param port The port on the required host to connect to.
     */
    private void open(String hostName, int port)
        throws UnknownHostException, IOException {

        // A second open on a connected instance keeps the existing socket and ignores the new host
        // and port.
        if (isConnected())
            return;

        connect(hostName, port);
        // Autoflush is on, so a print whose text contains a newline, as every command does, is
        // sent right away.
        writer = new PrintStream(socket.getOutputStream(),
            true);
        input = new BufferedInputStream(socket.getInputStream(),
        1024);
    }

    /**
     * Read and write timeout(in seconds).
     * @param int timeout(in seconds).
     */
    public void setTimeout(int time) throws SocketException {
        // Seconds to milliseconds: 30 becomes 30000. Zero makes reads wait without limit.
        int t = time * 1000;

        if (socket == null)
            return;

        socket.setSoTimeout(t);
    }
}
