<%@ page contentType="text/html; charset=UTF-8" import="app.folder.LoginHandler" %>
<%
    String message = "";
    if ("POST".equals(request.getMethod())) {
        try {
            String url = new LoginHandler(request.getParameter("user"), request.getParameter("password"),
                    request.getParameter("domain")).login(request);
            response.sendRedirect(url);
            return;
        } catch (Exception e) {
            message = e.getMessage();
        }
    }
%>
<html><head><title>Webmail login</title></head><body>
<h1>Login</h1>
<p class="message"><%= message.replaceAll("&", "&amp;").replaceAll("<", "&lt;") %></p>
<form method="post" action="index.jsp">
  User <input name="user"> @ <input name="domain"><br>
  Password <input type="password" name="password"><br>
  <input type="submit" value="Login">
</form>
<a href="register.jsp">Register a new account</a>
</body></html>
