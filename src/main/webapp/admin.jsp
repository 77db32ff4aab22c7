<%@ page contentType="text/html; charset=UTF-8" import="webmail.account.MailAccount,webmail.account.UserManager,java.util.Vector" %>
<%!
    String esc(String s) {
        return s == null ? "" : s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
    }
%>
<%
    MailAccount user = (MailAccount) session.getValue("business.user");
    if (user == null || user.getAccessLevel() > 1) {
        response.sendRedirect("index.jsp");
        return;
    }
    String message = "";
    Vector rows = null;
    try {
        UserManager manager = new UserManager();
        if (request.getParameter("u_id") != null) {
            manager.updateUser(request);
            message = "User updated.";
        } else if (request.getParameter("order") != null) {
            rows = manager.searchUsers(request);
        }
    } catch (Exception e) {
        message = e.getMessage();
    }
%>
<html><head><title>User administration</title></head><body>
<h1>User administration</h1>
<p class="message"><%= esc(message) %></p>
<form method="get" action="admin.jsp">
  Name <input name="id" value="<%= esc(request.getParameter("id")) %>">
  Domain <input name="mbox_host" value="<%= esc(request.getParameter("mbox_host")) %>">
  Active <select name="active"><option value="">any</option><option>Y</option><option>N</option></select><br>
  Quota <select name="size_mode"><option>&lt;</option><option>=</option><option>&gt;</option></select>
  <input name="quota_size">
  Start <select name="start_mode"><option>&lt;</option><option>=</option><option>&gt;</option></select>
  <input name="start_date">
  Expire <select name="expire_mode"><option>&lt;</option><option>=</option><option>&gt;</option></select>
  <input name="expire_date"><br>
  Order <input name="order" value="id"> <select name="mode"><option>asc</option><option>desc</option></select>
  Start <input name="start" value="0"> Page size <input name="pagesize" value="20">
  <input type="submit" value="Search">
</form>
<% if (rows != null) { %>
<p>Found: <span class="total"><%= rows.elementAt(0) %></span></p>
<table class="users" border="1">
<tr><th>uid</th><th>id</th><th>domain</th><th>type</th><th>start</th><th>expire</th><th>active</th><th>quota</th><th></th></tr>
<% for (int i = 1; i < rows.size(); i++) { String[] row = (String[]) rows.elementAt(i); %>
<tr><form method="post" action="admin.jsp">
  <td><%= esc(row[0]) %></td><td class="id"><%= esc(row[1]) %></td><td><%= esc(row[2]) %></td><td><%= esc(row[3]) %></td>
  <td><%= esc(row[5]) %></td>
  <td><input name="u_expire_date" value="<%= esc(row[6]) %>"></td>
  <td><input name="u_active" value="<%= esc(row[7]) %>"></td>
  <td><input name="u_quota_size" value="<%= esc(row[8]) %>"></td>
  <td><input type="hidden" name="u_id" value="<%= esc(row[1]) %>">
      <input type="hidden" name="u_mbox_host" value="<%= esc(row[2]) %>">
      <input type="submit" value="Update"></td>
</form></tr>
<% } %>
</table>
<% } %>
</body></html>
