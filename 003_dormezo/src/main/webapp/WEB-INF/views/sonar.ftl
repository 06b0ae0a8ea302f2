<html>
<head><title>Function report</title></head>
<body>
<h1>Function report</h1>
<table border="1" cellpadding="4">
  <tr><th>Function</th><th>Messages</th></tr>
<#list report.functions as f>
  <tr><td>${f.code?html}</td><td><#list f.validationResult.messages as m>${m?string?html}<br/></#list></td></tr>
</#list>
</table>
</body>
</html>
