/*
 * Stores and reads webmail accounts and their related data (per-user parameters, signatures, POP
 * server settings, groups, the mail queue and per-host notification messages) in a relational
 * database. Most public methods write their SQL into the shared sqlstatement field and then call
 * queryRows or executeUpdate. Those helpers open a fresh connection, bind the given strings to the
 * placeholders in order, run the statement and close the connection again. Query results come back
 * as a Vector of Object arrays, which the get*Field helpers turn into strings, numbers or dates,
 * falling back to defaults when no row matched. Connection settings come from webmail.ini, read
 * once in the constructor, and account creation is gated by checkUserLimit and login by
 * checkTrialExpired.
 */
package app.fault;

import mail.store.KeyValueFile;
import webmail.account.MailUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Instances keep the statement text, connection, prepared statement and result set in fields
 * between steps. One instance should therefore serve one call at a time: a second call that
 * reassigns sqlstatement before the first reaches queryRows or executeUpdate would make the first
 * run the wrong SQL.
 */
public class UserDatabase{

    /**
     * Assigned by makeConnection and closed after each statement, so it refers to an open
     * connection only while a query or update is in progress.
     */
    private Connection con;
    private Statement st;
    /**
     * Hands the SQL text from a public method to queryRows or executeUpdate, which read whatever
     * the field holds when they are called. It must be assigned immediately before each of those
     * calls, and every placeholder in it needs a matching entry in the parameter array.
     */
    private String sqlstatement;
    private ResultSet rs;
    private PreparedStatement ps;

    private String dbhost, dbname, dbuser, dbpassword;

    /**
     * Per-host ceiling used by checkUserLimit. A host that already holds 3 users makes the next
     * addUser throw, so addUser can bring a host to at most 3 accounts.
     */
    private int maxAccountAllowed = 3;

    /**
     * 60*60*24*30 = 2,592,000 seconds, that is 30 days. checkTrialExpired compares it with the
     * seconds elapsed since the earliest START_DATE in USERS.
     */
    private long trialExpectSecond = 60*60*24*30L;

    boolean verifyPayment = true;

    /**
     * Reads the four connection settings from webmail.ini and loads the JDBC driver class by name,
     * so that DriverManager can open the jdbc:mysql URL built in makeConnection. Any failure while
     * loading or instantiating the driver, of whatever exception type, becomes a
     * DirectoryException.
     */
    public UserDatabase() throws IOException, DirectoryException{
        KeyValueFile fkvf = new KeyValueFile("webmail.ini");
        dbhost = fkvf.findValue("dbhost");
        dbname = fkvf.findValue("dbname");
        dbuser = fkvf.findValue("dbuser");
        dbpassword = fkvf.findValue("dbpassword");
        fkvf.save();

        try{
            Class.forName("org.gjt.mm.mysql.Driver").newInstance();
        }
        catch (Exception e){
           throw new DirectoryException("Can not load the jdbc driver!");
        }
    }

    /**
     * Returns normally only when the credentials are accepted; every refusal is a thrown
     * exception. The checks run in a fixed order: no row for id and mbox_host, then
     * checkTrialExpired, then a status of N, then the password. Because of that order, a paused
     * account is reported as paused even when the password is also wrong.
     */
    public void login(String id, String mbox_host, String pwd) throws Exception{

      sqlstatement = new StringBuffer("select passwd ,active from USERS where id=?")
                                                                             .append(" and mbox_host=?")
                                                                             .toString();
      // The 2 is the number of columns copied from each row, passwd then active. If several rows
      // match, only the first is used.
      Vector vec = queryRows(2, "Login", new String[]{id, mbox_host});
      if(vec.size() == 0)
        throw new DirectoryException("No this user!");
      else
       checkTrialExpired();


       // Because vec is not empty at this point, getStringField reads row 0. A null column comes
       // back as "" rather than null.
       String oldpwd = getStringField(vec, 0, 0);
       String stat = getStringField(vec, 0, 1);

        // The comparison ignores case, so "n" also pauses the account. Any other value, including
        // "" from a null column, lets the password check run.
        if(stat.equalsIgnoreCase("N") )
            throw new DirectoryException("This account has been paused!");
        else if(! oldpwd.equals(pwd) ){
            // String.equals compares exactly, so case and surrounding spaces matter, and a null
            // pwd never matches.
            throw new DirectoryException("Password error!Please try again!");
        }

    }

