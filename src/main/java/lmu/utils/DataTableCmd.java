/*
 * Combines two tables read by DataTable.readFile and writes the result as CSV to -o. With
 * -addfields, it joins on -idfield: the listed columns of table 2 are looked up by each table 1
 * row's id and appended to table 1. Otherwise it stacks the rows of table 1 and then table 2 into
 * one table, which requires both tables to have the same set of column names.
 */
package lmu.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class DataTableCmd {

	public static void main(String[] args) {
		SimpleOptionParser sop = new SimpleOptionParser("t","t2", "concat", "o", "addfields","idfield");
		sop.setFile("t","t2","addfields");
		sop.setOptional("addfields","idfield");
		sop.setSwitches("concat");
		if(!OptionParser.parseParams(args, true, false, true, true,sop)) return;
		
		DataTable<ObjectGetter> dt1 = DataTable.readFile(sop.getFile("t"));
		DataTable<ObjectGetter> dt2 = DataTable.readFile(sop.getFile("t2"));
		HashSet<String> header1 = ObjectGetter.toSet(dt1.header.getHeaderNames()); 
		HashSet<String> header2 = ObjectGetter.toSet(dt2.header.getHeaderNames());
		
		String idfield = sop.getOptionalValue("idfield", null);
		if(sop.isOptionSet("addfields")){
			if(idfield == null){
				System.err.printf("for add fields -idfield has to be specified!");
				return;
			}
			// One field name per line of the file, and every one must be a column of table 2.
			Vector<String> fields_to_add = FileUtils.getLines(sop.getFile("addfields"));
			Vector<String> missing_fields = ObjectGetter.filter(fields_to_add, ff -> !header2.contains(ff));
			if(0 != missing_fields.size()){
				System.err.printf("some fields to add are missing from table 2: %s\n",missing_fields);
				return;
			}
			HashMap<String,HashMap<String,Object>> merged_field_info = new HashMap<String, HashMap<String,Object>>();
			// Maps each id to the chosen fields' values; when an id repeats in table 2, the last
			// row wins.
			for (int i = 0; i < dt2.getSize(); i++) {
				ObjectGetter o = dt2.getDataAt(i);
				String id = o.getString(idfield);
				merged_field_info.put(id, ObjectGetter.buildMap(fields_to_add, f-> o.get(f)));
			}
			DataTable.HeaderGetterManager<HashMap<String,Object>> hgm = new DataTable.HeaderGetterManager<HashMap<String,Object>>();
			for(String f : fields_to_add){
				hgm.add(f, de->de.get(f));
			}
			Vector<HashMap<String,Object>> data = new Vector<HashMap<String,Object>>();
			// Table 1's row order is kept; an id absent from table 2 adds a null entry for that
			// row.
			for(int i = 0 ; i < dt1.getSize(); i++){
				ObjectGetter og = dt1.getDataAt(i);
				String id = og.getString(idfield);
				data.add(merged_field_info.get(id));
			}
			dt1.extendTable(data, hgm);
			dt1.writeCSV(sop.getFile("o"));
		}else{
			// The column sets must match exactly, although their order may differ; the output
			// follows table 1's column order.
			if(header1.size() != header2.size() || header1.size() != SetInfo.intersect(header1, header2).size()){
				SetInfo si = new SetInfo<String>(header1, header2, 15);
				throw new FRuntimeException("the headers of the data tables are not the same: only in %s: %s only in %s: %s\n",sop.getFile("t").getName(),si.exl_set1,sop.getFile("t2").getName(),si.exl_set2);
			}
			DataTable.HeaderGetterManager<ObjectGetter> hgm = new DataTable.HeaderGetterManager<ObjectGetter>();
			for(String h : dt1.header.getHeaderNames()){
				// Getters read by name, so table 2 rows supply their values under the same names
				// even when stored in a different column order.
				hgm.add(h, og->og.get(h));
			}
			Vector<ObjectGetter> all_data = new Vector<ObjectGetter>();
			all_data.addAll(dt1.data);
			all_data.addAll(dt2.data);
			dt1 = DataTable.buildTable(all_data, hgm);
			dt1.writeCSV(sop.getFile("o"));
		}
	}
}
