package pop3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/**
 * Logs into one mailbox, downloads the messages whose UIDL is not yet in user@host + ".uidl", and
 * records their ids, all on a worker thread.
 */
public class Pop3Receiver extends Pop3Client implements Runnable {

    // File seprator
    private final String fileSeparator = File.separator;

    // Background worker for receiving
    private ThreadGroup threadGroup = new ThreadGroup("POP3_THREAD_GROUP");
    /**
     * The thread is created once with this receiver, so it can be started only once. A second
     * startWorker throws IllegalThreadStateException.
     */
    private Thread worker = new Thread(threadGroup, this, "POP3: Receiving message");

    // Remote host name
    private String host;

    // Uidl store file name
    private String uidlFileName;

    // Log file name
    private String logFileName;

    // User name
    private String user;

    // Password
    private String password;

    // POP service root directory
    private String baseDirectory;

    // Received mails will be copied into this directory for user to selecting
    private String saveDirectory;

    // Received mails will be first put into this directory for temporal using
    private String tempDirectory;

    // Size of mails have been received
    int receivedBytes;

    // Size of mails pop3 can receive from remote host
    int maxBytes;

    // If deletes mail on server than receiving them
    boolean deleteOnReceive;

    /**
     * Constructor
     * @param hostName The name of the host.
     * @param port The port of pop3 service.
     * @param timeout The server's timeout value.
     * @param user The user's name.
     * @param passwd The password of the user.
     * @param baseDir The POP3 service's root directory.
     * @param saveDir Received mails will be copied into this directory for user
     *      to selecting.
     * @param tempDir Received mails will be first put into this directory for
     *      temporal using.
     * @param received Size of mails pop3 received from remote host before.
     * @param max Size of mails pop3 can receive from remote host.
     * @param deletes If deletes mail on server than receiving them.
     */
    public Pop3Receiver(String hostName, int port, int timeout, String user,
        String passwd, String baseDir, String saveDir, String tempDir,
        int received, int max, boolean deletes) throws IOException {

        // Connects during construction, before the command table is filled. The greeting is read
        // later, in run.
        super(hostName, port);

        this.setTimeout(timeout);
        host = hostName;
        // One file for each mailbox, so two accounts on one host keep their ids apart.
        uidlFileName = user + "@" + host + ".uidl";
        this.user = user;
        password = passwd;
        baseDirectory = baseDir;
        saveDirectory = saveDir;
        tempDirectory = tempDir;
        receivedBytes = received;
        maxBytes = max;
        deleteOnReceive = deletes;
        logFileName = baseDirectory + fileSeparator +
            host + ".log";
        // A failure writing the log throws from the constructor after the socket is already open.
        log("\u00c1\u00ac\u00bd\u00d3\u00b7\u00fe\u00ce\u00f1\u00c6\u00f7\u00a3\u00ba" + host);
    }

    /**
     * Initializing command set.
     */
    private void initCommands() {
        // 0,Null
        commands.addElement(new Pop3Command(null, "+OK"));

        // 1,USER name
        commands.addElement(new Pop3Command("USER", "+OK"));

        // 2,PASS string
        commands.addElement(new Pop3Command("PASS", "+OK"));

        // 3,STAT
        commands.addElement(new Pop3Command("STAT", "+OK"));

        // 4,UIDL [msg]
        commands.addElement(new Pop3Command("UIDL", "+OK"));

        // 5,LIST [msg]
        commands.addElement(new Pop3Command("LIST", "+OK"));

        // 6,RETR msg
        commands.addElement(new Pop3Command("RETR", "+OK"));

        // 7,DELE msg
        commands.addElement(new Pop3Command("DELE", "+OK"));

        // 8,QUIT
        commands.addElement(new Pop3Command("QUIT", "+OK"));
    }

    /**
     * Shutting down background thread.
     */
    public void shutdown() {

        if (worker == null) {
            return;
        }

        // Closing the socket ends the worker's blocked read with an IOException, which run handles,
        // closing its files. join waits for it.
        try {
            Socket s = socket;
            if (s != null)
                s.close();
            worker.join();
            this.close();
        } catch (InterruptedException e) {} catch (IOException e) {}
    }

    /**
     * Returns true if the UIDL is not yet in the uidl file.
     */
    private boolean isUidlNew(String uidl, RandomAccessFile uidlFile)
        throws IOException {
        String str;

        // Rescans the whole file for each id. Returns true when the id is absent.
        uidlFile.seek(0);

        while ( (str = uidlFile.readLine()) != null) {
            if (uidl.equals(str)) {
                return false;
            }
        }

        return true;
    }

