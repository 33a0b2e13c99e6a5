/*
 * Writes an HTML index of the pairs that pass sig, most significant native FDR first, each row
 * linking to four PNGs per gene under ../EXAMPLES/<condpair>/. Every text cell goes through esc,
 * and the IDsplice column is true only when sips lists the gene for that pair's condpair.
 */
package ms.MS_EmpiReS1_0;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;

/**
 * An HTML page of the significant pairs, linked to the example plots that VisualizeDiffsplic
 * writes to EXAMPLES/<condpair>/ beside the page's folder.
 */
public class HTMLSummary {
	/** writes outdir/index.html: one row per pair that passes sig, by native FDR */
	static void write_html_table(Vector<TPairSubsetInfo> tpivec, HashMap<String,String> gene2name, SearchIDsplicePeps sips, File outdir,
			ObjectGetter.Filterer<TPairSubsetInfo> sig){
		// Creates the folder so index.html can be opened inside it.
		outdir.mkdirs();
		Vector<TPairSubsetInfo> hits=ObjectGetter.filter(tpivec, sig);
		// Unboxing means every hit must carry a native FDR.
		hits.sort((a,b)->Double.compare(a.method2FDR.get("native"), b.method2FDR.get("native")));
		PrintWriter pw=FileUtils.getWriter(new File(outdir, "index.html"));
		pw.printf("<html><head><meta charset=\"utf-8\"><title>%s</title></head><body>\n<h1>%s: %d of %d pairs significant</h1>\n<table border=\"1\">\n",
				esc(outdir.getName()), esc(outdir.getName()), hits.size(), tpivec.size());
		pw.println("<tr><th>gene</th><th>symbol</th><th>condpair</th><th>FDR</th><th>p-value</th><th>mean_fcfc</th><th>set1</th><th>t1</th><th>set2</th><th>t2</th><th>IDsplice</th><th>plots</th></tr>");
		for(TPairSubsetInfo tpi:hits){
			// For condpair c and gene g this gives ../EXAMPLES/c/g, to which each link adds a
			// suffix such as _strip_plot.png.
			String ex=String.format("../EXAMPLES/%s/%s", tpi.condpair, tpi.gene);
			boolean idsplice=sips!=null && sips.condpair2splicegenes.containsKey(tpi.condpair) && sips.condpair2splicegenes.get(tpi.condpair).contains(tpi.gene);
			pw.printf("<tr><td>%s</td><td>%s</td><td>%s</td><td>%.3g</td><td>%.3g</td><td>%.3f</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>"
					+"<td><a href=\"%s_strip_plot.png\">strip</a> <a href=\"%s_isoboxes.png\">boxes</a> <a href=\"%s_allpeps.png\">peptides</a> <a href=\"%s_isoforms.png\">isoforms</a></td></tr>\n",
					esc(tpi.gene), esc(gene2name.get(tpi.gene)), esc(tpi.condpair), tpi.method2FDR.get("native"), tpi.method2pval.get("native"), tpi.mean_fcfc,
					esc(tpi.sub1), esc(tpi.t1), esc(tpi.sub2), esc(tpi.t2), idsplice, ex, ex, ex, ex);
		}
		pw.println("</table></body></html>");
		// Closing flushes the page to the file.
		pw.close();
	}

	static String esc(String s){
		// & is replaced first so the entities added after it are not escaped twice; null, e.g. a
		// gene without a symbol, gives an empty cell.
		return s==null?"":s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
