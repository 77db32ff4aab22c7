/*
 * Drives MailFetcher against a GreenMail POP3 server on dynamic ports. Each test registers a fresh
 * account and adds the server mailbox to it as a POP account that saves into the account's inbox.
 * The tests check that saved files match the delivered bytes, that messages already fetched are
 * not fetched again after failures, account edits and with two mailboxes on one server, and that
 * deletion on the server, the size limit and logging work. fetchMail leaves receiving to threads
 * named "POP3: Receiving message", so fetch() joins them before the inbox is read.
 */
package webmail.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fetching a GreenMail POP3 mailbox into a new account's inbox.
 */
public class MailFetcherTest {
  String domain = Fixtures.newDomain();
  MailAccount account;
  GreenMail greenMail;
  GreenMailUser bob;
  File inbox;

  @Before
  public void start() throws Exception {
    // Dynamic ports keep parallel runs from clashing on fixed POP3 and SMTP ports.
    greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
    greenMail.start();
    // The mailbox logs in as "bob" with "secret"; some tests register it with a wrong password
    // instead.
    bob = greenMail.setUser("bob@pop.test", "bob", "secret");
    account = Fixtures.register("alice", domain, "pw1");
    // Fetched messages are saved into this inbox folder, as addPopAccount passes its path.
    inbox = new File(account.getHomeDir() + "/inbox");
  }

  @After
  public void stop() throws Exception {
    // Stops the server before dropping the domain, so its folders can be removed.
    greenMail.stop();
    Fixtures.dropDomain(domain);
  }

