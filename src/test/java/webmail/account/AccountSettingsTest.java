/*
 * Checks the settings of a registered account and the ways it is deleted. Each test registers
 * alice in a domain of its own and drops the domain afterwards, then covers passwords and profile
 * values containing apostrophes, quota, status and creation date, signatures, stored POP accounts,
 * and the removal of the user's row, home and web folders and related table rows.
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Settings of a registered account, and its deletion.
 */
public class AccountSettingsTest {
  /**
   * JUnit 4 makes a new instance for each test, so every test runs in a fresh domain.
   */
  String domain = Fixtures.newDomain();
  MailAccount account;

  @Before
  public void newAccount() throws Exception {
    account = Fixtures.register("alice", domain, "pw1");
  }

  @After
  public void dropDomain() throws Exception {
    Fixtures.dropDomain(domain);
  }

  @Test
  public void passwordProfileQuotaStatusAndDate() throws Exception {
    // Apostrophes in passwords and profile values must be stored and read back intact.
    account.setPassword("it's");
    new MailAccount("alice", domain, "it's").login();
    account.setPassword("pw2");
    new MailAccount("alice", domain, "pw2").login();
    // Registering bob with another quoted password leaves alice alone: her old password now fails
    // with "Password error".
    Fixtures.register("bob", domain, "don't");
    try {
      new MailAccount("alice", domain, "pw1").login();
      fail();
    } catch (DirectoryException e) {
      assertTrue(e.getMessage().contains("Password error"));
    }

    String[] profile = {"it's", "a2", "a3", "o'neil@" + domain, "a5", "a6", "a7", "a8", "a9", "a10", "a11", "a12", "a13", "a14", "a15"};
    account.setProfile(profile[0], profile[1], profile[2], profile[3], profile[4], profile[5], profile[6], profile[7],
        profile[8], profile[9], profile[10], profile[11], profile[12], profile[13], profile[14]);
    // All 15 profile values come back in the order they were set.
    assertArrayEquals(profile, account.getSubAccounts());

    account.setLimitKb(2048);
    assertEquals(2048, account.getLimitKb());
    account.setStatus("N");
    assertEquals("N", account.getStatus());
    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    account.setCreatedDate(today);
    // Compared as java.sql.Date text, which is only yyyy-mm-dd, so the time of day does not
    // matter.
    assertEquals(today.toString(), account.getCreatedDate().toString());
  }

  @Test
  public void signatures() throws Exception {
    assertTrue(account.addAlias("work", "Regards, Alice"));
    // A second alias with an existing name returns false; the name is taken once.
    assertFalse(account.addAlias("work", "again"));
    assertTrue(account.addAlias("home", "Love"));
    account.updateAlias("work", "Best regards");
    assertEquals("Best regards", account.getSetting("work"));
    assertEquals(2, account.getFolderNames().length);
    account.setPreference("work");
    // After setPreference("work") only "home" is left in getFolderNames.
    assertArrayEquals(new String[] {"home"}, account.getFolderNames());
  }

  @Test
  public void popAccountUpdatedAndRemoved() throws Exception {
    account.addMailAccount("bob@pop.test", "secret", "/tmp/save", 30, 110, "N", "pop.test");
    account.updateMailAccount("bob@pop.test", "other", "/tmp/keep", 60, 995, "Y", "mail.pop.test");
    assertArrayEquals(new String[] {"bob@pop.test"}, account.getMailAddresses());
    // The update replaces every field except the address; the six values come back in the order
    // they were given.
    assertArrayEquals(new String[] {"other", "/tmp/keep", "60", "995", "Y", "mail.pop.test"},
        account.getMailInfo("bob@pop.test"));
    account.setDisplayName("bob@pop.test");
    // setDisplayName with the address leaves no stored POP account.
    assertEquals(0, account.getMailAddresses().length);
  }

  @Test
  public void deleteUserRemovesRowAndFolders() throws Exception {
    String home = account.getHomeDir();
    String web = account.getWebDir();
    assertTrue(new File(home).exists() && new File(web).exists());
    // An account built without a password can delete the user; the row and home folder go, and a
    // second delete fails with "User doesn't exist".
    new MailAccount("alice", domain).deleteUser();
    assertFalse(new UserDatabase().userExists("alice", domain));
    assertFalse(new File(home).exists());
    try {
      new MailAccount("alice", domain).deleteUser();
      fail();
    } catch (DirectoryException e) {
      assertTrue(e.getMessage().contains("User doesn't exist"));
    }
    account.removeUserData();
    // removeUserData is what takes away the web folder here.
    assertFalse(new File(web).exists());
  }

  @Test
  public void deleteUserFindsTheHomeByItsLowerCaseLetterAndTheWebFolder() throws Exception {
    MailAccount ben = Fixtures.register("Ben", domain, "pw1");
    String web = ben.getWebDir();
    new File(web + "/download/kept.txt").createNewFile();
    // The home path uses the lower-case first letter while keeping the name's case.
    assertEquals("data/home/" + domain + "/b/Ben", ben.getHomeDir());
    new MailAccount("Ben", domain).deleteUser();
    assertFalse(new File(ben.getHomeDir()).exists());
    // The web folder is removed even though it holds a file.
    assertFalse(new File(web).exists());
  }

  @Test
  public void userManagerRemovesMailboxAndEveryRow() throws Exception {
    account.addAlias("work", "Regards");
    account.addMailAccount("bob@pop.test", "secret", "/tmp/save", 30, 110, "N", "pop.test");
    int uid = account.getUserId();
    // A permissions row is added so that the deletion has to clear it as well.
    Fixtures.sql("insert into USER_PERMISSIONS(uid) values(?)", String.valueOf(uid));
    String home = account.getHomeDir();
    String web = account.getWebDir();
    new UserManager().deleteUser("alice", domain);
    assertFalse(new File(home).exists());
    assertFalse(new File(web).exists());
    String[] tables = {"USERS", "USERSPARA", "USERSIGN", "USER_PERMISSIONS", "POPSET"};
    for (int i = 0; i < tables.length; i++)
      assertEquals(tables[i], 0, Fixtures.sql("delete from " + tables[i] + " where uid=?", String.valueOf(uid)));
  }
}
