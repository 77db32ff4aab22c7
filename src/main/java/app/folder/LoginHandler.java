package app.folder;

import webmail.account.MailAccount;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * dealing the proccess of login
 */
public class LoginHandler {
    /**
     * account name
     */
    private String userName;

    /**
     * account's password
     */
    private String password;

    /**
     * the server host
     */
    private String host;


    /**
     * Construct a LoginHandler using specified parameters
     *
     * @param _userName name of account
     * @param _password password of account
     * @param _host the server host
     */
    public  LoginHandler(String _userName, String _password, String _host )
	throws Exception {

	this.userName = _userName;
	this.password = _password;
	this.host = _host;
    }

    /**
     * detect whether can login and then login
     *
     * @return the url which will be forwarded
     */
    public String login(HttpServletRequest req) throws Exception {
	try {
	    String url = "";
	    HttpSession session = req.getSession(true);
	    MailAccount user = new MailAccount(userName, host, password);
	    user.login();
	    // The account is stored only after login() returns without throwing, under the key that
	    // FolderBrowser and FolderBaseServlet read.
	    session.putValue("business.user", user);

	    int al = user.getAccessLevel();

	    // Levels 0 and 1 go to selection pages. Every other value, negative ones included, opens
	    // the main page at the root folder.
	    switch(al) {
	    case 0:
		url = "loginselect.jsp";
		break;
	    case 1:
		url = "loginselect2.jsp";
		break;
	    default:
		url = "main.jsp?fid=root";
		break;
	    }

	    return url;
	} catch (Exception e) {
	    // Every failure, login() included, becomes a FolderException whose message is
	    // e.toString().
	    throw new FolderException(e.toString());
	}
    }
}
