<%@ page contentType="text/html; charset=UTF-8" import="app.folder.FolderBaseServlet,app.folder.FolderBrowser,java.util.Vector" %>
<%
    if (session.getValue("business.user") == null) {
        response.sendRedirect("index.jsp");
        return;
    }
    String fid = request.getParameter("fid");
    if (fid == null)
        fid = "root";
    FolderBaseServlet folders = new FolderBaseServlet(request);
    String folderId = folders.getFolderId(fid);
    FolderBrowser browser = new FolderBrowser();
    browser.load(request, folderId);
    Vector all = folders.getFolders(fid);
    Vector subFolders = folders.getSubFolders(fid);
%>
<html><head><title>Webmail</title></head><body>
<h1><%= folders.getFolderTitle(fid) %></h1>
<h2>Folders</h2>
<ul class="folders">
<% for (int i = 0; i < all.size(); i++) { String[] entry = (String[]) all.elementAt(i); %>
  <li><a href="main.jsp?fid=<%= entry[0] %>"><%= entry[2] %></a></li>
<% } %>
</ul>
<h2>Sub-folders</h2>
<ul class="subfolders">
<% for (int i = 0; i < subFolders.size(); i++) { String sub = (String) subFolders.elementAt(i); %>
  <li><a href="main.jsp?fid=<%= sub %>"><%= folders.getFolderTitle(sub) %></a></li>
<% } %>
</ul>
<h2>Messages</h2>
<p>Unread: <span class="unread"><%= browser.getUnreadCount() %></span></p>
<table class="messages" border="1">
<tr><th>Subject</th><th>From</th><th>Date</th><th>Attachments</th></tr>
<% for (int i = 0; i < browser.getFolderCount(); i++) { %>
<tr><td><%= browser.getEscapedValue(i, "Subject") %></td><td><%= browser.getEscapedValue(i, "From") %></td>
<td><%= browser.getEscapedValue(i, "Date") %></td><td><%= browser.getAttachCount(i) %></td></tr>
<% } %>
</table>
</body></html>
