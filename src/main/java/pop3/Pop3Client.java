package pop3;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Sends POP3 commands by their index in the commands vector. Each entry is a Pop3Command whose
 * success sign must prefix a good reply. The vector starts empty, so it must be filled before any
 * send.
 */
public class Pop3Client extends SocketConnection {

    // All supportted commands
    Vector commands = new Vector(20);

    // Used to read reply lines from socket connection
    private DataInputStream reader;

    // Buffer size
    private final int bufferSize = 1024;

    /**
     * Constructor.
     * @param hostName The name of mail server.
     * @param port The port of pop3 service.
     */
    public Pop3Client(String hostName, int port) throws IOException {
        super(hostName, port);
        // Line reads here and the raw byte reads in retrieveMessage share one stream. This reader
        // buffers nothing, so the bytes after a reply line are left for the raw reads.
        reader = new DataInputStream(input);
    }

    /**
     * Send a command, and the returned command must be success.
     * If not success, Pop3Exception will be thrown.
     * @param index The index of the POP command.
     */
    public void sendAndCheck(int index) throws IOException {
        writeCommand(index, null);
        checkResponse(index);
    }

    /**
     * Send a command, and the returned command must be success.
     * If not success, Pop3Exception will be thrown.
     * @param index The Index of the POP command.
     * @param subLine The SubLine after the command.
     */
    public void sendWithArgAndCheck(int index, String subLine)
        throws IOException {
        writeCommand(index, subLine);
        checkResponse(index);
    }

    /**
     * Send a command, then read a return line to the other side.
     * Do more check work of this line and return a useful string.
     * @param index The index of the command.
     * @return String a useful string returned from the server.
     */
    public String sendForLine(int index) throws IOException {
        writeCommand(index, null);
        return readLineResponse(index);
    }

    /**
     * Send a command, then read the subsequent line to the other side.
     * This line is useful.
     * @param index The index of the command.
     * @param subLine The sub line string after the command.
     * @return String a useful string returned by server.
     */
    public String sendWithArgForLine(int index, String subLine)
        throws IOException {
        writeCommand(index, subLine);
        return readLineResponse(index);
    }

    /**
     * Send a command, then read the following lines to the other side.
     * This lines is just a data list.
     * @param index The index of the command.
     */
    public Vector sendForList(int index) throws IOException {
        writeCommand(index, null);
        return readListResponse(index);
    }

    /**
     * Send a command, then read the following lines to the other side.
     * This lines is just a data list.
     * @param index The of the command.
     * @param subLine Sub line of the command.
     * @return Vector String objects list.
     */
    public Vector sendWithArgForList(int index, String subLine)
        throws IOException {
        writeCommand(index, subLine);
        return readListResponse(index);
    }

    /**
     * Receive a message in a style(.) to end as a file.
     * @param index The index of command.
     * @param subLine The sub line following the command.
     * @param fileName The full file name to be stored.
     */
    public void retrieveMessage(int index, String subLine, String fileName)
        throws IOException {

        File file = new File(fileName);

        // An existing file is left untouched, and no command is sent for it.
        if (file.exists())
            return;

        writeCommand(index, subLine);
        // The status line is read through the reader. The message body is then read as raw bytes
        // from input.
        checkResponse(index);

        FileOutputStream fos = new FileOutputStream(file);
        byte[] buff = new byte[this.bufferSize];
        byte[] cbuff = new byte[this.bufferSize];
        byte[] lastFive = new byte[5];

        // cbuff[0..3) holds the last three bytes already written, which the unstuffing looks back
        // on, and cbuff[3..8) the last five raw bytes, held back. Before the first read the three
        // stand for the CRLF that ended the status line.
        cbuff[1] = '\r';
        cbuff[2] = '\n';

        int size = 0;
        boolean firstRead = true;

        try {
            while ( true) {

                int start = 0;
                int ci = 0;

                // The first read waits for the five bytes held back. Every read fills the buffer
                // behind them, so the size counts the eight bytes in front.
                if (firstRead)
                    size = 3 + input.readNBytes(cbuff, 3, 5) + input.read(cbuff, 8, this.bufferSize - 8);
                else
                    size = 8 + input.read(cbuff, 8, this.bufferSize - 8);

                // End of stream before the terminator: the part received is dropped, and the
                // message stays new for the next run.
                if (size < 8 || cbuff == null) {
                    fos.close();
                    file.delete();
                    throw new Pop3Exception("Can't read from server!");
                }

                // The last five raw bytes
                for (int i = size - 5; i < size; i++) {
                    lastFive[i - (size - 5)] = cbuff[i];
                }

                // "\r\n.\r\n" ends the message. Its first CRLF ends the last line and is kept.
                boolean isEnd = lastFive[0] == '\r' && lastFive[1] == '\n' && lastFive[2] == '.' &&
                        lastFive[3] == '\r' && lastFive[4] == '\n';
                int dataEnd = isEnd ? size - 3 : size - 5;

                // Dot-unstuffing on the raw bytes: a ".." right after CRLF loses its second dot,
                // so "\r\n..x" becomes "\r\n.x". The five bytes held back wait for the next round.
                for (int i = 3; i < dataEnd; i++) {
                    if (!(cbuff[i] == '.' && cbuff[i -1] == '.' &&
                            cbuff[i -2] == '\n' && cbuff[i -3] == '\r'))
                        buff[ci++] = cbuff[i];
                }

                fos.write(buff, 0, ci);

                if (isEnd)
                    break;

                // The last eight raw bytes move to the front for the next round
                for (int i = 0; i < 8; i++)
                    cbuff[i] = cbuff[size - 8 + i];

                firstRead = false;
            }
        } catch (IOException e) {
            // A read error, such as a timeout, drops the part received as well.
            fos.close();
            file.delete();
            throw e;
        }

        fos.close();
    }

