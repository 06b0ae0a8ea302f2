<html>
<head><title>Profiler</title></head>
<body>
<h1>Profiler</h1>
<ul>
  <li><a href="${rc.contextPath}/profiler/usage/jdbc">JDBC</a> (<a href="${rc.contextPath}/profiler/usage/jdbc/clear">clear</a>)</li>
  <li><a href="${rc.contextPath}/profiler/usage/engine/param">Engine: parameters</a> (<a href="${rc.contextPath}/profiler/usage/engine/param/clear">clear</a>)</li>
  <li><a href="${rc.contextPath}/profiler/usage/engine/function">Engine: functions</a> (<a href="${rc.contextPath}/profiler/usage/engine/function/clear">clear</a>)</li>
  <li><a href="${rc.contextPath}/profiler/usage/http">HTTP requests</a></li>
  <li><a href="${rc.contextPath}/profiler/usage/domain">Domain cache</a> (<a href="${rc.contextPath}/profiler/usage/domain/clear">clear</a>)</li>
  <li><a href="${rc.contextPath}/profiler/core/pcm">Parameter cache</a></li>
  <li><a href="${rc.contextPath}/profiler/core/fcm">Function cache</a></li>
  <li><a href="${rc.contextPath}/profiler/core/vcm">Version cache</a></li>
  <li><a href="${rc.contextPath}/profiler/core/ppcache">Prepared-parameter cache</a></li>
  <li><a href="${rc.contextPath}/profiler/core/cfcache">Compiled-function cache</a></li>
  <li><a href="${rc.contextPath}/profiler/core/sha1check">Parameter digest check</a></li>
  <li><a href="${rc.contextPath}/sonar/report">Function report</a> (<a href="${rc.contextPath}/sonar/text">as text</a>)</li>
</ul>
</body>
</html>
