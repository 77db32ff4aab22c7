package webmail.account;

import mail.store.KeyValueFile;

import app.fault.UserDatabase;

/**
 * This class is responsible for returning the system wide settings. For
 * example, user count on system, quota, home and web path.
 */
public class WebmailSettings {

  private int userCount;
  private String quotaSize;
  private String webPath;
  private String homePath;
  private UserDatabase userOps;

  /**
   * Constructor for this class
   */
  public WebmailSettings() throws Exception {

    userOps = new UserDatabase();
    userCount = userOps.getAllUserCount();

    KeyValueFile kvFile = new KeyValueFile("webmail.ini");
    quotaSize = kvFile.findValue("quota_size");
    webPath = kvFile.findValue("webpath");
    homePath = kvFile.findValue("home");
    kvFile.save();
  }

  /**
   * This returns the number of all users on system.
   */
  public int getMaxUsers() throws Exception {

    return userCount;

  }

  /**
   * This returns global quota for all users.
   */
  public String getQuotaSize() throws Exception {
    return quotaSize;
  }

  /**
   * This returns the home path for the webmail
   */

  public String getHomePath() throws Exception {
    return homePath;
  }

  /**
   * This returns the number of users specified by host name
   */
  public int getUserCount(String host) throws Exception {
    return userOps.getUserCountInHost(host);
  }

  /**
   * This returns the web context path mapping of webmail
   */
  public String getWebPath() throws Exception {
    return webPath;
  }

} // .END class WebmailSettings
