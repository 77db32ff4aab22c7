/*
 * Represents one mail user: it loads identity fields from a UserDatabase backend and creates or
 * deletes the user's folders on disk. Login checks name and password locally, calls backend.login,
 * reloads id, directory, access level and popFirst by name and domain, then builds the web folder
 * with download and upload subfolders. createAccount adds the user, looks up its id and directory,
 * then creates the maildir folders and copies the directory.cfg and .qmail templates into them.
 * Most other methods forward to the backend keyed by userId, so the two-argument constructor,
 * login or createAccount must run first to set it. Web paths come from the "webpath" key in
 * webmail.ini.
 */
package webmail.account;

import mail.store.KeyValueFile;

import app.fault.UserDatabase;
import app.fault.DirectoryException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

public class MailAccount {
	private int userId;		//用户ID
	private String userName;
	private String domain;

	private String password;

	private String userDir;		//用户保存文件的目录
	/**
	 * Reset to 2 by clearState and replaced by getUserType when the two-argument constructor or
	 * login runs.
	 */
	private int accessLevel;
	/**
	 * Set only by login; clearState does not reset it.
	 */
	private int popFirst;

	/**
	 * Made by the two- and three-argument constructors and by deleteUser, so it is still null
	 * after the no-arg constructor.
	 */
	private UserDatabase backend;
	/**
	 * Null after clearState and "" after the two-argument constructor; createUserDirs and
	 * deleteWebDir set it to getAbDir().
	 */
	private String webDir;
	/**
	 * Relative names: initMailboxes reads these templates from the working directory and writes
	 * copies under userDir.
	 */
	final String directoryFileName = "directory.cfg";
	final String qmailFileName = ".qmail";
	final String fileSeparator = File.separator;
	/**
	 * 最简单的构造方法,其它方法操作该账号
	 */
	public MailAccount() {
		this.clearState();
	}

	/**
	 * 构造方法,其它方法操作该账号,如删除
	 */
	public MailAccount(String userName, String domain) throws DirectoryException, IOException, Exception {

		this.clearState();
		backend = new UserDatabase();

		this.userName = userName;
		this.domain = domain;
		// The id is looked up first because the directory and user type are fetched by id.
		this.userId = backend.getUserId(this.userName, this.domain);
		this.userDir = backend.getUserDir(this.userId);
		this.accessLevel = backend.getUserType(this.userId);
		// Empty rather than null, so getWebDir returns "" here instead of throwing.
		this.webDir = "";
	}

	/**
	 * Creates an account with the given password, for login or creation.
	 */
	public MailAccount(String userName, String domain, String password) throws DirectoryException, IOException {
		// No lookup happens here; userId stays 0 until login or createAccount sets it.
		this.clearState();
		backend = new UserDatabase();
		this.userName = userName;
		this.domain = domain;
		this.password = password;
	}

	/**
	 * Login the specified mail account and get parameters
	 */
	public void login() throws Exception {
		// Names and passwords that fail the local check never reach backend.login.
		if (this.isValidUser()) {
			backend.login(userName, domain, password);

			this.userId = backend.getUserId(userName, domain);
			this.userDir = backend.getUserDir(this.userId);
			this.accessLevel = backend.getUserType(this.userId);
			this.popFirst = backend.getPopFirst(this.userId);

			// Runs on every successful login; folders that already exist are kept.
			this.createUserDirs();

		} else {
			throw new DomainException("Invalid named or password.");
		}
	}

	/**
	 * clean the state and reset the account fields
	 */
	public void clearState() {
		userId = 0;
		userName = null;
		domain = null;
		password = null;

		userDir = null;
		webDir = null;
		// popFirst and backend are left as they are.
		accessLevel = 2;
	}

	/**
	 * Clean the webDir files of the specified mail account
	 */
	public void removeUserData() throws Exception {

		deleteWebDir();
	}

