<%@ page import="java.util.Vector,java.util.zip.GZIPOutputStream,wise.server.DiscIndex,wise.server.URLObject" trimDirectiveWhitespaces="true" %><%!
// the next record to hand out; record 0 holds no url, ids start at 1
int next_record = 1;
%><%
int num = Integer.parseInt(request.getParameter("num"));
DiscIndex disc_index = DiscIndex.getDiscIndex();
Vector records;
synchronized (this) {
    int size = disc_index.size();
    if (next_record >= size) next_record = 1;
    int count = Math.max(0, Math.min(num, size - next_record));
    records = (count > 0) ? disc_index.getRecords(next_record, count) : new Vector();
    next_record += count;
}
response.setContentType("application/x-gzip");
GZIPOutputStream zip = new GZIPOutputStream(response.getOutputStream());
for (int i = 0; i < records.size(); i++) {
    zip.write((((URLObject) records.elementAt(i)).output() + "\n").getBytes("UTF-8"));
}
zip.finish();
zip.flush();
%>