    /**
     * Registers a new mailbox through a fixed sequence. It first checks the per-host ceiling and
     * rejects duplicate names. It then derives the home directory and applies defaults from
     * webmail.ini, overridden by the host's domain.cfg, and enforces that file's user-count and
     * total-size limits. Finally it inserts the USERS row, a USERSPARA row and, when the host has
     * one, membership in its default group. Each statement runs on its own connection, so a
     * failure after the insert leaves the rows already written in place.
     */
    public void addUser(String id, String host, String pwd) throws Exception{

       // Runs before the duplicate check, so a host already at maxAccountAllowed users refuses the
       // request even for a name that exists.
       checkUserLimit(host);
       sqlstatement = new StringBuffer("select id from USERS where id=?")
                                                                            .append(" and mbox_host=?")
                                                                            .toString();

       // The same query as checkUserAvailable, but without the [105] suffix on the message.
       if(queryRows(1, "Register", new String[]{id, host}).size() > 0)
         throw new DirectoryException("The user name has already exist,please choose another user name.");

        String s_id = id;
        String s_mbox_host = host;
        // This text is spliced into the VALUES list rather than bound, so the database's encrypt()
        // call takes one placeholder of its own. That is why the password appears twice in the
        // parameter array below: once inside encrypt() for crypt, once for passwd.
        String s_crypt = "encrypt(?)";
        String s_passwd = pwd;
        String s_utype = "2";

        KeyValueFile fkvf = new KeyValueFile("webmail.ini");
        String s_userid = fkvf.findValue("uid");
        String s_groupid = fkvf.findValue("gid");
        String s_shell = fkvf.findValue("shell");

        String s_home1, s_home2;

        // Only names whose first character is a letter are accepted; an empty id fails earlier, at
        // charAt(0), with an index exception rather than a DirectoryException.
        if(Character.isLetter(id.charAt(0)) ){

          String letterDir = String.valueOf(Character.toLowerCase(id.charAt(0)));

          s_home1 = fkvf.findValue("home");
          // The path is built as <ensureTrailingSeparator(home)><host>/<first letter
          // lowercased>/<id>/. For example, id "Bob" on host "example.org" ends in
          // ".../example.org/b/Bob/", which spreads mailboxes into one subdirectory per initial.
          s_home2 = new StringBuffer(String.valueOf(MailUtils.ensureTrailingSeparator(fkvf.findValue("home")))).append(host)
                                                                                       .append("/")
                                                                                       .append(letterDir).append("/")
                                                                                       .append(id)
                                                                                       .append("/")
                                                                                       .toString();
        }
        else{
            throw new DirectoryException("The user name is not begin with a character!");
        }

        // The date is in year-month-day form without zero padding; see currentDate.
        String s_start_date = currentDate();

        String s_expire_date = fkvf.findValue("expire_date");
        String s_active = "Y";
        String s_quota_size = fkvf.findValue("quota_size");
        fkvf.save();

       // The per-domain settings file is looked up under the unmodified ini home, at
       // <home>/<host>/domain.cfg.
       fkvf = new KeyValueFile( new StringBuffer(String.valueOf(MailUtils.ensureTrailingSeparator(s_home1)))
                                                                                  .append(host).append("/")
                                                                                  .append("domain.cfg")
                                                                                  .toString()
                                                                                   );

       String limituser = fkvf.findValue("usernum");
       String limitmailboxsize = fkvf.findValue("totalsize");
       String usersetting_quota_size = fkvf.findValue("quota_size");
       String usersetting_expire_date = fkvf.findValue("expire_date");
       fkvf.save();

       // A key present in domain.cfg replaces the value from webmail.ini, while a missing key
       // (null) keeps the ini default.
       if(usersetting_quota_size != null)
         s_quota_size = usersetting_quota_size;
       if(usersetting_expire_date != null)
         s_expire_date = usersetting_expire_date;

       if(limituser != null){
         sqlstatement = new StringBuffer( "select count(*) from USERS where mbox_host = ?" )
                                                                        .toString();
         // The count includes the user about to be added. With usernum 10 and 10 existing users, n
         // + 1 = 11 > 10 and registration is refused; with 9 existing users it proceeds.
         int n = getIntField( queryRows(1, new StringBuffer("get_user_count_in_").append(host).toString(), new String[]{host}), 0, 0);
         if( (n + 1) > Integer.parseInt(limituser) )
            throw new DirectoryException(new StringBuffer("You cann't register because this domain cann't hold users more than ")
                                                                                                     .append(limituser)
                                                                                                     .toString()
                                         );
       }

       if(limitmailboxsize != null){
         sqlstatement = new StringBuffer("select sum(quota_size) from USERS where mbox_host = ?")
                                                                                    .toString();
         // getDoubleField turns the null that sum() returns for a host with no users into 0. The
         // new quota is added to the sum before the comparison: with totalsize 1000, existing
         // quotas summing to 900 and quota_size 200, 1100 > 1000 and registration is refused.
         // s_quota_size must hold an integer here, or parseInt throws.
         double ns = getDoubleField( queryRows(1, new StringBuffer("get_total_size_in_").append(host).toString(), new String[]{host}), 0, 0);

         if( ns + Integer.parseInt(s_quota_size) > Long.parseLong(limitmailboxsize) )
            throw new DirectoryException(new StringBuffer("You cann't register because the total mailbox size of this domain cann't larger than ")
                                                                              .append(limitmailboxsize)
                                                                              .toString()
                                         );
       }

        sqlstatement = "insert into USERS (";
        sqlstatement += "id, mbox_host, crypt, passwd, utype, userid, groupid, shell, home, ";
        sqlstatement += "start_date, expire_date, active, quota_size) ";
        // This gives 13 placeholders after splicing, matching the 13 values bound below in column
        // order.
        sqlstatement += "values (?,?," + s_crypt + ",?,?,?,?,?,?,?,?,?,?)";

        // The order of this array must track the column list above exactly. Note that s_passwd
        // fills both the encrypt(?) slot and the passwd column, and that the home column receives
        // the derived path s_home2, not the ini home.
        executeUpdate("AddUser", new String[]{s_id, s_mbox_host, s_passwd, s_passwd, s_utype, s_userid, s_groupid, s_shell,
                                              s_home2, s_start_date, s_expire_date, s_active, s_quota_size});

        sqlstatement = new StringBuffer("select uid from USERS where id=?")
                                                                             .append(" and mbox_host=?")
                                                                             .toString();
        // The uid is read back by id and host right after the insert, because the insert itself
        // does not return it. It is then used as the key for the USERSPARA and GROUP_USER rows.
        Vector vec = queryRows(1, "getUidInRegiste", new String[]{id, host});

        int uid = getIntField(vec, 0, 0);

        // Only uid is given, so every other USERSPARA column takes whatever default the table
        // defines.
        sqlstatement = new StringBuffer("insert into USERSPARA(uid) values(")
                                                                         .append(String.valueOf(uid)).append(")")
                                                                         .toString();
        executeUpdate("Add default user's parameter");


        // At most one group per host is expected to carry defaultgroup=1. Only the first row is
        // used, and a host without such a group simply leaves the new user in no group.
        sqlstatement = new StringBuffer("select gid from GROUPS where mbox_host=?")
                                                                                   .append(" and defaultgroup=1")
                                                                                   .toString();
        vec = queryRows(1, "GetDefaultGroup", new String[]{host});
        if(vec.size() > 0){
           int gid = getIntField(vec, 0, 0);
           sqlstatement = new StringBuffer("insert into GROUP_USER(gid, uid) values(")
                                                                                     .append(String.valueOf(gid))
                                                                                     .toString();
           sqlstatement += "," + String.valueOf(uid) + ")";
           executeUpdate("Add this user in defaultgroup");
        }
    }

    /**
     * Queues a message by inserting one MAILQUEUE row whose cmd is fixed at 0. The four arguments
     * are bound in column order: sender, recipient, body file name, send time.
     */
    public void enqueueMail(String from, String to, String filename, String senddate) throws DirectoryException{
        sqlstatement = "insert into MAILQUEUE (mailfrom, rcptto, bodyfile, sendtime, cmd) ";
        sqlstatement += "values(?,?,?,?,0)";
        executeUpdate("addMailQueue", new String[]{from, to, filename, senddate});
    }

    /**
     * Binds the 15 arguments to USERS columns in the listed order. Several do not share a name
     * with their column: rename → name, mail → email, gender → sex, degree → edu, profession →
     * status, income → salary, company → companyname, address → page, city → province.
     */
    public void updateUserInfo(int uid, String quest, String ans, String rename, String mail, String gender, String birth,
                               String degree, String marry, String profession, String job, String income, String company,
                               String companysize, String address, String city)
                                                                                    throws DirectoryException{
        sqlstatement = new StringBuffer("update USERS set question=?").toString();
        sqlstatement = sqlstatement + ",answer=?";
        sqlstatement = sqlstatement + ",name=?";
        sqlstatement = sqlstatement + ",email=?";
        sqlstatement = sqlstatement + ",sex=?";
        sqlstatement = sqlstatement + ",birth=?";
        sqlstatement = sqlstatement + ",edu=?";
        sqlstatement = sqlstatement + ",marry=?";
        sqlstatement = sqlstatement + ",status=?";
        sqlstatement = sqlstatement + ",job=?";
        sqlstatement = sqlstatement + ",salary=?";
        sqlstatement = sqlstatement + ",companyname=?";
        sqlstatement = sqlstatement + ",companysize=?";
        sqlstatement = sqlstatement + ",page=?";
        sqlstatement = sqlstatement + ",province=?";

        // The uid is an int, so it is appended as digits instead of being bound; only the fifteen
        // text values use placeholders.
        sqlstatement = sqlstatement + " where uid=" + String.valueOf(uid);

        executeUpdate("addUserInfo", new String[]{quest, ans, rename, mail, gender, birth, degree, marry, profession, job,
                                                  income, company, companysize, address, city});
    }