    /**
     * Read the server's response and check it for success.
     * @param index Index of the POP3 command.
     */
    private void checkResponse(int index) throws IOException, Pop3Exception {
        // The sign and the command come from the same table entry. A null sign throws IOException
        // without reading anything.
        String sign = ( (Pop3Command) commands.elementAt(index)).getSuccessSign();
        String command = ( (Pop3Command) commands.elementAt(index)).getCommand();

        String response = new String();

        if (sign != null) {
            response = reader.readLine();

            if (response == null) {
                throw new Pop3Exception("Can't read from server!");
            }

            response.trim();

            // Any reply without the sign, such as "-ERR ...", becomes a Pop3Exception carrying the
            // whole line.
            if (! (response.startsWith(sign))) {

                throw new Pop3Exception(response);
            } else
                return;
        } else
            throw new IOException("This command:" + command +
                " successsign not found!");
    }

    /**
     * Parse result from server and return a sub string.
     * @param index Index of the POP3 command.
     * @return String The sub string, which useful.
     */
    private String readLineResponse(int index) throws IOException,
        Pop3Exception {
        String sign = ( (Pop3Command) commands.elementAt(index)).getSuccessSign();
        String command = ( (Pop3Command) commands.elementAt(index)).getCommand();
        String response = new String();
        String subline = new String();

        if (sign != null) {
            response = reader.readLine();

            if (response == null) {
                throw new IOException("Can't read from server!");
            }

            response.trim();

            if (! (response.startsWith(sign))) {

                throw new Pop3Exception(response);
            } else {

                // execute ok, continue!
                if (response.indexOf(' ') != -1)
                    subline = response.substring(response.indexOf(' ') + 1);
                else
                    throw new IOException("Can't subline the server's response:" +
                        response + "!");
            }
        } else
            throw new IOException("This command:" + command +
                " successsign not found!");

        return subline;
    }

    /**
     * If succeed executing a command, return subline string list.
     * @param index Index of POP3 command.
     * @return String A list of return sub line.
     */
    private Vector readListResponse(int index) throws IOException, Pop3Exception {
        String sign = ( (Pop3Command) commands.elementAt(index)).getSuccessSign();
        String command = ( (Pop3Command) commands.elementAt(index)).getCommand();
        String subline;

        Vector list = new Vector();

        if (sign != null) {
            subline = reader.readLine();

            if (subline == null) {
                throw new IOException("Can't read from server!");
            }

            subline.trim();

            if (! (subline.startsWith(sign))) {

                throw new Pop3Exception(subline);
            } else {

                // Read the list response
                while ((subline = reader.readLine()) != null && !subline.equals(".")) {

                    list.add(new String(subline));
                }
                if (subline == null)
                    throw new IOException("Can't read from server!");
            }
        } else
            throw new IOException("This command:" + command +
                " successsign not found!");

        return list;
    }

    /**
     * To invoke parse over server's result.
     * @param int Index of the command.
     */
    public void expectResponse(int index) throws IOException, Pop3Exception {
        checkResponse(index);
    }

    private void writeCommand(int index, String subline) throws IOException {
        String command;
        String finalLine;
        command = ( (Pop3Command) commands.elementAt(index)).getCommand();

        // An entry with a null command, such as index 0, writes nothing. It is used to read a
        // reply on its own.
        if (command != null) {
            if (subline != null) {
                // For example, "RETR 3" followed by CRLF.
                finalLine = command + " " + subline + "\r\n";
            } else {
                finalLine = command + "\r\n";
            }

            writer.print(finalLine);
        }
    }

    /**
     * Split the response line.
     * @param lineCommand Return list from response...
     * @return String[] Two string, one is command string, the other is result.
     */
    public String[] splitResponse(String lineCommand) throws IOException {

        // Splits at the first space: "3 1200" gives {"3", "1200"}, and "1 a b" gives {"1", "a b"}.
        // It never returns null.
        int i = 0;

        i = lineCommand.indexOf(' ');
        if (i == -1) {
            throw new IOException("This subline:" + lineCommand + " is error in format!");
        }

        String result[] = new String[2];

        result[0] = lineCommand.substring(0, i);
        result[1] = lineCommand.substring(i + 1, lineCommand.length());

        return result;
    }
}
