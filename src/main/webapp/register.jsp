<%@ page contentType="text/html; charset=UTF-8" import="webmail.account.MailAccount" %>
<%
    String message = "";
    if ("POST".equals(request.getMethod())) {
        try {
            MailAccount account = new MailAccount(request.getParameter("user"), request.getParameter("domain"),
                    request.getParameter("password"));
            account.checkAvailable();
            account.createAccount();
            message = "Account created.";
        } catch (Exception e) {
            message = e.getMessage();
        }
    }
%>
<html><head><title>Webmail registration</title></head><body>
<h1>Register</h1>
<p class="message"><%= message.replaceAll("&", "&amp;").replaceAll("<", "&lt;") %></p>
<form method="post" action="register.jsp">
  User <input name="user"> @ <input name="domain"><br>
  Password <input type="password" name="password"><br>
  <input type="submit" value="Register">
</form>
<a href="index.jsp">Login</a>
</body></html>
