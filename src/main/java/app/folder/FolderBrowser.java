/*
 * Loads the message headers of one mail folder for a user and gives a page counts and per-message
 * values from them, plus entries from the user's folder directory file. The two-argument
 * constructor or load must run first: both set basePath from the account's home directory and fill
 * headers from MailFolder.listEntries(). Each directory getter builds a new UserDirectory from
 * basePath plus "directory.cfg", so it reads the file again on every call.
 */
package app.folder;

import webmail.account.DomainException;
import webmail.account.MailAccount;
import webmail.account.MailFolder;
import webmail.account.UserDirectory;
import mail.store.MessageFile;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FolderBrowser extends HttpServlet {
    // message headers of the loaded folder
    private Vector headers = new Vector();
    // home directory of the user
    private String basePath;
    // file directory separator
    private char separator = java.io.File.separatorChar;

    /**
     * Constructor
     *
     */
    public FolderBrowser() {
    }

    public FolderBrowser(MailAccount user, String idFolder) throws IOException,
	FolderException, Exception {
	user.getUserName();
	basePath = user.getHomeDir(); 
	MailFolder folder = new MailFolder(user, idFolder);
	headers = folder.listEntries();
    }

    //public getters
    //get message head value from headers vector.
    public int getAttachCount(int i) {
    	// A missing AttachCount header counts as 0; any other value must parse as an int, or
    	// parseInt throws NumberFormatException.
    	String attachCount = ((MessageFile)headers.elementAt(i)).findValue("AttachCount");
    	if(attachCount == null) return 0;
    	return Integer.parseInt(attachCount);
    }
    
    
    public int getEntryCount() throws IOException,DomainException {
	//use Directory class
	UserDirectory directory = new UserDirectory(basePath +	separator + "directory.cfg");
	return directory.size();
    }

    public String getDirectoryEntry(int i) throws IOException,DomainException {
	UserDirectory directory = new UserDirectory(basePath +separator + "directory.cfg");
	return directory.getKeyAt(i);
    }
    
    public int getFolderCount() {
	if (headers == null)
	    return 0;
	return headers.size();
    }

    public String getEscapedValue(int i, String field) {
     String str = ((MessageFile)headers.elementAt(i)).findValue(field);
    // A missing field and the literal text "null" both give an empty string, so a page never shows
    // the word null.
    if(str == null || str.equals("null")) return "";
	StringBuffer sb = new StringBuffer();
	char ch;
	for (int l=0; l < str.length(); ++l) {
	    ch = str.charAt(l);
	    // Escapes for HTML one character at a time, e.g. a<b & "c" becomes a&lt;b &amp;
	    // &quot;c&quot;. Text that is already escaped is escaped again: "&lt;" becomes "&amp;lt;".
	    if (ch == '<')
		sb.append("&lt;");
	    else if (ch == '>')
		sb.append("&gt;");
	    else if (ch == '&')
		sb.append("&amp;");
	    else if (ch == '"')
		sb.append("&quot;");
	    else if (ch == '\'')
		sb.append("&#39;");
	    else
		sb.append(ch);
	}
	return new String(sb);
    }

    public int getUnreadCount() {
	if (headers == null)
	    return 0;

	int i,nn=0;
	// Only a HasRead value of exactly "N" counts as unread; a missing header or any other value is
	// not counted.
	for (i=0;i<headers.size(); ++i)
	    if ("N".equals(((MessageFile)headers.elementAt(i)).findValue("HasRead")))
	        ++nn;

	return nn;
    }
    public String getDirectoryName(int i) throws IOException,DomainException {
	UserDirectory directory = new UserDirectory(basePath+separator + "directory.cfg");
	return directory.getValueAt(i);
    }

    public void load(HttpServletRequest request, String folderName) 
	throws IOException, FolderException,Exception {
	HttpSession session = request.getSession(true);
	MailAccount user;
	// Reads the account that LoginHandler.login stores under "business.user".
	user = 	(MailAccount)session.getValue("business.user");
	user.getUserName();
	basePath = user.getHomeDir(); 
	MailFolder folder = new MailFolder(user, folderName);
	headers = folder.listEntries();
    }
}
