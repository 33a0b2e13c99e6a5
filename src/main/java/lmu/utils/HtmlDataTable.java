package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * A DataTable as an HTML page with one row per table row. With tsv, the table is also written
 * beside the page as NAME.tsv (NAME without .html) and linked from it; base is the link's folder
 * as seen from the page.
 */
public class HtmlDataTable {
	DataTable<?> dt;
	String base;
	boolean tsv;

	public static HtmlDataTable create(DataTable<?> dt, String base, boolean tsv) {
		HtmlDataTable h = new HtmlDataTable();
		h.dt = dt;
		h.base = base;
		h.tsv = tsv;
		return h;
	}

	public void write(File dir, String name) {
		PrintWriter pw = FileUtils.getWriter(dir, name);
		if(tsv) {
			File t = new File(dir, name.replaceFirst("\\.html?$", "") + ".tsv");
			dt.writeCSV(t);
			pw.printf("<a href='%s/%s'>tsv</a><br>\n", base, t.getName());
		}
		Vector<DataHeader> vis = dt.header.getVisibleHeaders();
		pw.printf("<table border=1>\n<tr>%s</tr>\n", StringUtils.joinObjects("", vis, h -> "<th>" + h.getName() + "</th>"));
		for(int i = 0; i < dt.getSize(); i++) {
			int row = i;
			pw.printf("<tr>%s</tr>\n", StringUtils.joinObjects("", vis, h -> "<td>" + dt.columns.get(h.col_index).apply(row) + "</td>"));
		}
		pw.println("</table>");
		pw.close();
	}
}
