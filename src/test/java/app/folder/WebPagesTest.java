/*
 * Starts an embedded Jetty on a free port that serves src/main/webapp with JSP support, then
 * drives the pages over HTTP the way a browser would. call() keeps one session cookie across
 * requests, records the last Location header and returns the body even for error replies, so a
 * test can check both redirects and page text. Each test works in its own domain, made before it
 * and dropped after it. The tests cover registration and login with the inbox listing, the login
 * error messages, and the administrator's search, paging and update of users.
 */
package app.folder;

import static org.junit.Assert.assertTrue;

import webmail.account.Fixtures;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages in a real Jetty: registration, login, the mailbox and the user administration page.
 */
public class WebPagesTest {
  static Server server;
  static String base;
  String domain;
  String cookie;
  String location;

  @BeforeClass
  public static void startJetty() throws Exception {
    // Port 0 lets the system pick a free port; the real one is read back from the connector once
    // the server has started.
    server = new Server(0);
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    // Registers the Jasper initializer so that the .jsp pages under src/main/webapp can be
    // compiled and served.
    context.setAttribute("org.eclipse.jetty.containerInitializers",
        java.util.Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
    context.setAttribute("org.apache.tomcat.InstanceManager", new org.apache.tomcat.SimpleInstanceManager());
    context.addBean(new org.eclipse.jetty.annotations.ServletContainerInitializersStarter(context), true);
    server.setHandler(context);
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
  }

  @AfterClass
  public static void stopJetty() throws Exception {
    server.stop();
  }

  @Before
  public void newDomain() {
    // A fresh domain for every test keeps the accounts and mailbox folders of one test out of the
    // next.
    domain = Fixtures.newDomain();
  }

  @After
  public void dropDomain() throws Exception {
    Fixtures.dropDomain(domain);
  }

  String call(String page, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + page).openConnection();
    // Redirects are not followed, so the test sees the Location and Set-Cookie of the redirecting
    // reply itself, such as the login's redirect to main.jsp.
    c.setInstanceFollowRedirects(false);
    if (cookie != null)
      c.setRequestProperty("Cookie", cookie);
    if (form != null) {
      // Turning on output makes the request a POST carrying the form text as its body.
      c.setDoOutput(true);
      OutputStream out = c.getOutputStream();
      out.write(form.getBytes("UTF-8"));
      out.close();
    }
    String setCookie = c.getHeaderField("Set-Cookie");
    if (setCookie != null)
      cookie = setCookie.substring(0, setCookie.indexOf(';'));
    // Overwritten on every call, so it is null whenever the last reply had no Location header.
    location = c.getHeaderField("Location");
    // For a status of 400 or more the body comes from the error stream, so error pages can still
    // be read and checked.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    in.transferTo(body);
    return body.toString("UTF-8");
  }

  String account(String user, String password) throws Exception {
    // Only the password is URL-encoded; the user names and domains used here need no escaping.
    return "user=" + user + "&domain=" + domain + "&password=" + URLEncoder.encode(password, "UTF-8");
  }

  @Test
  public void registerLoginAndReadTheInbox() throws Exception {
    assertTrue(call("register.jsp", account("alice", "pw1")).contains("Account created."));
    call("index.jsp", account("alice", "pw1"));
    assertTrue(location.endsWith("/main.jsp?fid=root"));

    String page = call("main.jsp?fid=root", null);
    assertTrue(page.contains("<h1>Inbox</h1>"));
    assertTrue(page.contains("main.jsp?fid=draft\">Drafts</a>"));
    assertTrue(page.contains("main.jsp?fid=garbage\">Trash</a>"));

    // The message file is written straight into alice's inbox folder, under the lower-case first
    // letter of her name, and the next page load lists it.
    FileOutputStream mail = new FileOutputStream("data/home/" + domain + "/a/alice/inbox/m1");
    mail.write(("From: Bob <bob@example.org>\nSubject: Lunch & more\n"
        + "Date: Tue, 15 Dec 2026 10:00:00 +0000\nContent-Type: text/plain\n\nSee you.\n").getBytes());
    mail.close();
    page = call("main.jsp?fid=root", null);
    // Subject and sender come out HTML-escaped, and the Date header is shown reformatted as
    // 2026-12-15 10:00:00.
    assertTrue(page.contains("<td>Lunch &amp; more</td><td>Bob &lt;bob@example.org&gt;</td>"));
    assertTrue(page.contains("2026-12-15 10:00:00"));
    assertTrue(page.contains("Unread: <span class=\"unread\">1</span>"));

    // A .hdr file with only Subject and AttachCount is written; the listing shows its subject
    // while the unread count stays at 1.
    mail = new FileOutputStream("data/home/" + domain + "/a/alice/inbox/m0.hdr");
    mail.write("Subject:Kept\r\nAttachCount:0\r\n".getBytes());
    mail.close();
    page = call("main.jsp?fid=root", null);
    assertTrue(page.contains("<td>Kept</td>") && page.contains("Unread: <span class=\"unread\">1</span>"));
  }

