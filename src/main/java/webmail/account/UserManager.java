/*
 * Deletes, searches and updates user accounts. Deletion removes the user's mailbox and
 * address-book directories from disk before removing the database records, and any failure is
 * rethrown as a DomainException. Search and update pass the HTTP request, or five of its
 * parameters, to UserDatabase.
 */
package webmail.account;

import app.fault.UserDatabase;

import java.io.File;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 域帐户信息检索和修改类
*/

public class UserManager {

  /**
   * Holds the most recent searchUsers result.
   */
  private Vector searchResults;
  private UserDatabase userService;

  public UserManager() throws Exception{
    userService = new UserDatabase();
  }

  /**
   * This method deletes all user's personal data.
   * including his mailbox and other personal data.
   */
  public void deleteUser(String userName, String mailboxHost) throws Exception {
    try{
      MailAccount mailAccount = new MailAccount(userName, mailboxHost);
      String buffer = mailAccount.getHomeDir();
      String addressBuffer = mailAccount.getAbDir();
      char separator = File.separatorChar;

      //delete user boxes
      if(buffer != null && buffer.length() != 0)
      {
        File boxes = new File(buffer+separator);
        if(boxes.exists())
          MailUtils.deleteRecursive(boxes);
      }

      //delete user addressbook
      if(addressBuffer != null && addressBuffer.length() != 0)
      {
        File addressBook = new File(addressBuffer+separator);
        if(addressBook.exists())
          MailUtils.deleteRecursive(addressBook);
      }

      //delete user from database
      userService.deleteUserRecords(userName, mailboxHost);
    } catch(Exception e){
      // The original exception text is carried in the message; the exception itself is not
      // chained.
      throw new DomainException("Failed in delUserByAdm  " + (e.equals(null)?"":e.toString()));
    }
  }

  /**
   * This method searches users by admin and returns a vector of user's info
  */
  public Vector searchUsers(HttpServletRequest request) throws Exception {
    try{
      searchResults = userService.searchUsers(request);
      return searchResults;
    } catch(Exception e){
      throw new DomainException("Failed in SearchUses" + e.getLocalizedMessage());
    }
  }

  /**
   * 修改用户信息
   */
  public void updateUser(HttpServletRequest request) throws Exception {
      try{
         String u_id = request.getParameter("u_id");
	       String u_mbox_host = request.getParameter("u_mbox_host");
         String u_expire_date = request.getParameter("u_expire_date");
         String u_quota_size = request.getParameter("u_quota_size");
         String u_active = request.getParameter("u_active");
         // A parameter missing from the request reaches updateUser as null.
         userService.updateUser(u_id,u_mbox_host,u_expire_date,u_quota_size,u_active);
         return;
     } catch(Exception e){
         throw new DomainException("Failed in updateUses" + e.getLocalizedMessage());
     } // catch
  }
}
