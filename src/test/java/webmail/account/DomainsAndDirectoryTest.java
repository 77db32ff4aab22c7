/*
 * Checks domain configuration, limit messages, system settings, registration caps and the
 * UserDatabase directory queries against the live database and the data/home and data/web folders.
 * Each test registers accounts in its own random domain, and the After hook removes that domain's
 * rows and folders. Rows that dropDomain does not clear (EXPDATE_MSG, EXPSIZE_MSG, MAILQUEUE) are
 * deleted by the test that wrote them before it ends.
 */
package webmail.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.fault.DirectoryException;
import app.fault.UserDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Domain settings, system settings, and the directory queries of UserDatabase.
 */
public class DomainsAndDirectoryTest {
  /**
   * JUnit 4 builds a new instance for each test method, so every test gets its own random domain
   * and shares no users or folders with the others.
   */
  String domain = Fixtures.newDomain();

  /**
   * Runs after every test, failed ones included, so a failed assertion does not leave the domain's
   * rows and folders behind.
   */
  @After
  public void dropDomain() throws Exception {
    Fixtures.dropDomain(domain);
  }

  @Test
  public void domainsAndSettings() throws Exception {
    Fixtures.register("alice", domain, "pw1");
    WebmailDomains domains = new WebmailDomains();
    assertEquals(1, domains.getDomainCount());
    // The expected list is only example.com, not the random domain just registered.
    assertArrayEquals(new String[] {"example.com"}, domains.getDomainNames());
    assertEquals("data/home/" + domain, domains.getDomainPath(domain));
    // domain.cfg is absent before the first read; reading a key creates it with the defaults of
    // 100 users and 1024000 total size.
    assertFalse(new File("data/home/" + domain + "/domain.cfg").exists());
    assertEquals("100", domains.getDomainConfig(domain, "usernum"));
    assertEquals("1024000", domains.getDomainConfig(domain, "totalsize"));
    assertTrue(new File("data/home/" + domain + "/domain.cfg").exists());
    assertEquals(1, domains.countUsers(domain));
    // A domain with no folder under data/home has nowhere to create its config file, so the read
    // must fail with this DomainException message.
    try {
      domains.getDomainConfig("no-folder." + domain, "usernum");
      fail();
    } catch (DomainException e) {
      assertEquals("Can not create a domain config file!", e.getMessage());
    }

    // Before any setLimitInfo call, the entry for a type reads as four empty strings.
    assertArrayEquals(new String[] {"", "", "", ""}, domains.getLimitInfo(domain, "expiredate"));
    domains.setLimitInfo(domain, "admin@" + domain, "Expiring", "N", "Your account's days run out.", "expiredate");
    domains.setLimitInfo(domain, "admin@" + domain, "Full", "Y", "<b>Full</b>", "oversize");
    // A second oversize call for the same domain and type replaces the first, so the read below
    // sees "Full!" and not "Full".
    domains.setLimitInfo(domain, "admin@" + domain, "Full!", "Y", "<b>Full</b>", "oversize");
    // The returned array holds sender, subject, flag and body, in that order.
    assertArrayEquals(new String[] {"admin@" + domain, "Expiring", "N", "Your account's days run out."},
        domains.getLimitInfo(domain, "expiredate"));
    assertEquals("Full!", domains.getLimitInfo(domain, "oversize")[1]);
    // Fixtures.dropDomain does not clear these message tables, so the test deletes its own rows
    // here.
    Fixtures.sql("delete from EXPDATE_MSG where mbox_host=?", domain);
    Fixtures.sql("delete from EXPSIZE_MSG where mbox_host=?", domain);

    WebmailSettings settings = new WebmailSettings();
    // getMaxUsers is expected to equal the count of users in the whole database, not just this
    // domain.
    assertEquals(new UserDatabase().getAllUserCount(), settings.getMaxUsers());
    assertEquals(1, settings.getUserCount(domain));
    assertEquals("10240", settings.getQuotaSize());
    assertEquals("data/home/", settings.getHomePath());
    assertEquals("data/web/", settings.getWebPath());
  }

