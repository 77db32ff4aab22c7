/*
 * Shared test helpers: random test domains, registered and logged-in accounts, one-parameter SQL
 * statements against the database named in webmail.ini, and removal of a domain's rows and
 * folders.
 */
package webmail.account;

import mail.store.KeyValueFile;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Random;

/**
 * Fresh domains for the tests, and their removal from the database and the data folders.
 */
public class Fixtures {

  public static String newDomain() {
    // The name is "t", the absolute value of a random int, and ".test", which keeps test domains
    // apart from real ones.
    return "t" + Math.abs(new Random().nextInt()) + ".test";
  }

  /**
   * The account is created and then logged in, so callers get an account that has already logged
   * in.
   */
  public static MailAccount register(String user, String domain, String password) throws Exception {
    MailAccount account = new MailAccount(user, domain, password);
    account.createAccount();
    account.login();
    return account;
  }

  /**
   * Opens a new connection on every call from the dbhost, dbname, dbuser and dbpassword keys of
   * webmail.ini. The statement must have exactly one placeholder, which gets the parameter.
   * Returns the number of rows changed.
   */
  public static int sql(String statement, String param) throws Exception {
    KeyValueFile ini = new KeyValueFile("webmail.ini");
    Connection con = DriverManager.getConnection("jdbc:mysql://" + ini.findValue("dbhost") + "/"
        + ini.findValue("dbname"), ini.findValue("dbuser"), ini.findValue("dbpassword"));
    PreparedStatement ps = con.prepareStatement(statement);
    ps.setString(1, param);
    int rows = ps.executeUpdate();
    con.close();
    return rows;
  }

  public static void dropDomain(String domain) throws Exception {
    // These child tables are cleared first: their rows are found through USERS by uid, so they
    // must go before the USERS rows they depend on.
    String[] tables = {"USERSPARA", "USERSIGN", "USER_PERMISSIONS", "POPSET", "GROUP_USER"};
    for (int i = 0; i < tables.length; i++)
      sql("delete from " + tables[i] + " where uid in (select uid from USERS where mbox_host=?)", domain);
    sql("delete from USERS where mbox_host=?", domain);
    sql("delete from GROUPS where mbox_host=?", domain);
    // Removes the domain's home and web folders only if they exist.
    String[] dirs = {"data/home/", "data/web/"};
    for (int i = 0; i < dirs.length; i++)
      if (new File(dirs[i] + domain).exists())
        MailUtils.deleteRecursive(new File(dirs[i] + domain));
  }
}
