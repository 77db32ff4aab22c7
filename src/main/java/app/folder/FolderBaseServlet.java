package app.folder;

import webmail.account.DomainException;
import webmail.account.MailUtils;
import webmail.account.UserDirectory;
import webmail.account.MailAccount;

import app.fault.DirectoryException;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FolderBaseServlet extends HttpServlet
{
    protected final String directoryFileName = "directory.cfg";
    protected MailAccount user;
    protected UserDirectory directory;
    protected boolean loaded = false;
    protected int defaultLevel = 1;

    /**
     * constructor
     */
    public  FolderBaseServlet(HttpServletRequest request)
	throws IOException, DomainException, DirectoryException {
        HttpSession session = request.getSession(true);
        // The session must already hold a MailAccount under "business.user", as stored by
        // LoginHandler.login.
        user = (MailAccount)session.getValue("business.user");
	String homeDir = user.getHomeDir();
	String dirPath =
	    MailUtils.ensureTrailingSeparator(homeDir) + directoryFileName;
	directory = new UserDirectory(dirPath);
    }

    
    /**
     * Retrieves the list of folders from the user directory.
     * folderName is not used.
     */
    public Vector getFolders(String folderName) throws Exception, FolderException {
	Vector result = new Vector();
	try {
	    result = directory.listDirectories();
	} catch (Exception e) {
	    // Any failure is rethrown with the prefix "Failed to get folders:".
	    throw new FolderException("Failed to get folders:" + e.toString());
	}
	return result;
    }

    /**
     * Fetch subfolders of folderName
     */
    public Vector getSubFolders(String folderName) throws Exception, FolderException {
	Vector result = new Vector();
	// Unlike getFolders, exceptions from the directory are not wrapped.
	result = directory.pathsByUser(folderName);
	return result;
    }

    /**
     * get folder file by folder name
     */
    public String getFolderFile(String folderName) {
	return directory.getFileName(folderName);
    }
    
    /**
     * if folder name has folder mark, get folder id instead of it.
     */
    public String getFolderId(String folderName) {
	return directory.toFolderId(folderName);
    }
    
    public String getFolderTitle(String folderName) {
	// The title is looked up by the id from toFolderId, not by the name as given.
	folderName = directory.toFolderId(folderName);
	return directory.getTitle(folderName);
    }

    /**
     * test user if access folder. Since this is base class, it alway
     * returns true;
     */
    public boolean isAllowed(String folderName) throws IOException {
	// Subclasses override this to restrict access.
	return true;
    }
}
