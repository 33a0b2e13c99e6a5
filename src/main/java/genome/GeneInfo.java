package genome;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/**
 * A gene's symbol, description and web links, read from a tab-separated gene info table with the
 * header id, symbol, description. Every further column is a link: its name is the link name and a
 * non-empty cell its URL.
 */
public class GeneInfo {
	public String id;
	String symbol;
	public String description;
	/** (link name, HTML anchor) */
	public Vector<Pair<String,String>> links=new Vector<>();

	public String getSymbol()
	{
		return symbol;
	}

	public static HashMap<String,GeneInfo> readGeneInfos(File f)
	{
		DataTable dt=DataTable.readFile(f, "\t");
		Vector<String> linkcols=ObjectGetter.filter(dt.header.getHeaderNames(),
			_h -> !_h.equals("id")&&!_h.equals("symbol")&&!_h.equals("description"));
		HashMap<String,GeneInfo> rv=new HashMap<>();
		for (ObjectGetter og:(Vector<ObjectGetter>)dt.data) {
			GeneInfo gi=new GeneInfo();
			gi.id=og.getString("id");
			gi.symbol=og.getString("symbol");
			gi.description=og.getString("description");
			for (String l:linkcols) {
				String url=og.getString(l);
				if (url!=null&&url.length()>0) gi.links.add(Pair.create(l, String.format("<a href='%s'>%s</a>", url, l)));
			}
			rv.put(gi.id, gi);
		}
		return rv;
	}
}