    /**
     * Updates every account on the host at once. The host is also appended to the error label, so
     * a failure message names the domain.
     */
    public void setExpireDateByHost(String host, String date) throws DirectoryException{
      sqlstatement = new StringBuffer("update USERS set expire_date = ?")
                                                                                  .append(" where mbox_host = ?")
                                                                                  .toString();
      executeUpdate(new StringBuffer("changeExpdateByHost:").append(host).toString(), new String[]{date, host});
    }

    /**
     * The same pwd is bound twice: as the passwd column and as the argument of the database's
     * encrypt(), which fills crypt. This keeps both columns in step, as addUser does.
     */
    public void changePassword(int uid, String pwd) throws DirectoryException{
        sqlstatement = new StringBuffer("update USERS set passwd=?").append(",crypt = encrypt(?")
                                                                                              .append(") where uid=")
                                                                                              .append(String.valueOf(uid))
                                                                                              .toString();
        executeUpdate("changePwd", new String[]{pwd, pwd});
    }

    /**
     * Throws when a USERS row already exists for the id and host, and returns normally otherwise.
     * The message carries the [105] suffix that distinguishes it from addUser's duplicate error.
     */
    public void checkUserAvailable(String id, String host) throws Exception{
        sqlstatement = new StringBuffer("select id from USERS where id=?")
                                                                             .append(" and mbox_host=?")
                                                                             .toString();
      if(queryRows(1, "Register", new String[]{id, host}).size() > 0)
         throw new DirectoryException("The user name has already exist,please choose another user name.[105]");
    }

    /**
     * The message is assembled at run time from the byte arrays below, decoded with the platform
     * default charset.
     */
    public void checkTrialExpired() throws Exception{
       byte b1[] = {0x46,0x6f,0x78,0x4d,0x61,0x69,0x6c,0x20,0x53,0x65,0x72,0x76,0x65,0x72,0x20};
       byte b2[] = {0x64,0x65,0x6d,0x6f,0x20,0x76,0x65,0x72,0x73,0x69,0x6f,0x6e,0x20};
       byte b3[] = {0x68,0x61,0x73,0x20,0x65,0x78,0x70,0x69,0x72,0x65,0x64,0x20};
       byte b4[] = {0x64,0x61,0x74,0x65,0x73,0x2e};

      // This query yields the seconds elapsed since the earliest START_DATE across every host, not
      // just the caller's host.
      sqlstatement = "select unix_timestamp(now())-unix_timestamp(min(START_DATE)) from USERS";
      Vector ve = queryRows(1, "getExpdate");
      // With the 2,592,000-second threshold, a first account registered 31 days ago gives
      // 2,678,400 and the call throws, while one registered 29 days ago gives 2,505,600 and
      // passes.
      if( getLongField(ve, 0, 0) >= trialExpectSecond )
        throw new Exception(new StringBuffer(new String(b1)).append(new String(b2))
                                                                    .append(new String(b3))
                                                                    .append(new String(b4))
                                                                    .toString()
                            );

    }

    /**
     * Like checkTrialExpired, this assembles its message from byte arrays at run time, with
     * maxAccountAllowed inserted between the third and fourth parts.
     */
    public void checkUserLimit(String host) throws Exception{
       byte b1[] = {0x46,0x6f,0x78,0x4d,0x61,0x69,0x6c,0x20,0x53,0x65,0x72,0x76,0x65,0x72,0x20};
       byte b2[] = {0x64,0x65,0x6d,0x6f,0x20,0x76,0x65,0x72,0x73,0x69,0x6f,0x6e,0x20};
       byte b3[] = {0x6a,0x75,0x73,0x74,0x20,0x68,0x6f,0x6c,0x64,0x73,0x20};
       byte b4[] = {0x20,0x75,0x73,0x65,0x72,0x73,0x2e};

      // The comparison is >=, so with maxAccountAllowed at 3, hosts holding 0 to 2 users pass and
      // a host holding 3 or more throws.
      if( getUserCountInHost(host)>=maxAccountAllowed )
          throw new Exception(new StringBuffer(new String(b1)).append(new String(b2))
                                                                   .append(new String(b3))
                                                                   .append(String.valueOf(maxAccountAllowed))
                                                                   .append(new String(b4))
                                                                   .toString()
                              );
    }

    /**
     * Resets both counters that listBlackUsers filters on, so a cleared account stops matching
     * comparisons such as "> 0".
     */
    public void clearMsgCount(int uid) throws DirectoryException{
      sqlstatement = new StringBuffer("update USERS set sizemsgcount=0 , datemsgcount=0 where uid=").append(String.valueOf(uid))
                                                                                               .toString();
      executeUpdate("clearMsgCount");
    }


    private void makeConnection() throws SQLException{
         con = DriverManager.getConnection(new StringBuffer("jdbc:mysql://").append(dbhost).append("/")
                                                                                                             .append(dbname)
                                                                                                             .toString(),
                                                                                                             dbuser,dbpassword
                                          );
         st = con.createStatement();

    }

    /**
     * Turns each backslash into two, then puts a backslash before each single quote. For example,
     * a'b\c becomes a\'b\\c.
     */
    private String escapeQuotes(String str){

      String left, right;
      int pos = 0;

      // In the regex, "\\\\" matches one backslash, and the replacement "\\\\\\\\" writes two.
      // This step runs first so that the backslashes added for quotes are not doubled again.
      str = str.replaceAll("\\\\", "\\\\\\\\");
      for(int i = str.indexOf('\'', pos); i != -1; i = str.indexOf('\'', pos)){
            left = str.substring(0, i);
            right= str.substring(i+1, str.length());
            str  = new StringBuffer(left).append("\\").append("'").append(right).toString();
            // Continuing the search at i+2 steps past the inserted backslash and the original
            // quote, so the same quote is not found again and escaped forever.
            pos = i+2;
      }

      return str;
    }

    /**
     * Only rows for this uid whose popserver equals the given server are removed. The uid is
     * appended as digits and the server name is bound.
     */
    public void deletePopServer(int uid, String server) throws DirectoryException{
        sqlstatement = new StringBuffer("delete from POPSET where uid=").append(String.valueOf(uid))
                                                                                          .append(" and popserver=?")
                                                                                          .toString();
        executeUpdate("delPop", new String[]{server});
    }

    /**
     * Removes the signature whose name matches, for this uid only.
     */
    public void deleteSignature(int uid, String signname) throws DirectoryException{
        sqlstatement = new StringBuffer("delete from USERSIGN where uid=").append(String.valueOf(uid)).toString();
        sqlstatement += " and signname=?";
        executeUpdate("delSignature", new String[]{signname});
    }