  @Test
  public void loginErrorsAreShown() throws Exception {
    call("register.jsp", account("alice", "pw1"));
    assertTrue(call("register.jsp", account("alice", "pw1")).contains("already exist"));
    assertTrue(call("index.jsp", account("alice", "wrong")).contains("Password error"));
    assertTrue(call("index.jsp", account("nobody", "pw1")).contains("No this user"));
    // A name that starts with a digit is refused as invalid rather than looked up.
    assertTrue(call("index.jsp", account("1alice", "pw1")).contains("Invalid named or password"));
    // Pauses every account in the test domain at once.
    Fixtures.sql("update USERS set active='N' where mbox_host=?", domain);
    assertTrue(call("index.jsp", account("alice", "pw1")).contains("This account has been paused"));
    // Dropping the cookie makes the next request anonymous: main.jsp then gives an empty body and
    // a redirect to index.jsp.
    cookie = null;
    assertTrue(call("main.jsp?fid=root", null).length() == 0);
    assertTrue(location.endsWith("/index.jsp"));
  }

  @Test
  public void administratorSearchesAndUpdatesUsers() throws Exception {
    call("register.jsp", account("alice", "pw1"));
    call("register.jsp", account("bob", "pw2"));
    call("register.jsp", account("carol", "pw3"));
    // Three registrations in one domain succeed; the fourth is not reported as created, and
    // logging in as that user finds no such user.
    assertTrue(!call("register.jsp", account("dave", "pw4")).contains("Account created."));
    assertTrue(call("index.jsp", account("dave", "pw4")).contains("No this user"));

    call("index.jsp", account("alice", "pw1"));
    assertTrue(location.endsWith("/main.jsp?fid=root"));
    // A user of the ordinary type gets an empty admin page.
    assertTrue(call("admin.jsp?order=id", null).length() == 0);
    // With utype set to 0 the same login redirects to loginselect.jsp, which offers the admin
    // page.
    Fixtures.sql("update USERS set utype=0 where id='alice' and mbox_host=?", domain);
    cookie = null;
    call("index.jsp", account("alice", "pw1"));
    assertTrue(location.endsWith("/loginselect.jsp"));
    assertTrue(call("loginselect.jsp", null).contains("admin.jsp"));

    // The other filter fields are sent empty, and mbox_host keeps the search inside the test
    // domain.
    String query = "admin.jsp?active=&quota_size=&start_date=&expire_date=&mode=asc&mbox_host=" + domain;
    // The id filter matches part of a name: "ro" matches only carol, so the total is 1.
    String page = call(query + "&order=id&id=ro", null);
    assertTrue(page.contains("class=\"total\">1<") && page.contains("class=\"id\">carol<"));
    // Ordered by id the users are alice, bob, carol; start=1 with a page size of 1 shows only bob,
    // while the total still counts all 3.
    page = call(query + "&order=id&start=1&pagesize=1", null);
    assertTrue(page.contains("class=\"total\">3<") && page.contains("class=\"id\">bob<"));
    assertTrue(!page.contains("class=\"id\">alice<") && !page.contains("class=\"id\">carol<"));
    assertTrue(call(query + "&order=nosuch", null).contains("Unknown order column"));

    // Posting the u_ fields updates bob's expiry date, quota and status, which the next search
    // shows back as form values.
    page = call("admin.jsp", "u_id=bob&u_mbox_host=" + domain + "&u_expire_date=2031-02-03&u_quota_size=555&u_active=N");
    assertTrue(page.contains("User updated."));
    page = call(query + "&order=id&id=bob", null);
    assertTrue(page.contains("value=\"2031-02-03\"") && page.contains("value=\"555\"") && page.contains("value=\"N\""));
  }
}