  @Test
  public void registrationLimits() throws Exception {
    Fixtures.register("alice", domain, "pw1");
    // Overwriting domain.cfg with usernum=1 caps the domain at one user, so registering bob while
    // alice exists must fail with a DirectoryException naming that cap.
    FileOutputStream cfg = new FileOutputStream("data/home/" + domain + "/domain.cfg");
    cfg.write("usernum=1\r\n".getBytes());
    cfg.close();
    try {
      Fixtures.register("bob", domain, "pw2");
      fail();
    } catch (DirectoryException e) {
      assertTrue(e.getMessage().contains("more than 1"));
    }
    // With the file gone, the next read recreates it with the defaults, as the first test shows,
    // so bob and carol can register.
    new File("data/home/" + domain + "/domain.cfg").delete();
    Fixtures.register("bob", domain, "pw2");
    Fixtures.register("carol", domain, "pw3");
    // Any exception is accepted for the fourth registration, but it must not leave a row for dave
    // in the database.
    try {
      Fixtures.register("dave", domain, "pw4");
      fail();
    } catch (Exception e) {
      assertFalse(new UserDatabase().userExists("dave", domain));
    }
    // The failed attempt is not counted: the host still holds three users.
    assertEquals(3, new UserDatabase().getUserCountInHost(domain));
    // The failed registration must not leave a folder named d under the domain's home.
    assertFalse(new File("data/home/" + domain + "/d").exists());
  }

  @Test
  public void directoryQueries() throws Exception {
    // A group with defaultgroup=1 exists before registration, and both new accounts are expected
    // to land in it, as the member count of 2 shows.
    Fixtures.sql("insert into GROUPS(gname, mbox_host, defaultgroup) values('staff', ?, 1)", domain);
    MailAccount alice = Fixtures.register("alice", domain, "pw1");
    Fixtures.register("bob", domain, "pw2");
    UserDatabase db = new UserDatabase();

    int[] groups = db.listGroupIdsInHost(domain);
    assertEquals(1, groups.length);
    // getGroupInfo returns a Vector of name, host and default flag, the flag as a Boolean.
    Vector info = db.getGroupInfo(groups[0]);
    assertEquals("staff", info.elementAt(0));
    assertEquals(domain, info.elementAt(1));
    assertEquals(Boolean.TRUE, info.elementAt(2));
    Vector members = db.listUsersInGroup(groups[0]);
    assertEquals(2, members.size());
    // Each member entry is an Object array with the user name at index 1; alice comes first.
    assertEquals("alice", ((Object[]) members.elementAt(0))[1]);

    assertEquals(2, db.listUserIdsInHost(domain).size());
    assertArrayEquals(new String[] {"alice", "bob"}, db.listUserIdsByHostname(domain));
    assertTrue(db.userExists("bob", domain));
    assertFalse(db.userExists("carol", domain));
    assertTrue(db.getAllUserCount() >= 2);

    // Both users get sizemsgcount 5 and datemsgcount 7. With type expdate, threshold 6 and ">",
    // the listing selects both by their date count of 7. The result is a Vector of parallel column
    // arrays, with names at index 0 and counts at index 4.
    Fixtures.sql("update USERS set sizemsgcount=5, datemsgcount=7 where mbox_host=?", domain);
    Vector black = db.listBlackUsers("", domain, 6, ">", "Y", "expdate");
    assertArrayEquals(new String[] {"alice", "bob"}, (String[]) black.elementAt(0));
    assertArrayEquals(new String[] {"7", "7"}, (String[]) black.elementAt(4));
    // clearMsgCount resets alice's counts, so with expsize and threshold 4 only bob, with his size
    // count of 5, remains.
    db.clearMsgCount(alice.getUserId());
    black = db.listBlackUsers("", domain, 4, ">", "", "expsize");
    assertArrayEquals(new String[] {"bob"}, (String[]) black.elementAt(0));
    assertArrayEquals(new String[] {"5"}, (String[]) black.elementAt(4));

    // setExpireDateByHost sets the same date for every user of the domain. Threshold 0 with ">="
    // includes both users, and column 1 of the listing holds their expire dates.
    db.setExpireDateByHost(domain, "2029-01-31");
    assertArrayEquals(new String[] {"2029-01-31", "2029-01-31"}, (String[]) db.listBlackUsers("", domain, 0, ">=", "", "expdate").elementAt(1));

    // The sender contains an apostrophe. The cleanup delete must report exactly one row, which
    // proves enqueueMail stored the message; dropDomain does not clear MAILQUEUE.
    db.enqueueMail("o'neil@" + domain, "bob@" + domain, domain + ".eml", "2026-12-17 10:00:00");
    assertEquals(1, Fixtures.sql("delete from MAILQUEUE where bodyfile=?", domain + ".eml"));
  }
}