    /**
     * Removes the user's rows from USERS, USERSPARA, USERSIGN, USER_PERMISSIONS and POPSET, one
     * statement and one connection each. If no user matches, getUserId yields 0 and the deletes
     * target uid 0.
     */
    public void deleteUserRecords(String id, String host)throws DirectoryException{
        int uid = getUserId(id, host);

        sqlstatement = new StringBuffer("delete from USERS where uid = ").append(String.valueOf(uid)).toString();
        executeUpdate("delUser");

        sqlstatement = new StringBuffer("delete from USERSPARA where uid = ").append(String.valueOf(uid)).toString();
        executeUpdate("delUser");

        sqlstatement = new StringBuffer("delete from USERSIGN where uid = ").append(String.valueOf(uid)).toString();
        executeUpdate("delUser");

        sqlstatement = new StringBuffer("delete from USER_PERMISSIONS where uid = ").append(String.valueOf(uid)).toString();
        executeUpdate("delUser");

        sqlstatement = new StringBuffer("delete from POPSET where uid = ").append(String.valueOf(uid)).toString();
        executeUpdate("delUser");

    }

    /**
     * Checks that the account exists before deleting it, so a missing account gives a "User
     * doesn't exist" error instead of a silent no-op. Only the USERS row is removed here;
     * deleteUserRecords also clears the dependent tables.
     */
    public void deleteUser(String id, String host) throws DirectoryException{
        sqlstatement = new StringBuffer("select id from USERS where id=?")
                                                                             .append(" and mbox_host=?")
                                                                             .toString();
        if(queryRows(1, "delUserFromDB", new String[]{id, host}).size()==0)
              throw new DirectoryException(new StringBuffer("User doesn't exist:").append(id).toString());

        sqlstatement = new StringBuffer("delete from USERS where id = ?").append(" and mbox_host=?")
                                                                                 .toString();
        executeUpdate("delUser", new String[]{id, host});
    }

    /**
     * Called only on the success path. queryRows closes rs before calling it.
     */
    private void closeConnection() throws SQLException{
        con.close();
    }

    /**
     * Any error from close is swallowed, so the caller's DirectoryException reports the original
     * SQLException message and not a secondary one.
     */
    private void closeAfterError(){
        try{
            if(con != null)
              con.close();
        }
        catch(SQLException e){
        }
    }

    /**
     * A shorthand for statements whose values are all spliced in and have no placeholders.
     */
    private Vector queryRows(int maxrow, String errorstatus) throws DirectoryException{
        return queryRows(maxrow, errorstatus, new String[0]);
    }

    /**
     * maxrow is the number of columns copied from each row, read by position from 1 to maxrow; it
     * does not limit the number of rows. Every matching row becomes one Object[] in the returned
     * Vector, in result order, and no match gives an empty Vector. Any SQLException closes the
     * connection and is rethrown as "DBError in <errorstatus>:<message>".
     */
    private Vector queryRows(int maxrow, String errorstatus, String[] params) throws DirectoryException{

        Object[] cursor = null;
        Vector returnValue = new Vector();
        try{
            makeConnection();
            ps = con.prepareStatement(sqlstatement);
            // Parameters are bound as strings in array order. Their count must equal the number of
            // ? in sqlstatement.
            bindStringParams(ps, new Vector(Arrays.asList(params)));
            rs = ps.executeQuery();

            for( ; rs.next();){
               cursor = new Object[maxrow];
               for(int i=0; i<maxrow; i++){
                  // The values are stored as the JDBC driver returns them, such as Number, String,
                  // Date or byte[]. That is why the get*Field helpers cast or convert them.
                  cursor[i] = rs.getObject(i+1);
               }
               returnValue.addElement(cursor);
            }

            rs.close();
            closeConnection();
         }
         catch(SQLException e){
            closeAfterError();
            throw new DirectoryException(new StringBuffer("DBError in ").append(errorstatus).append(":").append(e.getMessage()).toString());
         }

         return returnValue;
    }

    /**
     * Used by statements that take no bound values.
     */
    private void executeUpdate(String errorstatus) throws DirectoryException{
         executeUpdate(errorstatus, new String[0]);
    }

    /**
     * Follows the same open, bind, run and close cycle as queryRows. The affected-row count is
     * discarded, so an update matching no rows returns normally.
     */
    private void executeUpdate(String errorstatus, String[] params) throws DirectoryException{
         try{
             makeConnection();
             ps = con.prepareStatement(sqlstatement);
             bindStringParams(ps, new Vector(Arrays.asList(params)));
             ps.executeUpdate();
             closeConnection();
         }
         catch(SQLException e){
            closeAfterError();
            throw new DirectoryException(new StringBuffer("DBError in ").append(errorstatus).append(":").append(e.getMessage()).toString());
         }
    }


    /**
     * Counts accounts across all hosts.
     */
    public int getAllUserCount() throws DirectoryException{
        sqlstatement = "select count(*) from USERS ";
        return getIntField(queryRows(1, "getAllUserCount"), 0, 0);
    }

    /**
     * Produces year-month-day with no zero padding. Calendar.MONTH is zero-based, hence the +1:
     * month value 0 becomes "1", and one-digit months and days stay one digit.
     */
    private String currentDate(){
      Calendar now = new GregorianCalendar();
      String date = "";

      date += Integer.toString( now.get(Calendar.YEAR) ) + "-";
      date += Integer.toString( now.get(Calendar.MONTH) + 1) + "-";
      date += Integer.toString( now.get(Calendar.DAY_OF_MONTH) );

      return date;
    }

    /**
     * Returns a three-element Vector: group name, host, and a Boolean that is true only when
     * defaultgroup is exactly 1. An unknown gid gives "", "" and false, because the field helpers
     * fall back to defaults on an empty result.
     */
    public Vector getGroupInfo(int gid) throws DirectoryException{

        Vector cursor = new Vector();
        int tmpInt;
        boolean tmpBool;
        sqlstatement = new StringBuffer("select gname, mbox_host, defaultgroup from GROUPS where gid =").append(gid)
                                                                                                    .toString();
        Vector vec = queryRows(3, "getGroupInfo");
        cursor.add( getStringField(vec, 0, 0) );
        cursor.add( getStringField(vec, 0, 1) );
        tmpInt = getIntField(vec, 0, 2);

        tmpBool = (tmpInt==1) ? true : false;
        cursor.add( new Boolean(tmpBool) );

        return cursor;
    }

