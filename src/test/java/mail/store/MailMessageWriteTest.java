/*
 * Builds messages with the MailMessage setters, saves them with saveToDir, saveToFile or
 * saveTextMessage, and reads the files back through MailMessage(path) and JavaMail's MimeMessage.
 * compose sets the same sender, To, Cc and non-ASCII subject each time, and checkReadBack holds
 * the checks shared by the attachment tests: the headers, a body as Part0 and the two attachments
 * as Part1 and Part2 in the order given. Other tests cover an HTML body without attachments, the
 * charset the body is stored in, and a raw text message written after the headers.
 */
package mail.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Messages written with the MailMessage setters, read back with MailMessage(path).
 */
public class MailMessageWriteTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * The Chinese characters mean the subject has to be encoded when saved and decoded when read for
   * the comparisons to pass.
   */
  static final String SUBJECT = "\u4f60\u597d report";

  MailMessage compose(String body, String kind, String[] attachments) throws Exception {
    MailMessage message = new MailMessage();
    message.setFrom("alice@example.com");
    message.setRecipient("to", "bob@example.org");
    message.setRecipient("cc", "carol@example.org");
    message.setSubject(SUBJECT);
    message.setBody(body, kind);
    // Null is passed by the tests that want no attachments.
    message.setAttachments(attachments);
    return message;
  }

  byte[] part(MailMessage message, String pid) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // writePart writes the decoded content of the named part into the stream.
    message.writePart(pid, out);
    return out.toByteArray();
  }

  void checkReadBack(String path, byte[] first, byte[] second) throws Exception {
    MailMessage read = new MailMessage(path);
    MessageFile hdr = read.getHeader();
    assertEquals(SUBJECT, read.getSubject());
    assertEquals("alice@example.com", read.getFrom());
    assertEquals("bob@example.org", read.getTo());
    assertEquals("carol@example.org", read.getCc());
    assertEquals(2, hdr.getAttachCount());
    // The attachment keeps only the file's own name, not its temporary folder.
    assertEquals("a.bin", hdr.getAttachmentName("Part1"));
    assertEquals("Hello Bob,\nthe files.\n", new String(part(read, "Part0")));
    assertArrayEquals(first, part(read, "Part1"));
    assertArrayEquals(second, part(read, "Part2"));
  }

  @Test
  public void withAttachmentsSavedAndReadBack() throws Exception {
    // Since 7 is odd, i * 7 taken as a byte runs through all 256 values every 256 steps (i = 37
    // gives 259, stored as 3), so every byte value has to survive the encoding.
    byte[] first = new byte[5000];
    for (int i = 0; i < first.length; i++)
      first[i] = (byte) (i * 7);
    byte[] second = "short text\n".getBytes();
    File a = temp.newFile("a.bin");
    File b = temp.newFile("b.txt");
    Files.write(a.toPath(), first);
    Files.write(b.toPath(), second);
    String[] files = {a.getPath(), b.getPath()};
    String dir = temp.newFolder("out").getPath();

    // saveToDir picks the file name and returns it; saveToFile below writes under the given name
    // "fixed".
    String name = compose("Hello Bob,\nthe files.\n", "plain", files).saveToDir(dir);
    checkReadBack(dir + "/" + name, first, second);
    compose("Hello Bob,\nthe files.\n", "plain", files).saveToFile(dir, "fixed");
    checkReadBack(dir + "/fixed", first, second);
  }

  @Test
  public void htmlWithoutAttachmentsIsOnePart() throws Exception {
    String dir = temp.newFolder("out").getPath();
    String name = compose("<p>Hi</p>", "html", null).saveToDir(dir);
    MailMessage read = new MailMessage(dir + "/" + name);
    // With no attachments the HTML body is the only part, stored as Part0 with type text/html.
    assertEquals("1", read.getHeader().findValue("TotalPart"));
    assertEquals("text/html", read.getHeader().getAttachmentType("Part0"));
    assertEquals("Y", read.getHeader().findValue("IsHtml"));
    read.saveHtml(dir + "/");
    assertEquals("<p>Hi</p>", new String(Files.readAllBytes(Paths.get(dir + "/" + name + ".html")), "gb2312"));
  }

  @Test
  public void bodyStoredInTheCharsetItIsLabelledWith() throws Exception {
    String dir = temp.newFolder("out").getPath();
    String body = "\u4f60\u597d\uff0c\u4f1a\u8bae\u5728\u4e09\u70b9\u3002";
    Locale locale = Locale.getDefault();
    // The default locale is China only while the message is saved and is restored right after.
    Locale.setDefault(Locale.CHINA);
    String name = compose(body, "plain", null).saveToDir(dir);
    Locale.setDefault(locale);
    MimeMessage sent = new MimeMessage(null, new FileInputStream(dir + "/" + name));
    // JavaMail decodes the body with the charset named in the saved file, so the text matches only
    // if the bytes are in that charset.
    assertEquals(body, sent.getContent());
    assertTrue(sent.getSentDate() != null);
    new MailMessage(dir + "/" + name).savePlain(dir + "/");
    // savePlain writes the body in gb2312.
    assertEquals(body, new String(Files.readAllBytes(Paths.get(dir + "/" + name + ".txt")), "gb2312"));
  }

  @Test
  public void textMessageHasHeadersAndContent() throws Exception {
    String dir = temp.newFolder("out").getPath();
    // The content is written as given after the headers; its leading newline makes the blank line
    // that ends the header block.
    String name = compose("", "plain", null).saveTextMessage(dir, "\nraw content\n");
    String text = new String(Files.readAllBytes(Paths.get(dir + "/" + name)));
    // The subject is written as an RFC 2047 encoded word.
    assertTrue(text.startsWith("From: alice@example.com\nTo: bob@example.org\nCc: carol@example.org\nSubject: =?"));
    assertTrue(text.endsWith("\n\nraw content\n"));
    assertEquals(SUBJECT, new MailMessage(dir + "/" + name).getSubject());
  }
}
