package pop3;

import java.io.IOException;

/**
 * Owns one receiver, whose connection opens in this constructor.
 */
public class Pop3Service {

    // POP3 receiver thread
    private Pop3Receiver receiver;

    /**
     * Constructor.
     * @param hostName The name of the pop3 host to be receive mails from.
     * @param port The port of pop3 host...
     * @param timeout The client timeout after it was connected...
     * @param user The pop user name...
     * @param passwd The password of pop3 host.
     * @param baseDir The pop3 service root directory.
     * @param saveDir The directory for users to select files.
     * @param tempDir The directory used to put received files from server before user selecting.
     * @param received Received size.
     * @param max Size of mails pop3 can receive from remote host.
     * @param deletes If deletes mails on server.
     */
    public Pop3Service(String hostName, int port, int timeout, String user,
        String passwd, String baseDir, String saveDir, String tempDir,
        int received, int max, boolean deletes) throws IOException {

        receiver = new Pop3Receiver(hostName, port, timeout, user, passwd,
            baseDir, saveDir, tempDir, received, max, deletes);
    }

    /**
     * Stop pop3 service from serving.
     */
    public void stop() {
        // Once this runs, receiver is null, so a later stop does nothing and a later start throws.
        if (receiver == null)
            return;
        receiver.shutdown();
        receiver = null;
    }

    /**
     * Startting pop3 service.
     * Starts receiving mails from the remote host in the background.
     * @throws Pop3Exception if the receiver thread is already running.
     */
    public void start() throws Pop3Exception {
        if (receiver == null)
            throw new Pop3Exception("POP3 service has been stopped!");
        try {
            // A thread can be started only once, so any second start, even after a finished run,
            // ends in the catch.
            receiver.startWorker();
        } catch (IllegalThreadStateException e) {
            throw new Pop3Exception("POP\u00ca\u00d5\u00d0\u00c5\u00cf\u00df\u00b3\u00cc\u00d5\u00fd\u00d4\u00da\u00d4\u00cb\u00d0\u00d0\u00a3\u00ac\u00c7\u00eb\u00b5\u00c8\u00b4\u00fd\u00a3\u00a1");
        }
    }
}