  byte[] deliver(String subject, int bodyLines) throws Exception {
    StringBuffer raw = new StringBuffer("From: carol@example.org\r\nTo: bob@pop.test\r\nSubject: " + subject
        + "\r\nMessage-ID: <" + subject + "@example.org>\r\n\r\n");
    for (int i = 0; i < bodyLines; i++)
      raw.append(i % 10 == 3 ? ".a line starting with a dot\r\n" : "line " + i + " of the message body\r\n");
    byte[] bytes = raw.toString().getBytes();
    bob.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes)));
    return bytes;
  }

  void addPopAccount(String address, String password, String delete) throws Exception {
    // The arguments are address, password, target folder, 10, the POP3 port, the delete flag and
    // host "localhost"; with flag "Y" fetched messages are removed from the server, with "N" they
    // stay.
    account.addMailAccount(address, password, inbox.getPath(), 10, greenMail.getPop3().getPort(), delete, "localhost");
  }

  void updatePopAccount(String password, String delete) throws Exception {
    account.updateMailAccount("bob@pop.test", password, inbox.getPath(), 10, greenMail.getPop3().getPort(), delete, "localhost");
  }

  MailFetcher fetch() throws Exception {
    return fetch(new MailFetcher(account));
  }

  /**
   * fetchMail returns before receiving ends, so each receiving thread is joined for up to 20
   * seconds; threads that have already finished are not listed and need no wait.
   */
  MailFetcher fetch(MailFetcher fetcher) throws Exception {
    fetcher.fetchMail();
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("POP3: Receiving message"))
        t.join(20000);
    return fetcher;
  }

  File[] saved() {
    // Counts only what MailFileFilter accepts as saved messages in the inbox.
    return inbox.listFiles(new MailFileFilter());
  }

  @Test
  public void fetchesEachMessageOnce() throws Exception {
    byte[] small = deliver("small", 5);
    byte[] large = deliver("large", 200);
    addPopAccount("bob@pop.test", "secret", "N");
    // Index 5 of getMailInfo for the first address holds the POP host.
    assertEquals("localhost", account.getMailInfo(account.getMailAddresses()[0])[5]);
    fetch();
    File[] files = saved();
    assertEquals(2, files.length);
    // listFiles gives no fixed order, so the expected bytes are picked by the length of the first
    // file.
    byte[] first = Files.readAllBytes(files[0].toPath());
    assertArrayEquals(first.length == small.length ? small : large, first);
    assertArrayEquals(first.length == small.length ? large : small, Files.readAllBytes(files[1].toPath()));
    // With delete flag "N" both messages stay on the server.
    assertEquals(2, greenMail.getReceivedMessages().length);

    // One saved file is deleted before the next fetch. Only the third message may be saved again,
    // so the inbox ends with the kept file and the third one, not with a copy of the deleted one.
    files[0].delete();
    byte[] third = deliver("third", 3);
    fetch();
    files = saved();
    assertEquals(2, files.length);
    assertTrue(Files.readAllBytes(files[0].toPath()).length == third.length
        || Files.readAllBytes(files[1].toPath()).length == third.length);
  }

  @Test
  public void dotLinesWhereverReadsEnd() throws Exception {
    // 5000 short lines of zero to four dots make a long body where dot-led lines fall at every
    // offset a read buffer could end on. The message after it checks that the next message is
    // still read whole.
    String[] lines = {"....", "...", "..", ".", "x"};
    StringBuffer body = new StringBuffer();
    for (int i = 0; i < 5000; i++)
      body.append(lines[i % 5]).append("\r\n");
    byte[] dots = ("Subject: dots\r\n\r\n" + body).getBytes();
    bob.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(dots)));
    byte[] after = deliver("after", 3);
    addPopAccount("bob@pop.test", "secret", "N");
    fetch();
    File[] files = saved();
    assertEquals(2, files.length);
    byte[] first = Files.readAllBytes(files[0].toPath());
    assertArrayEquals(first.length == dots.length ? dots : after, first);
    assertArrayEquals(first.length == dots.length ? after : dots, Files.readAllBytes(files[1].toPath()));
  }

  /**
   * Fetches twice with nothing new and expects no saved file either time, which catches a fetch
   * that forgets the IDs recorded by the one before it.
   */
  void refetchNone() throws Exception {
    for (int i = 0; i < 2; i++) {
      fetch();
      assertEquals(0, saved().length);
    }
  }

  @Test
  public void failedFetchKeepsTheKnownIds() throws Exception {
    deliver("one", 3);
    addPopAccount("bob@pop.test", "secret", "N");
    fetch();
    saved()[0].delete();
    // A fetch with a wrong password fails; once the right password is back, the message from the
    // first fetch must still count as known.
    updatePopAccount("wrong", "N");
    fetch();
    updatePopAccount("secret", "N");
    refetchNone();
  }

  @Test
  public void twoAccountsOnOneServer() throws Exception {
    deliver("one", 3);
    GreenMailUser carol = greenMail.setUser("carol@pop.test", "carol", "secret2");
    MimeMessage two = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream("Subject: two\r\n\r\nx\r\n".getBytes()));
    carol.deliver(two);
    // GreenMail counts UIDs in each mailbox: carol's message gets 2, bob's keeps 1
    greenMail.getManagers().getImapHostManager().getInbox(carol).deleteAllMessages();
    carol.deliver(two);
    addPopAccount("bob@pop.test", "secret", "N");
    addPopAccount("carol@pop.test", "secret2", "N");
    // One message is saved from each mailbox, and neither is fetched again after both files are
    // deleted.
    fetch();
    File[] files = saved();
    assertEquals(2, files.length);
    files[0].delete();
    files[1].delete();
    refetchNone();
  }

  @Test
  public void switchingToDeleteOnServerKeepsTheKnownIds() throws Exception {
    deliver("one", 3);
    addPopAccount("bob@pop.test", "secret", "N");
    fetch();
    saved()[0].delete();
    // Switching the delete flag to "Y" must not reset the known IDs, so the message still on the
    // server is not saved again.
    updatePopAccount("secret", "Y");
    refetchNone();
  }

  @Test
  public void sameFetcherFetchesAgain() throws Exception {
    deliver("one", 3);
    addPopAccount("bob@pop.test", "secret", "N");
    // One MailFetcher is reused: it saves the new message on a second fetch and can still fetch
    // after closeReceivers.
    MailFetcher fetcher = fetch();
    deliver("two", 3);
    fetch(fetcher);
    assertEquals(2, saved().length);
    fetcher.closeReceivers();
    deliver("three", 3);
    fetch(fetcher);
    assertEquals(3, saved().length);
  }

  @Test
  public void logCarriesTheMonth() throws Exception {
    addPopAccount("bob@pop.test", "secret", "N");
    // A fetch of an empty mailbox still writes a log line. The line starts with the month, a fixed
    // two-character separator and the day of the month, none zero-padded.
    String line = fetch().readLogLines("localhost").firstElement().toString();
    assertTrue(line, line.startsWith(LocalDate.now().getMonthValue() + "\u00d4\u00c2" + LocalDate.now().getDayOfMonth()));
  }

  @Test
  public void deleteOnServer() throws Exception {
    deliver("one", 3);
    deliver("two", 3);
    addPopAccount("bob@pop.test", "secret", "Y");
    fetch();
    assertEquals(2, saved().length);
    // With delete flag "Y" both messages are saved and the server mailbox is left empty.
    assertEquals(0, greenMail.getReceivedMessages().length);
  }

  @Test
  public void sizeLimitStopsTheFetch() throws Exception {
    deliver("small", 5);
    deliver("large", 300);
    // With a 2 KB limit the small message is saved, under 2048 bytes; the 300-line message is not
    // saved, and the last log line reports it as too large.
    account.setLimitKb(2);
    addPopAccount("bob@pop.test", "secret", "N");
    MailFetcher fetcher = fetch();
    assertEquals(1, saved().length);
    assertTrue(Files.readAllBytes(saved()[0].toPath()).length < 2048);
    Vector log = fetcher.readLogLines("localhost");
    assertTrue(log.lastElement().toString().endsWith("Receive mail too large!"));
  }

  @Test
  public void wrongPasswordIsLogged() throws Exception {
    deliver("small", 5);
    addPopAccount("bob@pop.test", "wrong", "N");
    MailFetcher fetcher = fetch();
    assertEquals(0, saved().length);
    // The server's -ERR reply to the wrong password is written to the log.
    assertTrue(fetcher.readLogLines("localhost").lastElement().toString().contains("-ERR"));
    fetcher.deleteLogFile("localhost");
    assertEquals(0, fetcher.readLogLines("localhost").size());
    // Reads /proc/self/fd, which only works on Linux; 50 log reads must not leave a file
    // descriptor open for each read.
    int open = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 50; i++)
      fetcher.readLogLines("localhost");
    assertTrue(new File("/proc/self/fd").list().length < open + 50);
  }

  @Test
  public void badAddressAndNoReceivers() throws Exception {
    // closeReceivers before any fetch has nothing to close and throws a DomainException.
    MailFetcher fetcher = new MailFetcher(account);
    try {
      fetcher.closeReceivers();
      fail();
    } catch (DomainException e) {
      assertTrue(e.getMessage().contains("No ReceiveMail object"));
    }
    // An address with a double @ is refused by fetchMail before any connection, so no
    // localhost.log is created.
    addPopAccount("bob@@pop.test", "secret", "N");
    try {
      fetcher.fetchMail();
      fail();
    } catch (DomainException e) {
      assertTrue(e.getMessage().contains("Mail address is error"));
    }
    assertFalse(new File(account.getHomeDir() + "/localhost.log").exists());
  }
}