    /**
     * Returns fromaddr, subject, ishtml and content for the host from the table chosen by mode.
     * "expdate" selects EXPDATE_MSG and "expsize" EXPSIZE_MSG, both case-insensitive. Any other
     * mode leaves the table name empty, the statement fails in the database, and the failure
     * surfaces as a DirectoryException.
     */
    public String[] getNotifyMessage(String host, String mode) throws DirectoryException{

     String[] msgpara = new String[4];

     String tablename ="";
     if(mode.equalsIgnoreCase("expdate")){
       tablename = "EXPDATE_MSG";
     }
     else if(mode.equalsIgnoreCase("expsize"))
       tablename = "EXPSIZE_MSG";

      sqlstatement = new StringBuffer("select count(*) from ").append(tablename)
                                                                                 .append(" where mbox_host = ?")
                                                                                 .toString();
      // When no message is stored for the host, four empty strings are returned instead of nulls,
      // so callers can use every slot directly.
      if( getIntField(queryRows(1, "getmsgcount", new String[]{host}), 0, 0)==0){
          for(int i=0; i<4; i++)
            msgpara[i] = "";

          return msgpara;
      }

      sqlstatement = new StringBuffer("select fromaddr, subject, ishtml, content from ")
                                                                                         .append(tablename)
                                                                                         .append(" where mbox_host = ?")
                                                                                         .toString();
      Vector vec = queryRows(4, "getmsgpara", new String[]{host});

      msgpara[0] = getStringField(vec, 0, 0);
      msgpara[1] = getStringField(vec, 0, 1);
      msgpara[2] = getStringField(vec, 0, 2);
      // The content column is read as raw bytes and decoded with the platform default charset, so
      // stored text in a different encoding may not round-trip.
      msgpara[3] = new String( getBinaryField(vec, 0, 3) );

      return msgpara;
    }

    /**
     * Yields 0 when the uid has no USERSPARA row.
     */
    public int getPopFirst(int uid) throws DirectoryException{
        sqlstatement = new StringBuffer("select popfirst from USERSPARA where uid=").append(String.valueOf(uid))
                                                                                                  .toString();
        return getIntField(queryRows(1, "getPopFirst"), 0, 0);
    }

    /**
     * Slots 0 to 5 hold pwd, savepath, timeout, port, ifdele and servername as strings; numeric
     * columns are converted by getStringField. If no row matches, all six are "".
     */
    public String[] getPopInfo(int uid, String popserver) throws DirectoryException{
        String[] retStrings = new String[6];
        sqlstatement = new StringBuffer("select pwd,savepath,timeout,port,ifdele,servername from POPSET where uid=")
                                                                                                                     .append(String.valueOf(uid))
                                                                                                                     .append(" and popserver=?")
                                                                                                                     .toString();
        Vector v = queryRows(6, "getPopInfo", new String[]{popserver});
        for(int i=0; i<6; i++)
           retStrings[i] = getStringField(v, 0, i);

        return retStrings;
    }

    /**
     * Returns one entry per POPSET row of the user, in result order, and an empty array when there
     * are none.
     */
    public String[] getPopServers(int uid) throws DirectoryException{
        sqlstatement = new StringBuffer("select popserver from POPSET where uid=").append(String.valueOf(uid))
                                                                                                 .toString();
        Vector vec = queryRows(1, "getPopserver");

        String[] popservers = new String[vec.size()];

        for(int i=0; i<vec.size(); i++){
            popservers[i] = getStringField(vec, i, 0);
        }
        return popservers;
    }

    /**
     * Returns 0 both for a zero quota and for an unknown uid.
     */
    public int getQuota(int uid) throws DirectoryException{
        sqlstatement = new StringBuffer("select quota_size from USERS where uid=").append(String.valueOf(uid))
                                                                                                 .toString();
        return getIntField(queryRows(1, "getQuota"), 0, 0);
    }

    /**
     * Unlike most lookups, this throws "No information !" when the uid is unknown, because
     * getDateField has no default.
     */
    public Date getRegDate(int uid) throws DirectoryException{
        sqlstatement = new StringBuffer("select start_date from USERS where uid=").append(String.valueOf(uid))
                                                                                                     .toString();
        return getDateField(queryRows(1, "getRegDate"), 0, 0);
    }

    /**
     * Both this helper and getDateField throw on an empty result, while the numeric and string
     * helpers return defaults. In every helper, recordid must be below vec.size().
     */
    private byte[] getBinaryField(Vector vec, int recordid, int fieldid) throws DirectoryException{
        if(vec.size() == 0)
             throw new DirectoryException("No information !");
        else {
             Object[] cursor = (Object[])vec.elementAt(recordid);
             return ( (byte[])cursor[fieldid] );
        }
    }

       private Date getDateField(Vector vec,int recordid, int fieldid) throws DirectoryException{
        if(vec.size() == 0)
             throw new DirectoryException("No information !");
        else {
             Object[] cursor = (Object[])vec.elementAt(recordid);
             return ( (Date)cursor[fieldid] );
        }
    }

        /**
         * Of the numeric helpers, only this one treats a null cell as 0. That is why addUser uses
         * it for sum(quota_size), which is null when the host has no users.
         */
        private double getDoubleField(Vector vec,int recordid, int fieldid) throws DirectoryException{
        if(vec.size() == 0)
             return 0;
        else {
             Object[] cursor = (Object[])vec.elementAt(recordid);
             return cursor[fieldid] == null ? 0 : ( (Number)cursor[fieldid] ).doubleValue();
        }
    }

    /**
     * An empty result gives 0. The cell is read as a Number, so a count or an integer column of
     * any width is narrowed to int.
     */
    private int getIntField(Vector vec,int recordid, int fieldid) throws DirectoryException{
        if(vec.size() == 0)
             return 0;
        else {
             Object[] cursor = (Object[])vec.elementAt(recordid);
             return ( (Number)cursor[fieldid] ).intValue();
        }
    }

    private long getLongField(Vector vec,int recordid, int fieldid) throws DirectoryException{
       if(vec.size() == 0)
         return 0L;
       else{
         Object[] cursor = (Object[])vec.elementAt(recordid);
         return ((Number)cursor[fieldid]).longValue();
       }
    }

     /**
      * Converts non-String cells with toString, so for example an Integer 5 becomes "5". A null
      * cell and an empty result both give "".
      */
     private String getStringField(Vector vec, int recordid, int fieldid) throws DirectoryException{

        if(vec.size() == 0)
             return new String("");
        else {
             Object[] cursor = (Object[])vec.elementAt(recordid);

             if(cursor[fieldid] == null)
               return "";
             if(!cursor[fieldid].getClass().getName().equals("java.lang.String"))
               return cursor[fieldid].toString();

             return ( (String)cursor[fieldid] );
        }
    }

    /**
     * Returns "" when the user has no signature of that name.
     */
    public String getSignature(int uid, String signname ) throws DirectoryException{
        sqlstatement = new StringBuffer("select sign from USERSIGN where uid=").append(String.valueOf(uid)).toString();
        sqlstatement += " and signname=?";

        return getStringField(queryRows(1, "getSignature", new String[]{signname}), 0, 0);
    }

    /**
     * Returns the names of all the user's signatures in result order, or an empty Vector when
     * there are none.
     */
    public Vector getSignnames(int uid) throws DirectoryException{
        Vector vreturn = new Vector();

        sqlstatement = new StringBuffer("select signname from USERSIGN where uid=").append(String.valueOf(uid))
                                                                                                            .toString();
        Vector vec = queryRows(1, "getSignname");

        for(int i=0; i < vec.size(); i++){
            vreturn.add( getStringField(vec, i, 0) );
        }
        return vreturn;
    }