        /**
         * Copy file srcPathName to dstPathName.
         * @param String source file full pathname.
         * @param String dest file full pathname.
         */
        private void copyFile(String srcPathName, String dstPathName)
            throws IOException, Pop3Exception {

            File inputFile = new File(srcPathName);
            File outputFile = new File(dstPathName);

            if (!inputFile.exists())
                throw new Pop3Exception("No source file:" + srcPathName);

            FileInputStream in = new FileInputStream(inputFile);
            FileOutputStream out = null;

            byte[] buff = new byte[1024];

            int size = 0;

            try {
                out = new FileOutputStream(outputFile);
                while ( (size = in.read(buff)) != -1) {
                    out.write(buff, 0, size);
                }
            } finally {
                in.close();
                if (out != null)
                    out.close();
            }
        }

    /**
     * Returns true if pathName lies inside the directory dir.
     */
    private boolean isInsideDirectory(String dir, String pathName)
        throws IOException {
        // Canonical forms resolve ".." and links, so a UIDL such as "../x" resolves outside the
        // directory and is rejected. The directory itself is also rejected.
        File base = new File(dir + fileSeparator).getCanonicalFile();
        File target = new File(pathName).getCanonicalFile();

        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    /**
     * Starts the background worker thread.
     */
    public void startWorker() throws IllegalThreadStateException {
        worker.start();
    }

    /**
     * Receives the new mails from the server.
     */
    public void run() {
        // New ids collect in the .tmp file, which replaces the uidl file at the end of the run or
        // on an error.
        String lpathName = baseDirectory + fileSeparator + this.uidlFileName;
        String tpathName = baseDirectory + fileSeparator + this.uidlFileName + ".tmp";
        File uidlFile = new File(lpathName);
        File tuidlFile = new File(tpathName);
        RandomAccessFile luidlRaFile = null;
        RandomAccessFile tuidlRaFile = null;

        try {
            String subline;

            // 1. Populate command set
            this.initCommands();

            // 3. Server banner
            this.expectResponse(0);

            // 4. USER
            this.sendWithArgAndCheck(1, user);

            // 5. PASS
            this.sendWithArgAndCheck(2, password);
            log("\u00d3\u00c3\u00bb\u00a7\u00c3\u00fb\u00a3\u00ba" + this.user +
                "\u00a3\u00ac  \u00c3\u00dc\u00c2\u00eb\u00a3\u00ba******");

            // 6. STAT
            subline = this.sendForLine(3);
            // A STAT reply of "2 320" gives count 2 and size 320. size is overwritten per message
            // below.
            String result[] = splitResponse(subline);
            int count = Integer.parseInt(result[0]);
            int size = Integer.parseInt(result[1]);

            // Receive only more than zero mails
            if (count > 0) {
                // If file pathname exists or not.
                if (uidlFile.exists() == false)
                    uidlFile.createNewFile();

                // The file was created just above, so opening it read-only finds it.
                luidlRaFile = new RandomAccessFile(lpathName, "r");

                // A leftover .tmp file from an earlier run is discarded.
                if (tuidlFile.exists())
                    tuidlFile.delete();

                tuidlRaFile = new RandomAccessFile(tuidlFile, "rw");
                String orgLine;

                // 7. UIDL
                Vector ui = this.sendForList(4);
                if (ui == null)
                    throw new Pop3Exception("UIDL command error!");

                // Collecting all uids not received before
                Vector uidl = new Vector();

                for (int i = 0; i < ui.size(); i++) {
                    String uidls[] = splitResponse((String) ui.elementAt(i));

                    if (uidls == null)
                        throw new IOException("Unable to sepstr!");

                    if (isUidlNew(uidls[1], luidlRaFile)) {
                        uidl.add(uidls);
                    }
                }

                // Keeping the known uids, also when deletion was switched on after they were
                // received and their messages are still on the server
                luidlRaFile.seek(0);

                while ( (orgLine = luidlRaFile.readLine()) != null) {
                    tuidlRaFile.writeBytes(orgLine + "\n");
                }

                luidlRaFile.close();

                // From here on, count is the number of new messages only.
                count = uidl.size();

                String mailpathName, tmppathName;
                String lastLine[] = new String[2];

                log("\u00b9\u00b2\u00d3\u00d0\u00d0\u00c2\u00d3\u00ca\u00bc\u00fe\u00a3\u00ba" + String.valueOf(count) +
                    "\u00b7\u00e2\u00a3\u00ac  \u00bd\u00d3\u00ca\u00d5\u00d6\u00d0\u00a1\u00a3\u00a1\u00a3\u00a1\u00a3\u00a1\u00a3");

                // Copying all new messages to local hosts
                for (int i = 0; i < count; i++) {
                    String myuidl[] = (String[]) uidl.elementAt(i);

                    // 8. LIST
                    String slsize = this.sendWithArgForLine(5,
                        myuidl[0]);
                    String listuidl[] = splitResponse(slsize);

                    if (listuidl == null)
                        throw new IOException("sepstr error!");

                    size = Integer.parseInt(listuidl[1]);

                    // A running total that also includes the received argument. Going over
                    // maxBytes aborts the run before the download, keeping the ids written so far.
                    receivedBytes += size;

                    // Checking if received mails size is overflow!
                    if (receivedBytes > maxBytes) {
                        // Error:Mail too large!
                        throw new Pop3Exception("Receive mail too large!");
                    }

                    mailpathName = saveDirectory + fileSeparator +
                        myuidl[1];
                    tmppathName = tempDirectory + fileSeparator +
                        myuidl[1];

                    // The UIDL becomes the file name, so it must stay inside both directories.
                    if (!isInsideDirectory(saveDirectory, mailpathName) ||
                            !isInsideDirectory(tempDirectory, tmppathName))
                        throw new Pop3Exception("Invalid UIDL:" + myuidl[1]);

                    // 9. RETR
                    this.retrieveMessage(6, myuidl[0],
                        tmppathName);
                    // The message goes to the temp directory first, then is copied. An existing
                    // temp file is copied again without being downloaded.
                    this.copyFile(tmppathName, mailpathName);

                    // Write uid to local receiving log file now, to avoid
                    // received duplication
                    tuidlRaFile.writeBytes(myuidl[1] + "\n");

                    if (this.deleteOnReceive) {
                        // 10. DELE
                        this.sendWithArgAndCheck(7, myuidl[0]);
                    }
                }

                tuidlRaFile.close();
            }

            // 11. QUIT
            this.sendAndCheck(8);
            log("\u00bd\u00d3\u00ca\u00d5\u00cd\u00ea\u00b1\u00cf\u00a3\u00a1\u00a3\u00a1\u00a3\u00a1");

            // Replace the uidl file with the updated one
            uidlFile.delete();
            tuidlFile.renameTo(uidlFile);
        } catch (Pop3Exception e) {

            try {
                log(new String(e.toString()));
                closeUidlFiles(luidlRaFile, tuidlRaFile);
                // The partial .tmp file still replaces the uidl file, keeping the ids of messages
                // saved before the error. Without one, the uidl file stays as it is.
                if (tuidlFile.exists()) {
                    uidlFile.delete();
                    tuidlFile.renameTo(uidlFile);
                }
                this.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        } catch (IOException e) {

            try {
                closeUidlFiles(luidlRaFile, tuidlRaFile);
                if (tuidlFile.exists()) {
                    uidlFile.delete();
                    tuidlFile.renameTo(uidlFile);
                }
                this.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Closes the uidl files that an error left open.
     */
    private void closeUidlFiles(RandomAccessFile luidlRaFile, RandomAccessFile tuidlRaFile)
        throws IOException {
        if (luidlRaFile != null)
            luidlRaFile.close();
        if (tuidlRaFile != null)
            tuidlRaFile.close();
    }

    /**
     * Writing log to file system.
     * @param line The line to be recorded
     */
    private void log(String line) throws IOException {
        // Opened and closed on every call, writing at the end of the file.
        RandomAccessFile logFile = new RandomAccessFile(logFileName, "rw");
        logFile.seek(logFile.length());

        Date d = new Date();

        // getMonth is zero-based, so January is 0 and 1 is added. writeBytes keeps only the low
        // eight bits of each char.
        logFile.writeBytes((d.getMonth() + 1) + "\u00d4\u00c2" + d.getDate() + "\u00c8\u00d5" +
            " " + d.getHours() + ":" + d.getMinutes() + ":" +
            d.getSeconds() + "        " + line + "\n");

        logFile.close();
    }
}
