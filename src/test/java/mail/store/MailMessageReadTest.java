package mail.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mail.codec.QpDecoderStream;
import webmail.account.DomainException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stored messages read through MailMessage(path): the .hdr it writes, and the parts it gives back.
 */
public class MailMessageReadTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  String copy(String name) throws Exception {
    File target = new File(temp.getRoot(), name);
    Files.copy(Paths.get("src/test/resources/mail/" + name), target.toPath());
    return target.getPath();
  }

  String dir() {
    return temp.getRoot().getPath() + File.separator;
  }

  byte[] part(MailMessage message, String pid) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    message.writePart(pid, out);
    return out.toByteArray();
  }

  @Test
  public void plainMessageHeadersAndText() throws Exception {
    MailMessage message = new MailMessage(copy("plain.eml"));
    MessageFile hdr = new MessageFile(dir() + "plain.eml.hdr");
    assertEquals("\u00c9lodie <elodie@example.org>", hdr.findValue("From"));
    assertEquals("Caf\u00e9 time", hdr.findValue("Subject"));
    assertEquals("2026-12-15 10:00:00", hdr.findValue("Date"));
    assertEquals("Y", hdr.findValue("IsPlain"));
    assertEquals("N", hdr.findValue("HasRead"));
    assertEquals(0, hdr.getAttachCount());
    assertTrue(hdr.hasNoError());

    assertEquals("plain.eml.txt", message.savePlain(dir()));
    String text = new String(Files.readAllBytes(Paths.get(dir() + "plain.eml.txt")), "gb2312");
    assertEquals("Hello Alice,\nsee you at noon.\n", text);
    Files.write(Paths.get(dir() + "plain.eml.txt"), "kept".getBytes());
    assertEquals("plain.eml.txt", message.savePlain(dir()));
    assertEquals("kept", new String(Files.readAllBytes(Paths.get(dir() + "plain.eml.txt"))));
  }

  @Test
  public void messageWithoutContentTypeKeepsItsText() throws Exception {
    File file = new File(temp.getRoot(), "bare");
    FileOutputStream out = new FileOutputStream(file);
    out.write("Subject: bare\n\nfirst line\nlast line\n".getBytes());
    out.close();
    MailMessage message = new MailMessage(file.getPath());
    message.savePlain(dir());
    assertEquals("first line\nlast line", new String(Files.readAllBytes(Paths.get(dir() + "bare.txt"))));

    String named = write("named", "Subject: named\nContent-Type: multipart/mixed; boundary=\"o\"\n\n--o\n"
        + "Content-Type: multipart/mixed; boundary=\"i\"\n\n--i\nContent-Type: text/plain; name=\"notes.txt\"\n\n"
        + "notes\n--i--\n--o--\n", "us-ascii");
    for (int i = 0; i < 2; i++) {
      try {
        new MailMessage(named).savePlain(dir());
        fail();
      } catch (DomainException e) {
        assertFalse(new File(dir() + "named.txt").exists());
      }
    }
  }

  @Test
  public void qpReadErrorKeepsTheBytesDecoded() throws Exception {
    QpDecoderStream qp = new QpDecoderStream(new SequenceInputStream(new ByteArrayInputStream("caf=C3=A9".getBytes()),
        new InputStream() {
          public int read() throws IOException {
            throw new IOException("connection reset");
          }
        }));
    byte[] buf = new byte[64];
    assertEquals(5, qp.read(buf, 0, 64));
    try {
      qp.read(buf, 0, 64);
      fail();
    } catch (IOException e) {
      assertEquals("connection reset", e.getMessage());
    }
  }

  @Test
  public void nestedMultipartWithInlineImageAndAttachment() throws Exception {
    MailMessage message = new MailMessage(copy("multipart.eml"));
    MessageFile hdr = message.getHeader();
    assertEquals("||text/plain|quoted-printable|utf-8||", hdr.findValue("Part0-0").replaceAll("\\d+\\|\\d+\\|$", ""));
    assertEquals("||text/html|7bit|utf-8||", hdr.findValue("Part0-1").replaceAll("\\d+\\|\\d+\\|$", ""));
    assertEquals("|logo.gif|image/gif|base64|gb2312|logo@x|", hdr.findValue("Part1").replaceAll("\\d+\\|\\d+\\|$", ""));
    assertEquals("|data.bin|application/octet-stream|base64|gb2312||", hdr.findValue("Part2").replaceAll("\\d+\\|\\d+\\|$", ""));
    assertEquals("Y", hdr.findValue("IsHtml"));
    assertEquals(1, hdr.getAttachCount());

    assertEquals("multipart.eml.html", message.saveHtml(dir()));
    String html = new String(Files.readAllBytes(Paths.get(dir() + "multipart.eml.html")), "utf-8");
    assertTrue(html.contains("<img src=\"multipart.eml_logo.gif\">"));
    assertTrue(html.contains("<!--<BASE href=\"http://example.org/\">-->"));
    assertArrayEquals(Base64.getDecoder().decode("R0lGODlhAQABAAAAACw="),
        Files.readAllBytes(Paths.get(dir() + "multipart.eml_logo.gif")));

    assertArrayEquals(Base64.getDecoder().decode("AAECAwQFBgcICf/+/fz7"), part(message, "Part2"));
    assertEquals("Caf\u00e9 = coffee, a long line that is soft broken.", new String(part(message, "Part0-0"), "utf-8"));
  }

  @Test
  public void uuencodedFile() throws Exception {
    MailMessage message = new MailMessage(copy("uuencoded.eml"));
    MessageFile hdr = message.getHeader();
    assertEquals("hello.bin", hdr.getAttachmentName("Part1"));
    assertEquals("uuencode", hdr.getAttachmentEncoding("Part1"));
    assertEquals(1, hdr.getAttachCount());
    assertEquals("Here is the file.\n\n", new String(part(message, "Part0")));
    assertArrayEquals("uuencoded bytes \u0000\u0001\u00ff and more text\n".getBytes("iso-8859-1"), part(message, "Part1"));
  }

  String write(String name, String text, String charset) throws Exception {
    File file = new File(temp.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(charset));
    return file.getPath();
  }

  @Test
  public void textReadInTheCharsetOfItsPart() throws Exception {
    String body = "\u5404\u4f4d\u597d\uff0c\u4f1a\u8bae\u5728\u4e09\u70b9\u3002\n";
    new MailMessage(write("gb", "Subject: gb\nContent-Type: text/plain; charset=gb2312\n\n" + body, "gb2312"))
        .savePlain(dir());
    assertEquals(body, new String(Files.readAllBytes(Paths.get(dir() + "gb.txt")), "gb2312"));
    new MailMessage(write("utf", "Subject: utf\nContent-Type: text/html; charset=utf-8\n\n<p>" + body, "utf-8"))
        .saveHtml(dir());
    assertEquals("<p>" + body, new String(Files.readAllBytes(Paths.get(dir() + "utf.html")), "utf-8"));
  }

  @Test
  public void crlfFilesGiveTheSameParts() throws Exception {
    String[] names = {"multipart.eml", "uuencoded.eml"};
    for (int i = 0; i < names.length; i++)
      write(names[i], new String(Files.readAllBytes(Paths.get("src/test/resources/mail/" + names[i])), "iso-8859-1")
          .replaceAll("\n", "\r\n"), "iso-8859-1");
    MailMessage multipart = new MailMessage(dir() + names[0]);
    assertEquals("Caf\u00e9 = coffee, a long line that is soft broken.", new String(part(multipart, "Part0-0"), "utf-8"));
    assertArrayEquals(Base64.getDecoder().decode("AAECAwQFBgcICf/+/fz7"), part(multipart, "Part2"));
    MailMessage uuencoded = new MailMessage(dir() + names[1]);
    assertArrayEquals("uuencoded bytes \u0000\u0001\u00ff and more text\n".getBytes("iso-8859-1"), part(uuencoded, "Part1"));
    uuencoded.savePlain(dir());
    assertEquals("Here is the file.\r\n\r\n", new String(Files.readAllBytes(Paths.get(dir() + names[1] + ".txt"))));
  }

  @Test
  public void unparsableMessageIsMarked() throws Exception {
    MailMessage message = new MailMessage(copy("broken.eml"));
    assertFalse(message.getHeader().hasNoError());
    assertEquals(0, message.getHeader().getAttachCount());
    assertNull(new MailMessage(dir() + "broken.eml").getHeader().findValue("IsPlain"));
  }
}
