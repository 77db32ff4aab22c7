package webmail.account;

import pop3.Pop3Exception;
import pop3.Pop3Service;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class MailFetcher {
	MailAccount account;
	private String fileSeparator = File.separator;
	private Vector receivers = new Vector();

	/**
	 * 构造器：给定帐号
	 */
	public MailFetcher(MailAccount account) throws IOException {
		this.account = account;
	}

	private boolean isValidEmail(String email) {
		int first = email.indexOf('@');
		int last = email.lastIndexOf('@');
		// Exactly one '@' is required: "a@b" passes, while "a@@b" and "ab" fail.
		if (first == last && first != -1) {
			return true;
		} else {
			return false;
		}
	}

	private File logFileFor(String serverName) throws IOException {
		String homeDir = account.getHomeDir();
		File logFile = new File(homeDir + fileSeparator + serverName + ".log");
		// The canonical-path check keeps the log file inside the home directory, so a serverName
		// like "../x" is rejected.
		String basePath = new File(homeDir).getCanonicalPath();
		// The trailing separator stops a sibling such as "/home/ab" from passing as inside
		// "/home/a".
		if (!basePath.endsWith(fileSeparator)) {
			basePath = basePath + fileSeparator;
		}
		if (!logFile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid log file name: " + serverName);
		}
		return logFile;
	}

	public void deleteLogFile(String serverName) throws IOException {

		File logFile = logFileFor(serverName);
		logFile.delete();
	}

	public Vector readLogLines(String serverName) throws IOException {
		Vector logLines = new Vector();
		// Mode "rw" creates an empty log if none exists, so a missing log reads as no lines.
		RandomAccessFile logFile = new RandomAccessFile(logFileFor(serverName), "rw");
		logFile.seek(0);
		String info;
		while ((info = logFile.readLine()) != null) {
			logLines.add(info);
		}
		logFile.close();
		return logLines;
	}

	/**
	 * 启动多个邮件收取程序,处理邮件服务器上邮件
	 * Receivers of an earlier fetch are closed first, since each can run only once.
	 */
	public void fetchMail() throws DomainException {
		try {
			int received = 0, max = 0, del = 0, timeout = 0, port = 0;

			String popUser = "";
			String serverName = "";
			String password = "";
			String savePath = "";
			String[] mailInfo = null;

			String[] mailaddr = account.getMailAddresses();
			if (mailaddr == null) {
				throw new Pop3Exception("\u00c7\u00eb\u00cf\u00c8\u00c9\u00e8\u00d6\u00c3\u00c4\u00fa\u00b5\u00c4POP\u00d3\u00ca\u00cf\u00e4\u00a3\u00a1");
			}
			mailInfo = new String[5];
			String homeDir = account.getHomeDir();
			String tempDir = account.getWebDir();
			received = 0;
			// The quota is stored in KB; receivers get bytes, so 500 becomes 512000.
			max = account.getLimitKb() * 1024;
			del = 0;

			// A receiver's thread starts only once, so those of an earlier fetch are closed, and
			// new ones are made from the current addresses and server settings.
			if (receivers.size() > 0) {
				closeReceivers();
			}

			for (int i = 0; i < mailaddr.length; i++) {

				if (isValidEmail(mailaddr[i])) {

					popUser = mailaddr[i].substring(0, mailaddr[i].indexOf('@'));
				} else {
					throw new DomainException("Mail address is error!");
				}
				mailInfo = account.getMailInfo(mailaddr[i]);
				// getMailInfo must return at least six fields. Indexes 0 to 5 are password, save
				// folder, timeout, port, delete flag and server name.
				serverName = mailInfo[5];
				password = mailInfo[0];
				savePath = mailInfo[1];
				timeout = Integer.parseInt(mailInfo[2]);
				port = Integer.parseInt(mailInfo[3]);
				// Only the exact value "Y" enables deleting mail on the server.
				if (mailInfo[4].equals("Y")) {
					del = 1;
				} else {
					del = 0;
				}

				// The previous log for this server is removed before each new receiver starts.
				deleteLogFile(serverName);

				try {
					Pop3Service receiver = new Pop3Service(serverName, port, timeout, popUser, password,
							homeDir, savePath, tempDir, received, max, del == 1);
					receiver.start();
					// A receiver is kept only after start succeeds, so a failure on one address
					// leaves the earlier receivers registered.
					receivers.add(receiver);
				} catch (IOException ex) {
					throw new DomainException("\u00c1\u00ac\u00bd\u00d3\u00b7\u00fe\u00ce\u00f1\u00c6\u00f7" + serverName + "\u00b3\u00f6\u00b4\u00ed\u00a3\u00a1" +
							ex.toString());
				}

			}
		} catch (Pop3Exception ex) {
			throw new DomainException(ex.toString());
		} catch (IOException ex) {
			throw new DomainException(ex.toString());
		} catch (Exception e) {
			throw new DomainException(e.toString());
		}
	}

	/**
	 * Stop all mail receivers.
	 */
	public void closeReceivers() throws DomainException {
		try {
			// An empty list is an error here, and like every other exception it is rethrown as a
			// DomainException.
			if (receivers.size() == 0) {
				throw new DomainException("No ReceiveMail object!");
			}

			for (int i = 0; i < receivers.size(); i++) {
				((Pop3Service) receivers.elementAt(i)).stop();
			}
			receivers.removeAllElements();
		} catch (Exception e) {
			throw new DomainException(e.toString());
		}
	}
}