	/**
	 * internal method, check if a account valid
	 */
	protected boolean isValidUser() throws Exception {
		try {
			// Both lengths must be 1 to 9. A null name or password throws here, and the catch
			// below turns that into a DomainException. Example: "bob.smith" (9 chars) passes,
			// "robertsmith" (11) fails.
			if (userName.length() > 0 && userName.length() < 10 &&
					password.length() > 0 && password.length() < 10) {
				for (int i = 0; i < userName.length(); i++) {
					char ch = userName.charAt(i);
					if ( (ch >= '0' && ch <= '9') ||
							(ch >= 'A' && ch <= 'Z') ||
							(ch >= 'a' && ch <= 'z') ||
							(ch == '-') || (ch == '.') || (ch == '_')) {
						continue;
					} else {
						return false;
					}
				}
				// After every character is allowed, the first must also be a letter, so "9lives"
				// and "_admin" are rejected.
				char ch = userName.charAt(0);
				if ( (ch >= '0' && ch <= '9') || (ch == '-') || (ch == '.') || (ch == '_')) {
					return false;
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			throw new DomainException("Failed in VerifyUser!" + userName);
		}
	}

	/**
	 * 创建一个新的帐号
	 */
	public void createAccount() throws Exception {
		if (this.isValidUser()) {

			// The user is added before getUserId, which finds the new row by name and domain.
			backend.addUser(userName, domain, password);
			userId = backend.getUserId(userName, domain);
			userDir = backend.getUserDir(userId);
			initMailboxes();
		} else {
			throw new DomainException("Invalid name or password.");
		}
	}

	/**
	 * 设置邮箱密码
	 */
	public void setPassword(String pwd) throws Exception {
		// The backend changes first; if changePassword throws, the field keeps the old password.
		backend.changePassword(userId, pwd);
		password = pwd;
	}

	/**
	 * 检查邮箱账号是否可用
	 */
	public void checkAvailable() throws Exception {
		backend.checkUserAvailable(userName, domain);
	}

	// Creates the mailbox folders and copies the template config files into the user directory.
	private void initMailboxes() throws IOException, DomainException {
		// Paths relative to userDir; mkdirs creates parents, so "Maildir/new" also creates
		// Maildir.
		String[] dirs = {"inbox", "inbox/new", "inbox/tmp",
				"inbox/cur", "draft", "outbox", "garbage",
				"Maildir/new",
				"Maildir/tmp",
				"Maildir/cur"
		};
		RandomAccessFile srcDirFile = null;
		// Both templates are opened before any folder is made, so a missing template throws before
		// the disk changes.
		srcDirFile = new RandomAccessFile(this.directoryFileName, "r");
		RandomAccessFile srcQmailFile = null;
		srcQmailFile = new RandomAccessFile(this.qmailFileName, "r");

		for (int i = 0; i < dirs.length; i++) {
			File newDir = new File(MailUtils.ensureTrailingSeparator(this.userDir) +
					dirs[i] +
					"/");
			// Any folder that already exists stops the loop with a DomainException; folders made
			// in earlier iterations stay.
			if (newDir.exists()) {
				srcDirFile.close();
				srcQmailFile.close();
				throw new DomainException("The directory is already exists:" +
						newDir.toString());
			}

			if (!newDir.mkdirs()) {
				srcDirFile.close();
				srcQmailFile.close();
				throw new IOException("Cann't create dir:" + newDir.toString());
			}
		}

		// Mode "rw" creates the target file when it does not exist.
		RandomAccessFile descDirFile = new RandomAccessFile(userDir + "/" + directoryFileName, "rw");
		RandomAccessFile descQmailFile = new RandomAccessFile(userDir + "/" + qmailFileName, "rw");

		MailUtils.copyFileContents(srcDirFile, descDirFile);
		MailUtils.copyFileContents(srcQmailFile, descQmailFile);

		srcDirFile.close();
		descDirFile.close();
		srcQmailFile.close();
		descQmailFile.close();

	}

	/**
	 * Builds the web folder and its download and upload subfolders, creating parents as needed and
	 * leaving existing ones, so repeated logins do not fail.
	 */
	public void createUserDirs() throws IOException, DomainException {

		// Shape is <webpath>/<domain>/<userName>, as getAbDir builds it.
		this.webDir = getAbDir();

		File newDir = new File(this.webDir);
		if (newDir.exists()) {
		} else {
			if (!newDir.mkdirs()) {
				throw new IOException("Cann't create dir:" + newDir.toString());
			}
		}

		String finalName = MailUtils.ensureTrailingSeparator(this.webDir) + "download";
		File finalHomeDir = new File(finalName);
		if (finalHomeDir.exists()) {
		} else {
			if (!finalHomeDir.mkdirs()) {
				throw new IOException("Cann't create dir:" + finalHomeDir.toString());
			}
		}

		finalName = MailUtils.ensureTrailingSeparator(this.webDir) + "upload";
		finalHomeDir = new File(finalName);
		if (finalHomeDir.exists()) {
		} else {
			if (!finalHomeDir.mkdirs()) {
				throw new IOException("Cann't create dir:" + finalHomeDir.toString());
			}
		}
	}

	/**
	 * Removes the backend's pop server entry named popServer for this userId.
	 */
	public void setDisplayName(String popServer) throws Exception {
		backend.deletePopServer(userId, popServer);
	}

	/**
	 * Removes the backend's signature named signname for this userId.
	 */
	public void setPreference(String signname) throws Exception {
		backend.deleteSignature(userId, signname);
	}

	/**
	 * Recomputes the web folder from webmail.ini and deletes it with its contents; nothing happens
	 * if it is missing.
	 */
	public void deleteWebDir() throws IOException {
		this.webDir = getAbDir();

		File webdirFile = new File(this.webDir);
		if (webdirFile.exists()) {
			MailUtils.deleteRecursive(webdirFile);
		}
	}

	public void deleteUser() throws Exception {
		KeyValueFile iniFile = new KeyValueFile("webmail.ini");
		String[] finalDir = { "home", "webpath"};

		// A new UserDatabase is made here, so this does not depend on which constructor ran.
		backend = new UserDatabase();
		// The backend row goes first; if it throws, no folders are touched. Folder errors
		// afterwards become a DomainException.
		backend.deleteUser(userName, domain);
		try {
			String userDir;

			int i = 0;
			// Pass 0 uses the "home" key, pass 1 the "webpath" key.
			while (i < finalDir.length) {
				String finalName = MailUtils.ensureTrailingSeparator(iniFile.findValue(finalDir[i].toString()));

				// The home tree includes the lower-cased first letter of the name, the web tree
				// none: with home "/h/", webpath "/w/", domain "d" and user "John", these are
				// "/h/d/j/John" and "/w/d/John".
				userDir = finalName.toString() + domain + "/" + (i == 0 ? Character.toLowerCase(userName.charAt(0)) + "/" : "") + userName.toString();
				File userdirFile = new File(userDir);
				if (userdirFile.exists()) {
					MailUtils.deleteRecursive(userdirFile);
				}
				i++;
			}
		} catch (Exception ex) {
			throw new DomainException("Error when delete user:" + userName);
		}
	}

	public String getDomain() {
		return (this.domain);
	}

	public int getUserId() {
		return (this.userId);
	}

	public String getPassword() {
		return (this.password);
	}

	public int getLimitKb() throws Exception {
		// Quota for this userId, in kilobytes.
		return this.backend.getQuota(this.userId);
	}

	public Date getCreatedDate() throws Exception {
		return this.backend.getRegDate(this.userId);
	}

	public String getStatus() throws Exception {
		return this.backend.getStatus(this.userId);
	}

	public String[] getSubAccounts() throws Exception {
		return this.backend.getUserInfo(this.userId);
	}

	/**
	 * The user directory without a trailing separator.
	 */
	public String getHomeDir() {
		// Strips one trailing separator: "/h/d/j/John/" gives "/h/d/j/John". Throws if userDir is
		// still null.
		if (this.userDir.endsWith(this.fileSeparator)) {
			return new String(this.userDir.substring(0, this.userDir.length()-1));
		} else {
			return this.userDir;
		}
	}

	public String[] getMailInfo(String address) throws Exception {
		return this.backend.getPopInfo(this.userId, address);
	}

	public String[] getMailAddresses() throws Exception {
		return this.backend.getPopServers(this.userId);
	}

	public String getSetting(String signname) throws Exception {
		return this.backend.getSignature(this.userId, signname);
	}

	public String[] getFolderNames() throws Exception {
		Vector vKeys = new Vector();
		vKeys = this.backend.getSignnames(this.userId);

		// Each name returned by getSignnames is cast to String and copied in order.
		String[] f = new String[vKeys.size()];
		for (int i = 0; i < vKeys.size(); i++) {
			f[i] = (String) vKeys.elementAt(i);
		}
		return f;
	}

	public int getAccessLevel() throws DirectoryException {
		return accessLevel;
	}

	public String getUserName() {
		return (this.userName);
	}



	/**
	 * The user's web folder, <webpath>/<domain>/<userName>. ensureTrailingSeparator is applied so
	 * the domain is not glued to webpath.
	 */
	public String getAbDir() {
		KeyValueFile iniFile = new KeyValueFile("webmail.ini");
		// webmail.ini is read again on every call.
		return MailUtils.ensureTrailingSeparator(iniFile.findValue("webpath")) + domain + "/" + this.userName;
	}

	public String getWebDir() throws IOException, DomainException {
		// Same trimming as getHomeDir; throws if webDir is still null, as after the no-arg
		// constructor.
		if (this.webDir.endsWith(this.fileSeparator)) {
			return new String(this.webDir.substring(0,this.webDir.length()-1));
		} else {
			return this.webDir;
		}
	}

	public void setLimitKb(int QuotaLimitKb) throws Exception {
		this.backend.setQuota(this.userId, QuotaLimitKb);
	}

	public void setCreatedDate(Date createTime) throws Exception {
		this.backend.setRegDate(this.userId, createTime);
	}

	public void setStatus(String status) throws Exception {
		this.backend.setStatus(this.userId, status);
	}

	public void setProfile(String question,
			String answer,
			String realName,
			String email,
			String sex,
			String birthday,
			String education,
			String marriage,
			String profession,
			String job,
			String income,
			String company,
			String companySize,
			String address,
			String city) throws Exception {
		// All profile fields are passed in the same order, keyed by userId.
		this.backend.updateUserInfo(this.userId,
				question,
				answer,
				realName,
				email,
				sex,
				birthday,
				education,
				marriage,
				profession,
				job,
				income,
				company,
				companySize,
				address,
				city);
	}

	public void addMailAccount(String popServer, String popPassword, String savePath,
							int timeout, int port, String deleteOnServer, String serverName) throws Exception {
		this.backend.addPopServer(this.userId, popServer, popPassword, savePath,
				timeout, port, deleteOnServer, serverName);
	}

	/**
	 * Returns false without writing when a name from getFolderNames matches signname exactly
	 * (case-sensitive); otherwise adds the signature and returns true.
	 */
	public boolean addAlias(String signname, String signature) throws Exception {
		String[] signNames = this.getFolderNames();
		for (int i = 0; i < signNames.length; i++) {
			if (signNames[i].equals(signname)) {
				return false;
			}
		}
		this.backend.addSignature(this.userId, signname, signature);
		return true;
	}

	/**
	 * No check that signname exists; the backend receives the update as is.
	 */
	public void updateAlias(String signname, String signature) throws Exception {
		this.backend.updateSignature(this.userId, signname, signature);
	}

	public void updateMailAccount(String popServer, String popPassword, String savePath,
							int timeout, int port, String deleteOnServer, String serverName) throws Exception {
		// Same argument order as addMailAccount, keyed by userId.
		this.backend.updatePopServer(this.userId, popServer, popPassword, savePath,
				timeout, port, deleteOnServer, serverName);
	}


}
