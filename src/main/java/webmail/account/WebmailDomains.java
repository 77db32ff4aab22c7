/*
 * Reads domain-wide defaults from webmail.ini and the domain list from webmail_domain.ini, both as
 * relative paths resolved against the working directory. The constructor counts the listed domains
 * and getDomainNames reads them again into an array of that size. Each domain keeps its own
 * domain.cfg under the home path, created from the defaults the first time a value is asked for.
 * Notice texts for expiry and over-quota are stored through UserDatabase.
 */
package webmail.account;

import mail.store.KeyValueFile;

import app.fault.UserDatabase;
import app.fault.DirectoryException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class is responsible for returning the system wide domain settings. For
 * example, the global quota, number of users and expiration dates for the
 * domains.
*/
public class WebmailDomains {

  private UserDatabase userDatabase;
  private String qmailPath;
  private String homePath;
  private String quotaSize;
  private String expireDate;
  private String domainUserNum;

  private final String localsPath = "control/locals";
  private final String domainListFile = "webmail_domain.ini";
  private final String webmailConfigFile = "webmail.ini";
  private final String domainConfigFile = "domain.cfg";
  /**
   * Number of non-empty lines in the domain list when the object was built; sizes the
   * getDomainNames array.
   */
  public int domainCount;

  /**
   * get config file and count domain number
  */
  public WebmailDomains() throws IOException, DomainException, DirectoryException{
    userDatabase = new UserDatabase();

    KeyValueFile kvFile = new KeyValueFile(webmailConfigFile);
    qmailPath = kvFile.findValue("qmailpath");
    homePath = kvFile.findValue("home");
    quotaSize = kvFile.findValue("quota_size");
    expireDate = kvFile.findValue("expire_date");
    domainUserNum = kvFile.findValue("domain_usernum");
    kvFile.save();

    //calculate domain number
    RandomAccessFile domainFile = new RandomAccessFile(domainListFile, "r");
    domainFile.seek(0);

    domainCount = 0;
    String domainName = new String();
    while( (domainName = domainFile.readLine()) != null ){
      // readLine drops line terminators, so blank lines come back as "" and are not counted.
      if (!domainName.equals("\n") && !domainName.equals("")) {
        domainCount++;
      }
    }

    domainFile.close();
  }

  /**
   * get domain's path
  */
  public String getDomainPath(String domainName){
    // With home "/mail" and domain "example.org" the result is "/mail/example.org".
    StringBuffer buffer = new StringBuffer(MailUtils.ensureTrailingSeparator(homePath));
    buffer.append(domainName);
    return buffer.toString();
  }

  /**
   * get domain count
  */
  public int getDomainCount(){
    return domainCount;
  }

  /**
   * get domain names
  */
  public String[] getDomainNames() throws IOException, DomainException {
    String[] domains = new String[domainCount];

    File domainFile = new File(domainListFile);
    RandomAccessFile domainBuffer = new RandomAccessFile(domainFile, "r");
    int index = 0;
    domainBuffer.seek(0);

    String newLine;
    while( (newLine = domainBuffer.readLine()) != null ){
      if (!newLine.equals("\n") && !newLine.equals("")){
        // If the list has grown past domainCount since construction, this throws instead of
        // writing past the array; if it has shrunk, the trailing slots stay null.
        if (index >= domainCount){
          domainBuffer.close();
          throw new DomainException("Get domain name error!");
        }
        domains[index] = newLine;
        index++;
      }
    }
    domainBuffer.close();

    return domains;
  }

  /**
   * get some domain infomations from domain config file domain.cfg
   * if domain config file doesn't exist, create it and then get the information
  */
  public String getDomainConfig(String domainName, String item) throws IOException, DomainException {
    
    File domainConfigFile = new File(MailUtils.ensureTrailingSeparator(homePath) + domainName + File.separator +"domain.cfg");
    
    // A missing domain.cfg is created with the global defaults before the lookup below reads it.
    if(!domainConfigFile.exists()){
      
      KeyValueFile configFile = new KeyValueFile();
      if(!configFile.openOutput(MailUtils.ensureTrailingSeparator(homePath) + domainName + File.separator +"domain.cfg")){
        throw new DomainException("Can not create a domain config file!");
      }
      
      configFile.setValue("domainname",domainName);
      configFile.setValue("usernum",domainUserNum);
      configFile.setValue("quota_size",quotaSize);
      // Total size is users times per-user quota, e.g. 100 and 50 give 5000; a non-numeric default
      // makes parseInt throw NumberFormatException.
      configFile.setValue("totalsize",String.valueOf(Integer.parseInt(domainUserNum)*Integer.parseInt(quotaSize)));
      configFile.setValue("expire_date",expireDate);
      configFile.save();
    }

    KeyValueFile kvFile = new KeyValueFile(MailUtils.ensureTrailingSeparator(homePath) + domainName + File.separator +"domain.cfg");
    String returnValue = kvFile.findValue(item);
    kvFile.save();
    return returnValue;
  }
  
  public int countUsers(String domainName) throws DirectoryException{
    return userDatabase.getUserCountInHost(domainName);
  }
  
  /**
   * get domain's date or size notice
  */
  public String[] getLimitInfo(String domainName, String whichInfo) throws DirectoryException{
    String[] notifyMessage = new String[4];

    // "expiredate" maps to the stored kind "expdate" and "oversize" to "expsize"; any other value
    // returns a four-element array of nulls.
    if(whichInfo.equalsIgnoreCase("expiredate"))
      notifyMessage = userDatabase.getNotifyMessage(domainName,"expdate");
    else if(whichInfo.equalsIgnoreCase("oversize"))
      notifyMessage = userDatabase.getNotifyMessage(domainName,"expsize");

    return notifyMessage;
  }

  /**
   * set domain's date or size notice
  */
  public void setLimitInfo(String domainName, String fromAddress, String subject, String isHtml, String content, String whichInfo) throws DirectoryException{
    // The same two names select the stored kind; any other value saves nothing.
    if(whichInfo.equalsIgnoreCase("expiredate"))
      userDatabase.saveNotifyMessage(domainName, fromAddress, subject, isHtml, content, "expdate");
    else if(whichInfo.equalsIgnoreCase("oversize"))
      userDatabase.saveNotifyMessage(domainName, fromAddress, subject, isHtml, content, "expsize");
  }
}
