package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * A table of row objects with named columns; each column reads its value from the row at an
 * index. Written and read as tab-separated text with a header line; missing values are written as
 * "null" and read back as null.
 */
public class DataTable<A> {
	public DataHeaderInfos header = new DataHeaderInfos();
	public Vector<A> data = new Vector<A>();
	/** by DataHeader.col_index */
	Vector<IntFunction<Object>> columns = new Vector<IntFunction<Object>>();

	/** column name to the getter of its value from a row, in the order added */
	public static class HeaderGetterManager<B> {
		LinkedHashMap<String,Function<? super B,?>> getters = new LinkedHashMap<String,Function<? super B,?>>();

		public HeaderGetterManager<B> add(String name, Function<? super B,?> getter) {
			getters.put(name, getter);
			return this;
		}
	}

	void addColumn(String name, IntFunction<Object> getter) {
		header.addHeader(name);
		columns.add(getter);
	}
	public int getSize() { return data.size(); }
	public A getDataAt(int i) { return data.get(i); }

	public static <B> DataTable<B> buildTable(Vector<B> rows, HeaderGetterManager<B> hgm) {
		DataTable<B> dt = new DataTable<B>();
		dt.data.addAll(rows);
		for(Map.Entry<String,Function<? super B,?>> e : hgm.getters.entrySet()) {
			Function<? super B,?> g = e.getValue();
			dt.addColumn(e.getKey(), i -> g.apply(dt.data.get(i)));
		}
		return dt;
	}
	/**
	 * Adds the manager's columns, read from rows.get(i) for table row i; a null row gives null
	 * values.
	 */
	public <B> void extendTable(Vector<B> rows, HeaderGetterManager<B> hgm) {
		for(Map.Entry<String,Function<? super B,?>> e : hgm.getters.entrySet()) {
			Function<? super B,?> g = e.getValue();
			addColumn(e.getKey(), i -> rows.get(i) == null ? null : g.apply(rows.get(i)));
		}
	}
	/** a tab-separated file with a header line, columns typed by DataFile */
	public static DataTable<ObjectGetter> readFile(File f) {
		return readFile(f, "\t");
	}
	/** a file with a header line, columns separated by sep (a regex, or "tab") */
	public static DataTable<ObjectGetter> readFile(File f, String sep) {
		DataFile<ObjectGetter> df = new DataFile<ObjectGetter>();
		df.setSeparator(sep);
		df.setNullString("null");
		Vector<ObjectGetter<ObjectGetter>> rows = df.read(f);
		DataTable<ObjectGetter> dt = new DataTable<ObjectGetter>();
		dt.data.addAll(rows);
		for(String h : df.getHeaders()) {
			dt.addColumn(h, i -> dt.data.get(i).get(h));
		}
		return dt;
	}
	/** writes the visible columns tab-separated with a header line */
	public void writeCSV(File f) {
		Vector<DataHeader> vis = header.getVisibleHeaders();
		PrintWriter pw = FileUtils.getWriter(f);
		pw.println(StringUtils.joinObjects("\t", ObjectGetter.map(vis, DataHeader::getName)));
		for(int i = 0; i < data.size(); i++) {
			int row = i;
			pw.println(StringUtils.joinObjects("\t", ObjectGetter.map(vis, h -> columns.get(h.col_index).apply(row))));
		}
		pw.close();
	}
	public static <B> HeaderGetterManager<B> buildHeader(String name, Function<? super B,?> getter) {
		return new HeaderGetterManager<B>().add(name, getter);
	}
	/** row i as an ObjectGetter of the visible columns, by name; its getInData() is the row's object */
	public ObjectGetter<A> getRow(int i) {
		ObjectGetter.ObjectGetterHeader<A> h = new ObjectGetter.ObjectGetterHeader<A>();
		ObjectGetter<A> og = new ObjectGetter<A>(h);
		for(DataHeader d : header.getVisibleHeaders()) {
			h.addField(d.getName(), og.data.size());
			og.add(columns.get(d.col_index).apply(i));
		}
		og.inData = data.get(i);
		return og;
	}
	public static <B> DataTable<B> buildTable(Collection<B> rows, HeaderGetterManager<B> hgm) { return buildTable(new Vector<B>(rows), hgm); }
}
