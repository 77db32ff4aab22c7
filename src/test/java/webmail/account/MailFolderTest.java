/*
 * Exercises MailFolder on a fresh account's inbox, which holds two sample messages, m1 and m2, and
 * a dot-named file. The tests cover listing, counts, own and recursive sizes, subfolders, the .hdr
 * header files written next to messages, copying, moving and deleting together with those headers,
 * and the refusal of names that leave the folder or folders that do not exist.
 */
package webmail.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mail.store.MessageFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The message files of a new account's inbox, handled through MailFolder.
 */
public class MailFolderTest {
  String domain = Fixtures.newDomain();
  MailAccount account;
  String inbox;

  @Before
  public void newAccount() throws Exception {
    account = Fixtures.register("alice", domain, "pw1");
    inbox = account.getHomeDir() + "/inbox/";
    Files.copy(Paths.get("src/test/resources/mail/plain.eml"), Paths.get(inbox + "m1"));
    Files.copy(Paths.get("src/test/resources/mail/multipart.eml"), Paths.get(inbox + "m2"));
    // The dot-named file must not be counted as a message, so listings report only m1 and m2.
    Files.write(Paths.get(inbox + ".hidden"), "x".getBytes());
  }

  @After
  public void dropDomain() throws Exception {
    Fixtures.dropDomain(domain);
  }

  @Test
  public void listsCountsAndSizes() throws Exception {
    MailFolder folder = new MailFolder(account, "inbox");
    // The count is 2 both before and after listEntries, so the .hdr files that listing writes are
    // not counted as messages.
    assertEquals(2, folder.listMessages().length);
    assertEquals(2, folder.getMessageCount());
    Vector entries = folder.listEntries();
    assertEquals(2, entries.size());
    assertEquals(2, folder.getMessageCount());

    // getSize(false) counts only the folder's own files, at least the 1146 bytes the test expects
    // from the two samples. A 5000-byte file in the new subfolder leaves it unchanged and raises
    // only getSize(true).
    int own = folder.getSize(false);
    assertTrue(own >= 224 + 922);
    Files.write(Paths.get(inbox + "new/m3"), new byte[5000]);
    assertEquals(own, folder.getSize(false));
    assertTrue(folder.getSize(true) >= own + 5000);

    // The inbox is expected to already have cur, new and tmp subfolders. Each entry reads as
    // folder id, directory name (capitalised for those three, null for "extra") and the last part
    // of the path.
    new File(inbox + "extra").mkdir();
    Vector names = new Vector();
    MailFolder sub[] = folder.getSubFolders();
    for (int i = 0; i < sub.length; i++)
      names.add(sub[i].getFolderId() + "=" + sub[i].getDirectoryName() + "@" + new File(sub[i].getPath()).getName());
    Collections.sort(names);
    assertEquals("[cur=Cur@cur, extra=null@extra, new=New@new, tmp=Tmp@tmp]", names.toString());
  }

  @Test
  public void wholeMailboxSize() throws Exception {
    // getSize(true) on the whole-account MailFolder must equal the sum of File.length over every
    // entry under home, folders included, as Files.walk lists them after skipping the root.
    Files.write(Paths.get(account.getHomeDir() + "/Maildir/new/m4"), new byte[700]);
    long total = Files.walk(Paths.get(account.getHomeDir())).skip(1).mapToLong(p -> p.toFile().length()).sum();
    assertEquals(total, new MailFolder(account).getSize(true));
  }

  @Test
  public void listingKeepsWhatWasRead() throws Exception {
    // The first listing creates m1.hdr with HasRead "N". The test sets "Y" and removes one entry;
    // a second listing must keep that file as it is, so both the flag and the entry count survive.
    new MailFolder(account, "inbox").listEntries();
    MessageFile hdr = new MessageFile(inbox + "m1.hdr");
    assertEquals("N", hdr.findValue("HasRead"));
    hdr.setValue("HasRead", "Y");
    hdr.save();
    hdr.removeEntry(0);
    hdr.save();
    new MailFolder(account, "inbox").listEntries();
    assertEquals("Y", new MessageFile(inbox + "m1.hdr").findValue("HasRead"));
    assertEquals(hdr.size(), new MessageFile(inbox + "m1.hdr").size());
  }

  @Test
  public void copiesMovesAndDeletesWithHeaders() throws Exception {
    MailFolder folder = new MailFolder(account, "inbox");
    // Listing first makes the .hdr files exist, so copy, move and delete have headers to carry
    // along.
    folder.listEntries();
    String home = account.getHomeDir();
    // Copying keeps the source message; moving removes both the message and its .hdr from the
    // inbox; deleting removes both as well.
    assertTrue(folder.copyFiles(new String[] {"m1"}, "draft"));
    assertTrue(new File(home + "/draft/m1").exists() && new File(home + "/draft/m1.hdr").exists());
    assertTrue(new File(inbox + "m1").exists());

    assertTrue(folder.moveFiles(new String[] {"m2"}, "garbage"));
    assertTrue(new File(home + "/garbage/m2").exists() && new File(home + "/garbage/m2.hdr").exists());
    assertFalse(new File(inbox + "m2").exists() || new File(inbox + "m2.hdr").exists());

    assertTrue(folder.deleteFiles(new String[] {"m1"}));
    assertFalse(new File(inbox + "m1").exists() || new File(inbox + "m1.hdr").exists());
  }

  @Test
  public void namesLeavingTheFolderAreRefused() throws Exception {
    MailFolder folder = new MailFolder(account, "inbox");
    // Names that climb out of the folder with ".." must throw an IOException and leave the target
    // untouched.
    Files.write(Paths.get(account.getHomeDir() + "/x"), "x".getBytes());
    try {
      folder.deleteFiles(new String[] {"../x"});
      fail();
    } catch (IOException e) {
      assertTrue(new File(account.getHomeDir() + "/x").exists());
    }
    try {
      folder.copyFiles(new String[] {"m1/../../x"}, "draft");
      fail();
    } catch (IOException e) {
      assertFalse(new File(account.getHomeDir() + "/draft/x").exists());
    }
    try {
      // A folder that does not exist throws a DomainException, and m1 in the inbox stays in place.
      new MailFolder(account, "nosuch").deleteFiles(new String[] {"m1"});
      fail();
    } catch (DomainException e) {
      assertTrue(new File(inbox + "m1").exists());
    }
  }
}
