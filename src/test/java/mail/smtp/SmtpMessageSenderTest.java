/*
 * Sends a stored message file through SmtpMessageSender to a GreenMail SMTP server started on a
 * free port for each test. The file mixes LF and CRLF line ends and has lines beginning with dots,
 * so the received body shows how lines are ended and dots are handled. The tests check delivery to
 * every non-null recipient, the results for bad arguments, and that an error ends the session
 * while the same sender can connect again.
 */
package mail.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sending a message file to GreenMail's SMTP server.
 */
public class SmtpMessageSenderTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  GreenMail greenMail;
  String file;

  @Before
  public void start() throws Exception {
    greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    greenMail.start();
    File f = temp.newFile("mail");
    // The second line ends in CRLF and the others in LF; two lines start with one and two dots.
    Files.write(f.toPath(), ("From: alice@example.com\nTo: bob@example.org\nSubject: dots\n\n"
        + "first line\n.starts with a dot\r\n..two dots\nlast line\n").getBytes());
    file = f.getPath();
  }

  @After
  public void stop() {
    greenMail.stop();
  }

  SmtpMessageSender sender() throws Exception {
    return new SmtpMessageSender("127.0.0.1", greenMail.getSmtp().getPort());
  }

  @Test
  public void deliversToEveryRecipient() throws Exception {
    // The null entry is skipped: two messages arrive, and sendMessage returns 1 for the one
    // message file.
    String[] to = {"bob@example.org", null, "carol@example.org"};
    assertEquals(1, sender().sendMessage("localhost", "<alice@example.com>", to, file));
    MimeMessage[] received = greenMail.getReceivedMessages();
    assertEquals(2, received.length);
    assertEquals("dots", received[0].getSubject());
    // Under SMTP a server strips one leading dot from each line, so the dots arrive unchanged only
    // if the sender doubled them; every line now ends in CRLF, and trailing line breaks are cut
    // before comparing.
    assertEquals("first line\r\n.starts with a dot\r\n..two dots\r\nlast line",
        GreenMailUtil.getBody(received[0]).replaceAll("(\r\n)+$", ""));
  }

  @Test
  public void nothingIsSentForBadArguments() throws Exception {
    // An empty list and lists of 101 entries, whether null or real addresses, give -1; a null file
    // name gives 0, and nothing reaches the server.
    assertEquals(-1, sender().sendMessage("localhost", "<a@b>", new String[0], file));
    assertEquals(-1, sender().sendMessage("localhost", "<a@b>", new String[101], file));
    String[] many = new String[101];
    java.util.Arrays.fill(many, "x@example.org");
    assertEquals(-1, sender().sendMessage("localhost", "<a@b>", many, file));
    assertEquals(0, sender().sendMessage("localhost", "<a@b>", new String[] {"x@example.org"}, null));
    assertEquals(0, greenMail.getReceivedMessages().length);
  }

  @Test
  public void errorReplyEndsTheSession() throws Exception {
    SmtpMessageSender sender = sender();
    try {
      // A sender address without angle brackets draws a 501 reply, which is thrown with its reply
      // text and leaves the sender disconnected.
      sender.sendMessage("localhost", "alice@example.com", new String[] {"bob@example.org"}, file);
      fail();
    } catch (SmtpException e) {
      assertTrue(e.getMessage().startsWith("501 "));
      assertTrue(!sender.isConnected());
    }
    sender = sender();
    try {
      // A line break inside the address is refused with a message about it, and the connection is
      // closed as well.
      sender.sendMessage("localhost", "<alice@example.com>\r\nRSET", new String[] {"bob@example.org"}, file);
      fail();
    } catch (SmtpException e) {
      assertTrue(e.getMessage().contains("line break"));
      assertTrue(!sender.isConnected());
    }
    assertEquals(0, greenMail.getReceivedMessages().length);

    // The same object connects again and then sends normally.
    sender.connect("127.0.0.1", greenMail.getSmtp().getPort());
    assertEquals(1, sender.sendMessage("localhost", "<alice@example.com>", new String[] {"bob@example.org"}, file));
    assertEquals("dots", greenMail.getReceivedMessages()[0].getSubject());
  }
}
