<%@ page contentType="text/html; charset=UTF-8" %><%!
String escape(Object value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
}
%><html>
<body>
<p>id: <%= escape(session.getAttribute("id")) %></p>
<p>flash: <%= escape(session.getAttribute("flash")) %></p>
</body>
</html>
