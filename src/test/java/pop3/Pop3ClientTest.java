package pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server that closes the connection in the middle of a message.
 */
public class Pop3ClientTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void connectionClosedInTheMiddleOfAMessage() throws Exception {
    final ServerSocket server = new ServerSocket(0);
    new Thread() {
      public void run() {
        try {
          Socket socket = server.accept();
          socket.getInputStream().read(new byte[64]);
          socket.getOutputStream().write("+OK\r\nSubject: cut\r\n\r\nthe first half of a line that never ends".getBytes());
          socket.close();
        } catch (IOException e) {
        }
      }
    }.start();
    Pop3Client client = new Pop3Client("localhost", server.getLocalPort());
    client.setTimeout(10);
    client.commands.add(new Pop3Command("RETR", "+OK"));
    File file = new File(temp.getRoot(), "m");
    try {
      client.retrieveMessage(0, "1", file.getPath());
      fail();
    } catch (IOException e) {
      assertEquals("Can't read from server!", e.getMessage());
    }
    assertFalse(file.exists());
    server.close();
  }
}