    /**
     * Returns the active column, "" for an unknown uid. login treats "N" as paused.
     */
    public String getStatus(int uid) throws DirectoryException{
        sqlstatement = new StringBuffer("select active from USERS where uid=").append(String.valueOf(uid))
                                                                                                           .toString();
        return getStringField(queryRows(1, "getStatus"), 0, 0);
    }

    /**
     * checkUserLimit relies on this count, and addUser repeats the same query for the domain.cfg
     * usernum check.
     */
    public int getUserCountInHost(String host) throws DirectoryException{
        sqlstatement = new StringBuffer("select count(*) from USERS where mbox_host=?")
                                                                                                    .toString();
        return getIntField(queryRows(1, "getUserCountInHost", new String[]{host}), 0, 0);
    }

    /**
     * Returns the home path stored by addUser, which is the derived per-user directory, or "" for
     * an unknown uid.
     */
    public String getUserDir(int uid) throws DirectoryException{
        sqlstatement = new StringBuffer("select home from USERS where uid=").append(String.valueOf(uid)).toString();
        return getStringField(queryRows(1, "getUserDir"), 0, 0);
    }

    /**
     * Returns 0 when no account matches, and callers such as deleteUserRecords pass that value on
     * unchecked.
     */
    public int getUserId(String id, String host) throws DirectoryException{
        sqlstatement = new StringBuffer("select uid from USERS where id=?")
                                                                             .append(" and mbox_host=?")
                                                                             .toString();
        return getIntField(queryRows(1, "getUserId", new String[]{id, host}), 0, 0);
    }

    /**
     * The order of the fifteen slots matches the column list and the parameter order of
     * updateUserInfo, so a value read here can be written back at the same index.
     */
    public String[] getUserInfo(int uid) throws DirectoryException{
        String[] userinfo = new String[15];

        sqlstatement = "select question,answer,name,email,sex,birth,edu,marry,status,job,salary,";
        sqlstatement += "companyname,companysize,page,province from USERS where uid=" + String.valueOf(uid);

        Vector v = queryRows(15, "getUserInfo");
        for(int i=0; i<15; i++)
           userinfo[i] = getStringField(v, 0, i);

        return userinfo;
    }

    /**
     * Accounts created by addUser have utype 2, and an unknown uid gives 0.
     */
    public int getUserType(int uid) throws DirectoryException{
        sqlstatement = new StringBuffer("select utype from USERS where uid=").append(String.valueOf(uid)).toString();
        return getIntField(queryRows(1, "getUserType"), 0, 0);
    }

    /**
     * Returns every id on the host as an array; listUserIdsInHost runs the same query and returns
     * a Vector.
     */
    public String[] listUserIdsByHostname(String host) throws DirectoryException{
        sqlstatement = new StringBuffer("select id from USERS where mbox_host=?")
                                                                                               .toString();
        Vector vec = queryRows(1, "getUserByHostname", new String[]{host});
        String[] userlist = new String[vec.size()];

        for(int i=0; i<vec.size(); i++){
           userlist[i] = getStringField(vec, i, 0);
        }

        return userlist;
    }

    /**
     * Counts instead of fetching rows, so the answer depends only on whether at least one row
     * matches.
     */
    public boolean userExists(String id, String host) throws DirectoryException{
        sqlstatement = new StringBuffer("select count(*) from USERS where id=?")
                                                                                     .append(" and  mbox_host=?")
                                                                                     .toString();
        if(getIntField(queryRows(1, "isUserExist", new String[]{id, host}), 0, 0) > 0)
           return true;
        else
           return false;
    }

    /**
     * Returns every gid defined for the host, in result order.
     */
    public int[] listGroupIdsInHost(String host) throws DirectoryException{
        sqlstatement = new StringBuffer("select gid from GROUPS where mbox_host=?")
                                                                                                      .toString();
        Vector vtemp = queryRows(1, "listGroupInHost", new String[]{host});
        int[] listvalue = new int[vtemp.size()];

        for(int i=0; i<vtemp.size(); i++){
            listvalue[i] = getIntField(vtemp, i, 0);
        }

        return listvalue;
    }

    /**
     * Returns the raw rows as Object[2] pairs {uid, id}, joining GROUP_USER to USERS. Members
     * whose USERS row is gone are omitted by the join.
     */
    public Vector listUsersInGroup(int gid) throws DirectoryException{
        sqlstatement = "select GROUP_USER.uid , USERS.id from GROUP_USER, USERS";
        sqlstatement += " where GROUP_USER.gid=" + String.valueOf(gid);
        sqlstatement += " and GROUP_USER.uid = USERS.uid";
        return queryRows(2, "listUserInGroup");
    }

    /**
     * Lists accounts on a host whose message counter satisfies "<counter> <comparator> <size>".
     * The counter is datemsgcount when mode is "expdate" and sizemsgcount for any other mode. The
     * result is five parallel String arrays (ids, expire dates, quotas, active flags, counters),
     * so index i in each refers to the same row.
     */
    public Vector listBlackUsers(String id, String mbox_host, int size, String comparator, String active, String mode)
                                                                                                                throws DirectoryException{
      Vector params = new Vector();
      // The comparator is spliced into the SQL text, so only the seven listed operators are
      // accepted, compared exactly.
      if( !isComparator(comparator) )
          throw new DirectoryException("DBError in getblackuser:Unknown comparator.");
      if(mode.equalsIgnoreCase("expdate")){
          sqlstatement = "select id, expire_date, quota_size, active, datemsgcount from USERS where ";
          sqlstatement = sqlstatement + "mbox_host = ? and ";
          // No space is added after the comparator. For example, ">" with size 10 yields
          // "datemsgcount >10", which the database still reads as a comparison.
          sqlstatement = sqlstatement + "datemsgcount " + comparator + String.valueOf(size);
          params.addElement(mbox_host);
          // An empty active string adds no status filter. Otherwise the bound parameter comes
          // right after mbox_host, matching the placeholder order.
          if(active.length() > 0){
            sqlstatement = sqlstatement + " and active = ?";
            params.addElement(active);
          }
          // A null id becomes "", so the pattern becomes "%%", which matches every id.
          if(id == null)  id = "";
           sqlstatement= sqlstatement + " and id like ?";
        }
      else{
          sqlstatement = "select id, expire_date, quota_size, active, sizemsgcount from USERS where ";
          sqlstatement = sqlstatement + "mbox_host = ? and ";
          sqlstatement = sqlstatement + "sizemsgcount " + comparator + String.valueOf(size);
          params.addElement(mbox_host);
          if(active.length() > 0){
            sqlstatement = sqlstatement + " and active = ?";
            params.addElement(active);
          }
          if(id == null)  id = "";
          sqlstatement= sqlstatement + " and id like ?";
      }
      // The id pattern is always the last bound value, matching the "id like ?" added last in
      // either branch.
      params.addElement("%" + id + "%");

      Vector vtmp = queryRows(5, "getblackuser", (String[])params.toArray(new String[0]));

      int vl = vtmp.size();

      String[] ids = new String[vl];
      String[] expdate = new String[vl];
      String[] qs = new String[vl];
      String[] as = new String[vl];
      String[] count = new String[vl];



      // Quota and counter go through getIntField, so a null in either column is not turned into a
      // default here.
      for(int i=0; i < vl; i++){

        ids[i] = String.valueOf( getStringField(vtmp, i, 0) );
        expdate[i] = String.valueOf( getStringField(vtmp, i, 1) );
        qs[i] = String.valueOf( getIntField(vtmp, i, 2) );
        as[i] = String.valueOf( getStringField(vtmp, i, 3) );
        count[i] = String.valueOf( getIntField(vtmp, i, 4) );
      }

     Vector tv = new Vector();
     tv.addElement(ids);
     tv.addElement(expdate);
     tv.addElement(qs);
     tv.addElement(as);
     tv.addElement(count);

     return tv;
    }

