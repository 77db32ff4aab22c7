package webmail.account;

import mail.store.KeyValueFile;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Index 0 holds the entry count, so the entry loops below start at index 1.
 */
public class UserDirectory extends KeyValueFile {
	protected String directoryPath;
	protected final String fileSeparator = File.separator;
	protected boolean opened = false;
	protected int position = 0;
	protected int count = 0;

	/**
	 * 预定义目录信息
	 */
	public UserDirectory(MailAccount account) throws IOException, DomainException {
		this(new StringBuffer(String.valueOf(account.getHomeDir())).append(File.separator).append(
				"directory.cfg").toString());
	}

	public UserDirectory(String path) throws IOException, DomainException {
		super(path);
		// The first value must parse as an integer; otherwise NumberFormatException is thrown from
		// the constructor.
		count = Integer.parseInt(getValueAt(0));
	}

	/**
	 * Return name of file by folder's name.
	 */
	public String getUserDirectory(String folder) {
		return getFileName(folder);
	}

	/**
	 * Return the key of the entry whose path ends with the given name.
	 */
	public String getUserDirectoryName(String path) {
		return getTitle(path);
	}

	/**
	 * The id of a folder: the inbox level is called "root", and a path gives its last segment.
	 */
	public String toFolderId(String folderName) {
		if (folderName.equals("root")) {
			return "inbox";
		}
		return lastSegment(folderName);
	}

	/**
	 * Get the count of the next entry.
	 */
	public String nextCount() {
		// Returns count + 1 without changing count, so repeated calls give the same value.
		return new Integer(count + 1).toString();
	}

	public Vector pathsByUser(String userName) throws Exception, DomainException {
		Vector paths = new Vector();
		int count = this.size();
		for (int i = 1; i < count; i++) {
			if (userName.equalsIgnoreCase(this.getUserName(i))) {
				paths.add(this.getEntryName(i));
			}
		}
		return paths;
	}

	public Vector listDirectories() throws Exception, DomainException {
		Vector allEntries = new Vector();
		int count = this.size();
		for (int i = 1; i < count; i++) {
			String[] entry = {
					this.getEntryName(i),
					this.getUserName(i),
					this.getKeyAt(i),
					this.getEntryKey(i)
			};
			allEntries.add(entry);
		}
		return allEntries;
	}

	/**
	 * Extract userName from a entry's full path
	 */
	public String getUserName(int index) {
		return this.userNameFromPath((String) values.get(index));
	}

	// The parent folder's name; "inbox" and the top level both count as "root".
	public String userNameFromPath(String path) {
		if (path != null) {
			path = path.substring(0, path.lastIndexOf(fileSeparator));
		}
		if (path.length() != 0) {
			String folder = path.substring(path.lastIndexOf(fileSeparator) + 1);
			if (folder.equals("inbox")) {
				folder = "root";
			}
			return folder;
		} else {
			return "root";
		}
	}

	/**
	 * Test whether a entry is unique in the directory
	 * Returns true if it is unique.
	 */
	public boolean isUnique(String userName, String entryName) {
		// Unlike the entry loops, this scan starts at index 0.
		for (int i = 0; i < keys.size(); i++) {
			if (  ( (String) keys.get(i)).equals(entryName)
					&&    userNameFromPath( (String) values.get(i)).equals(userName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Extract entry's name from its path.
	 */
	public String getEntryName(int index) {
		return lastSegment( (String) values.get(index));
	}

	/**
	 * Get path of a entry in user directory by name
	 */
	public String getFileName(String name) {
		// The leading separator keeps a name from matching the tail of a longer segment: "box"
		// does not match ".../inbox". The first match wins.
		String target = new StringBuffer(fileSeparator).append(name).toString();
		for (int i = 0; i < keys.size(); i++) {
			if ( ( (String) values.get(i)).endsWith(target)) {
				return (String) values.get(i);
			}
		}
		return null;
	}

	/**
	 * Get the key of the given index entry.
	 */
	public String getEntryKey(int index) {
		// The lookup uses the parent folder name of the entry at this index, not the entry's own
		// name.
		return getTitle(this.getUserName(index));
	}

	/**
	 * Extract the last segment of a full path.
	 */
	public String lastSegment(String path) {
		return path.substring(path.lastIndexOf(fileSeparator) + 1);
	}

	/**
	 * Get the key at the given index.
	 */
	public String getEntryInfo(int entryIndex) {
		return this.getKeyAt(entryIndex);
	}

	/**
	 * Get the key of the entry whose path ends with the given name,
	 * or `null' if there is none.
	 */
	public String getTitle(String name) {
		System.out.println("in void131");
		String target = new StringBuffer(fileSeparator).append(name).toString();
		// Same suffix rule as getFileName, but this returns the key.
		for (int i = 0; i < keys.size(); i++) {
			if ( ( (String) values.get(i)).endsWith(target)) {
				return (String) keys.get(i);
			}
		}
		System.out.println("131");
		return null;
	}
}
