/*
 * Tests how POP3 downloads end when the server stops partway through a message. serve() runs a
 * one-connection server thread on a free port that sends scripted replies, one after each command
 * line, and then either closes the socket or waits silently. A RETR reply cut off by a close has
 * to fail with "Can't read from server!", one cut off by silence with a timeout, and in both cases
 * no message file may be left; a receiver shut down mid-download has to remove its part file.
 */
package pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server that closes the connection, or stops answering, in the middle of a message.
 */
public class Pop3ClientTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * A success line and headers followed by a line that never ends and no closing "." line, so the
   * message is never complete.
   */
  static final String HALF = "+OK\r\nSubject: cut\r\n\r\nthe first half of a line that never ends";

  /** Sends replies[0] at once and each next reply after a command line; then closes or waits. */
  ServerSocket serve(final String[] replies, final boolean close) throws IOException {
    final ServerSocket server = new ServerSocket(0);
    new Thread() {
      public void run() {
        try {
          Socket socket = server.accept();
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          socket.getOutputStream().write(replies[0].getBytes());
          // Reading a line per reply keeps the replies in step with the client's commands; the
          // loop stops early if the client closes.
          for (int i = 1; i < replies.length && in.readLine() != null; i++)
            socket.getOutputStream().write(replies[i].getBytes());
          if (close)
            socket.close();
          else
            in.readLine();
        } catch (IOException e) {
        }
      }
    }.start();
    return server;
  }

  @Test
  public void connectionClosedOrSilentInTheMiddleOfAMessage() throws Exception {
    for (int round = 0; round < 2; round++) {
      // The empty first reply means no greeting; round 0 closes after the cut message and round 1
      // goes silent.
      ServerSocket server = serve(new String[] {"", HALF}, round == 0);
      Pop3Client client = new Pop3Client("localhost", server.getLocalPort());
      // The silent round gets the shorter timeout so it fails quickly.
      client.setTimeout(round == 0 ? 10 : 1);
      client.commands.add(new Pop3Command("RETR", "+OK"));
      File file = new File(temp.getRoot(), "m");
      try {
        client.retrieveMessage(0, "1", file.getPath());
        fail();
      } catch (SocketTimeoutException e) {
        // A timeout is expected only in the silent round; the closed round must fail with the read
        // error below.
        assertEquals(1, round);
      } catch (IOException e) {
        assertEquals("Can't read from server!", e.getMessage());
      }
      assertFalse(file.exists());
      server.close();
    }
  }

  @Test(timeout = 20000)
  public void shutdownEndsADownloadAndDropsItsPart() throws Exception {
    // A greeting and one reply per command; the fifth lists one message with the id abc, and the
    // cut message comes last.
    ServerSocket server = serve(new String[] {"+OK ready\r\n", "+OK\r\n", "+OK\r\n", "+OK 1 10\r\n",
        "+OK\r\n1 abc\r\n.\r\n", "+OK 1 10\r\n", HALF}, false);
    File part = new File(temp.newFolder("tmp"), "abc");
    Pop3Receiver receiver = new Pop3Receiver("localhost", server.getLocalPort(), 0, "bob", "secret",
        temp.getRoot().getPath(), temp.newFolder("save").getPath(), part.getParent(), 0, 100000, false);
    receiver.startWorker();
    // The part file, named by the message id, appears once the download has started writing.
    while (!part.exists())
      Thread.sleep(10);
    receiver.shutdown();
    // Shutting down while the download is blocked must remove the unfinished part file.
    assertFalse(part.exists());
    server.close();
  }
}