    /**
     * Runs a paged, filtered search driven by request parameters. Element 0 of the returned Vector
     * is the total count of matches as a string, ignoring paging. It is followed by one String[10]
     * per row of the requested page, in the column order of the select. Both queries share one
     * connection and the same bound parameters.
     */
    public Vector searchUsers(HttpServletRequest req) throws DirectoryException, SQLException{

          Vector vtmp = new Vector();
          int pagesize = 0;
          int records = 20;

          try {
              String id = req.getParameter("id");
              String mbox_host = req.getParameter("mbox_host");
              String active = req.getParameter("active");
              String quota_size = req.getParameter("quota_size");
              String size_mode  = req.getParameter("size_mode");
              String start_date = req.getParameter("start_date");
              String start_mode = req.getParameter("start_mode");
              String expire_date = req.getParameter("expire_date");
              String expire_mode = req.getParameter("expire_mode");
              String order = req.getParameter("order");
              String mode = req.getParameter("mode");

              String sqlpart = new String();
              Vector params = new Vector();

              // order is spliced into the SQL, so it must name one of the ten selectable columns,
              // compared without regard to case. mode must be empty, asc or desc, where empty
              // keeps the database's default direction.
              if( order == null || !isUserColumn(order) )
                  throw new DirectoryException("DBError when SearchUsers.Unknown order column.[109]");
              if( mode == null )
                  mode = "";
              if( !(mode.length()==0 || mode.equalsIgnoreCase("asc") || mode.equalsIgnoreCase("desc")) )
                  throw new DirectoryException("DBError when SearchUsers.Unknown order mode.[109]");

              int start = 0;
              records = 20;

              // start and pagesize default to 0 and 20. A non-numeric value makes parseInt throw
              // NumberFormatException, which the SQLException handler does not catch.
              if(req.getParameter("start") != null)
                  start = Integer.parseInt( req.getParameter("start") );
              if(req.getParameter("pagesize") != null)
                  records = Integer.parseInt( req.getParameter("pagesize") );

              // The connection is opened only after the order and mode checks, so those rejections
              // need no cleanup.
              makeConnection();

              // Each active filter appends a clause ending in "and " and adds its value to params
              // in the same order, keeping the placeholders and bound values aligned.
              if ( !(id==null || id.length()==0) ){
                sqlpart += "id like ? and ";
                params.addElement("%" + id + "%");
              }
              if ( !(mbox_host==null || mbox_host.length()==0) ){
                sqlpart += "mbox_host = ? and ";
                params.addElement(mbox_host);
              }
              // Values other than Y or N, in any case, are ignored instead of rejected, and the
              // search runs without a status filter.
              if ( !(active==null || active.length()==0) )
                if(active.equalsIgnoreCase("Y") || active.equalsIgnoreCase("N")){
                  sqlpart += "active = ? and ";
                  params.addElement(active);
                }
              if ( !(quota_size==null || quota_size.length()==0) ){
                // Only ">" and "=" select those operators; a missing or any other mode falls back
                // to "<". The same rule applies to start_mode and expire_mode.
                if( ">".equals(size_mode) )
                  sqlpart += "quota_size > ? and ";
                else if( "=".equals(size_mode) )
                  sqlpart += "quota_size = ? and ";
                else
                  sqlpart += "quota_size < ? and ";
                params.addElement(quota_size);
              }
              if ( !(start_date==null || start_date.length()==0) ){
                if( ">".equals(start_mode) )
                  sqlpart += "start_date > ? and ";
                else if( "=".equals(start_mode) )
                  sqlpart += "start_date = ? and ";
                else
                  sqlpart += "start_date < ? and ";
                params.addElement(start_date);
              }
              if ( !(expire_date==null || expire_date.length()==0) ){
                if( ">".equals(expire_mode) )
                  sqlpart += "expire_date > ? and ";
                else if( "=".equals(expire_mode) )
                  sqlpart += "expire_date = ? and ";
                else
                  sqlpart += "expire_date < ? and ";
                params.addElement(expire_date);
              }
              // Cutting the last four characters removes the trailing "and " but keeps the space
              // before it. For example, "id like ? and " becomes "where id like ? ".
              if (!(sqlpart==null || sqlpart.length()==0))
                    sqlpart = "where " +  sqlpart.substring(0, sqlpart.length()-4);

              sqlstatement = new StringBuffer("select count(*) from USERS ").append(sqlpart)
                                                                                        .toString();
              ps = con.prepareStatement(sqlstatement);
              bindStringParams(ps, params);
              rs = ps.executeQuery();
              // count(*) always returns one row, so next() is called without checking its result.
              rs.next();
              vtmp.addElement(rs.getString(1));
              rs.close();
              ps.close();

              sqlstatement = sqlpart;
              // start and records become "limit start,records". For example, start 40 and pagesize
              // 20 fetch rows 41 to 60 of the ordered result.
              sqlstatement += " order by " + order + " " + mode + " limit " + start + "," + records;
              sqlstatement = "select uid,id,mbox_host,utype,home,start_date,expire_date,active,quota_size,passwd from USERS " + sqlstatement;
              ps = con.prepareStatement(sqlstatement);
              bindStringParams(ps, params);
              rs = ps.executeQuery();
              // Every column is read with getString, so dates and numbers arrive as the driver's
              // text form.
              while (rs.next()){
                  String[] cursor = new String[10];
                  for (int i = 0; i < 10; i++)
                    cursor[i] = rs.getString(i + 1);

                  vtmp.addElement(cursor);
              }
              rs.close();
              ps.close();
              closeConnection();
          }
          catch (SQLException e){
              // The error message embeds the SQL that was being prepared, together with the [109]
              // suffix.
              closeConnection();
              throw new DirectoryException(new StringBuffer("DBError when SearchUsers.")
                                           .append(sqlstatement).append("[109]")
                                           .toString()
                                          );
          }

          return vtmp;

     }

