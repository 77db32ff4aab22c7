<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Webmail</title></head><body>
<h1>Domain administrator</h1>
<ul>
  <li><a href="main.jsp?fid=root">Mailbox</a></li>
  <li><a href="admin.jsp">User administration</a></li>
</ul>
</body></html>
