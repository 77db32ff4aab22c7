/*
 * Tests the helpers that need no database: CSV field splitting, sorting rows in a Vector, date,
 * file name and string rewriting, uuencode header detection, charset fallback, and recursive
 * deletion.
 */
package webmail.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/**
 * CsvLineParser and the MailUtils helpers.
 */
public class HelpersTest {

  @Test
  public void csvFields() {
    CsvLineParser parser = new CsvLineParser();
    // Quoted fields and parenthesised groups keep their inner commas and quotes, a
    // backslash-escaped comma stays inside its field, and spaces after separators are dropped.
    assertArrayEquals(new String[] {"a", "\"b, c\"", "(d, \"e\", f)", "g\\,h", "i"},
        parser.splitFields("a, \"b, c\", (d, \"e\", f), g\\,h,i"));
    // "a,," gives only two fields: the empty field after the last comma is not returned.
    assertArrayEquals(new String[] {"a", ""}, parser.splitFields("a,,"));
  }

  /**
   * Wraps each row array in a Vector, the shape quickSortRows sorts in place.
   */
  Vector rows(String[][] values) {
    Vector v = new Vector();
    for (int i = 0; i < values.length; i++)
      v.add(values[i]);
    return v;
  }

  /**
   * Joins column c of every row with single spaces.
   */
  String column(Vector v, int c) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++)
      sb.append(((String[]) v.elementAt(i))[c]).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void quickSortRows() {
    String[][] values = {{"pear", "10"}, {"apple", "9"}, {"fig", "100"}, {"kiwi", "-1"}};
    Vector v = rows(values);
    // The arguments are the vector, the first and last index, the column, an order mode and a
    // comparison flag. Mode 1 sorts ascending, and modes 2 and 0 sort descending in these cases.
    MailUtils.quickSortRows(v, 0, v.size() - 1, 0, 1, 0);
    assertEquals("apple fig kiwi pear", column(v, 0));
    MailUtils.quickSortRows(v, 0, v.size() - 1, 0, 2, 0);
    assertEquals("pear kiwi fig apple", column(v, 0));
    // Flag 1 compares numerically: text order would give "-1 10 100 9", but the result is -1 9 10
    // 100.
    MailUtils.quickSortRows(v, 0, v.size() - 1, 1, 1, 1);
    assertEquals("-1 9 10 100", column(v, 1));
    MailUtils.quickSortRows(v, 0, v.size() - 1, 1, 0, 1);
    assertEquals("100 10 9 -1", column(v, 1));
  }

  @Test
  public void textHelpers() {
    // The weekday and zone are dropped, and the result takes the form year-month-day
    // hour:minute:second.
    assertEquals("2026-12-15 10:00:00", MailUtils.formatDate("Tue, 15 Dec 2026 10:00:00 +0000"));
    // A single-digit month and day are not zero-padded (2026-3-5), while the time keeps the digits
    // it was given.
    assertEquals("2026-3-5 08:01:02", MailUtils.formatDate("5 Mar 2026 08:01:02 GMT"));
    // Each of /, :, * and ? becomes an underscore.
    assertEquals("a_b_c__.txt", MailUtils.sanitizeFileName("a/b:c*?.txt"));
    assertEquals("x-y-z", MailUtils.replaceAll("x..y..z", "..", "-"));
    assertEquals("aaa", MailUtils.replaceAll("aaa", "b", "c"));
    // A "begin" line with mode 644 counts as a uuencode start. Mode 689 is refused because 8 and 9
    // are not octal digits, and "beginning" is refused because it is not a begin line.
    assertTrue(MailUtils.isUuencodeBegin("begin 644 file.bin"));
    assertFalse(MailUtils.isUuencodeBegin("begin 689 file.bin"));
    assertFalse(MailUtils.isUuencodeBegin("beginning"));
    assertEquals("alice", MailUtils.getLocalPart("alice@example.com"));
    assertEquals("alice", MailUtils.getLocalPart("alice"));
    assertEquals("utf-8", MailUtils.getSupportedCharset("utf-8"));
    // An unsupported charset name falls back to gb2312.
    assertEquals("gb2312", MailUtils.getSupportedCharset("no-such-charset"));
  }

  @Test
  public void deleteRecursive() throws Exception {
    // Builds a tree with nested folders, an empty folder and files at two depths; deleteRecursive
    // must remove all of it, the top folder included.
    File top = new File("target/tree");
    new File(top, "a/b/c").mkdirs();
    new File(top, "empty").mkdirs();
    new File(top, "a/b/file").createNewFile();
    new File(top, "file").createNewFile();
    MailUtils.deleteRecursive(top);
    assertFalse(top.exists());
  }
}