    /**
     * The allow-list for the order column in searchUsers. It is the same ten columns the search
     * selects.
     */
    private boolean isUserColumn(String name){
        String[] columns = {"uid","id","mbox_host","utype","home","start_date","expire_date","active","quota_size","passwd"};
        for(int i=0; i<columns.length; i++){
            if(columns[i].equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * The allow-list for listBlackUsers. It is compared case-sensitively and needs an exact match,
     * so surrounding spaces are rejected.
     */
    private boolean isComparator(String name){
        String[] comparators = {"=", "<>", "!=", ">", ">=", "<", "<="};
        for(int i=0; i<comparators.length; i++){
            if(comparators[i].equals(name))
                return true;
        }
        return false;
    }

    /**
     * JDBC parameter indexes start at 1. Every element must be a String, or the cast fails.
     */
    private void bindStringParams(PreparedStatement stmt, Vector params) throws SQLException{
        for(int i=0; i<params.size(); i++)
            stmt.setString(i + 1, (String)params.elementAt(i));
    }

    /**
     * Runs the same query as listUserIdsByHostname but collects the ids into a Vector.
     */
    public Vector listUserIdsInHost(String host) throws DirectoryException{
        Vector vec = new Vector();

        sqlstatement = new StringBuffer("select id from USERS where mbox_host=?")
                                                                                                       .toString();

        Vector vtmp = queryRows(1, "searchUserFromDomain", new String[]{host});

        for(int i=0; i<vtmp.size(); i++){
           vec.addElement( getStringField(vtmp, i, 0) );
        }

        return vec;
     }

    /**
     * Stores one message per host and table: it updates the row when one already exists and
     * inserts one otherwise. Mode selects the table as in getNotifyMessage. The existence check
     * and the write run on separate connections.
     */
    public void saveNotifyMessage(String host, String fadd, String subj, String ishtml, String content, String mode) throws DirectoryException{
       String tablename ="";
       if(mode.equalsIgnoreCase("expdate"))
           tablename = "EXPDATE_MSG";
       else if(mode.equalsIgnoreCase("expsize"))
           tablename = "EXPSIZE_MSG";

       sqlstatement = new StringBuffer("select count(*) from ").append(tablename).append(" where mbox_host = ?")
                                                                                           .toString();
       // A count above 0 updates every row for the host, so if several rows exist they all receive
       // the same text.
       if( getIntField(queryRows(1, "getmsgcount", new String[]{host}), 0, 0) > 0){
         sqlstatement = new StringBuffer("update ").append(tablename).append(" set ")
                                                                      .toString();
         sqlstatement += "fromaddr = ?,";
         sqlstatement += "subject = ?,";
         sqlstatement += "ishtml = ?,";
         sqlstatement += "content = ? where mbox_host = ?";

         executeUpdate("update msg", new String[]{fadd, subj, ishtml, content, host});
       }
       else{
         sqlstatement = new StringBuffer("insert into ").append(tablename).append("(mbox_host, fromaddr, subject, ishtml, content)").toString();
         sqlstatement += " values(?," ;
         sqlstatement += "?,?,?,?)";

         executeUpdate("insert msg", new String[]{host, fadd, subj, ishtml, content});
       }

    }

    /**
     * The uid, timeout and port are ints appended as digits, and the five text values are bound in
     * the order popserver, pwd, savepath, ifdele, servername.
     */
    public void addPopServer(int uid, String host, String pwd, String path, int timeout, int port, String isdel,   String servername) throws DirectoryException{
       sqlstatement = "insert into POPSET(uid,popserver,pwd,savepath,timeout,port,ifdele,servername) values(";
       sqlstatement += String.valueOf(uid) + ",";
       sqlstatement += "?,";
       sqlstatement += "?,";
       sqlstatement += "?,";
       sqlstatement += timeout + ",";
       sqlstatement += port + ",";
       sqlstatement += "?,";
       sqlstatement += "?)";

       executeUpdate("setPop", new String[]{host, pwd, path, isdel, servername});
    }

    /**
     * The quota int is written inside quotes and left to the database to convert to the column
     * type.
     */
    public void setQuota(int uid, int quota) throws DirectoryException{
        sqlstatement = new StringBuffer("update USERS set quota_size='").append(quota)
                                                                                                     .append("' where uid=")
                                                                                                     .append(String.valueOf(uid))
                                                                                                     .toString();
        executeUpdate("setQuota");
    }

    /**
     * java.sql.Date.toString gives yyyy-mm-dd, so the time of day in the given Date is dropped.
     */
    public void setRegDate(int uid, Date date) throws DirectoryException{
        sqlstatement = new StringBuffer("update USERS set start_date='").append(new java.sql.Date(date.getTime()).toString())
                                                                                                 .append("' where uid=")
                                                                                                 .append(String.valueOf(uid))
                                                                                                 .toString();
        executeUpdate("setRegDate");
    }

    /**
     * Inserts without checking for an existing name; updateSignature changes an existing one.
     */
    public void addSignature(int uid, String signname, String sign) throws DirectoryException{
       sqlstatement = "insert into USERSIGN(uid,signname,sign) values(";
       sqlstatement += String.valueOf(uid) + ",";
       sqlstatement += "?,";
       sqlstatement += "?)";

       executeUpdate("setSignature", new String[]{signname, sign});
    }

    /**
     * login treats "N" as paused, in any case, and accepts every other value.
     */
    public void setStatus(int uid, String status) throws DirectoryException{
        sqlstatement = new StringBuffer("update USERS set active=?")
                                                                                                 .append(" where uid=")
                                                                                                 .append(String.valueOf(uid))
                                                                                                 .toString();
        executeUpdate("setStatus", new String[]{status});
    }

    /**
     * The bound values go pwd, savepath, ifdele, servername and finally host, which fills the
     * popserver test in the where clause.
     */
    public void updatePopServer(int uid, String host, String pwd, String path, int timeout, int port, String isdel,   String servername) throws DirectoryException{

       sqlstatement = new StringBuffer("update POPSET set pwd=?").append(",").toString();
       sqlstatement += "savepath=?,";
       sqlstatement += "timeout=" + timeout + ",";
       sqlstatement += "port=" + port + ",";
       sqlstatement += "ifdele=?,";
       sqlstatement += "servername=? where uid=" + String.valueOf(uid);
       sqlstatement += " and popserver=?";

       executeUpdate("updatePop", new String[]{pwd, path, isdel, servername, host});
    }

    /**
     * The new text is bound first and the signature name last, matching the order of the
     * placeholders.
     */
    public void updateSignature(int uid, String signname, String sign) throws DirectoryException{

       sqlstatement = new StringBuffer("update USERSIGN set sign=?").append(" where uid=")
                                                                                       .toString();
       sqlstatement += String.valueOf(uid);
       sqlstatement += " and signname=?";
       executeUpdate("updSignature", new String[]{sign, signname});
    }

    /**
     * The three new values are bound before the id and host that pick the row. The size string
     * goes into QUOTA_SIZE unconverted.
     */
    public void updateUser(String id, String mbox_host, String expire_date, String size, String active) throws DirectoryException{
       sqlstatement = new StringBuffer("update USERS set EXPIRE_DATE=?")
                                                                                                   .append(",QUOTA_SIZE=?")
                                                                                                   .append(",ACTIVE=?")
                                                                                                   .toString();
       sqlstatement+= " where ID=? and mbox_host=?";
       executeUpdate("updUser", new String[]{expire_date, size, active, id, mbox_host});
    }


}
