/*
 * Turns one row of a results table into a TPairSubsetInfo, resolving the peptide names in the row
 * to Measurement objects of the row's condition pair. The constructor's order is required: the row
 * fields, including condpair, are read first, then the measurement map for that condpair is
 * picked, then the peptide columns are resolved against it, and last the literal string null in
 * set3 and t3 becomes a real null.
 */
package ms.MS_EmpiReS1_0;

import empiRe.Measurement;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

class TPIFromRowConverter {
	
	public TPairSubsetInfo tpi; //the TPIFromRowConverter creates a TPairSubsetInfo from the line "hread" 
	private FileUtils.HeaderedReader hread;
	private HashMap<String, Measurement> peptidename2measurement;
	
	/**
	 * The row's condpair must be a key of the given map, since the map it selects is used directly
	 * when peptide names are looked up.
	 */
	TPIFromRowConverter(FileUtils.HeaderedReader hread, HashMap<String, HashMap<String, Measurement>> condpair2peptidename2measurement) {
		tpi = new TPairSubsetInfo();
		
		this.hread = hread;
		this.init_tpi_from_table_row();
		this.init_peptidename2measurement(condpair2peptidename2measurement);
		this.add_pepmeas_to_tpi();
		this.set_null_strings_to_null();

	}
	private void init_tpi_from_table_row(){
		this.tpi.gene = this.hread.getString("gene");
		this.tpi.condpair = this.hread.getString("condpair");
		this.tpi.distinct_pepnums=UPair.createU(this.hread.getInt("#distinct peps1"),this.hread.getInt("#distinct peps2"));
		this.tpi.method2FDR = new HashMap<String, Double>();
		this.tpi.method2FDR.put("native",this.hread.getDbl("FDR"));
		this.tpi.method2pval = new HashMap<String, Double>();
		this.tpi.method2pval.put("native",this.hread.getDbl("p-value"));
		this.tpi.mean_fcfc = this.hread.getDbl("mean_fcfc");
		this.tpi.diff_log2fcfc = this.hread.getDbl("diff_log2fcfc");
		this.tpi.splicpeps = parse_splicepeps();
		this.tpi.sub1 = this.hread.getString("set1");
		this.tpi.sub2 = this.hread.getString("set2");
		this.tpi.sub3 = this.hread.getString("set3");
		this.tpi.t1 = this.hread.getString("t1");
		this.tpi.t2 = this.hread.getString("t2");
		this.tpi.t3 = this.hread.getString("t3");
		
	}
	private void add_pepmeas_to_tpi(){
		this.tpi.pepmeas_t1t2 = get_t1_t2_measurement_pair();
		this.tpi.remaining_eqclass_peps = this.parse_pepmeas_from_column("peps3");
	}
	private void set_null_strings_to_null(){
		//the table writes missing values as the string "null"
		this.tpi.sub3 = this.tpi.sub3.equals("null") ? null : this.tpi.sub3;
		this.tpi.t3 = this.tpi.t3.equals("null") ? null : this.tpi.t3;
	}
	private Vector<UPair<String>> parse_splicepeps(){
		
		// Brackets and parentheses are removed before splitting, so [(pepA,pepB)] yields pepA and
		// pepB; only the first two names are kept.
		String[] split_splicepeps = this.hread.getString("splicpeps").replace("[", "")
				.replace("(", "")
				.replace("]", "")
				.replace(")", "")
				.split(",");	
		//TODO: find splicepeps that have more than two elements
		if (split_splicepeps.length < 2){return null;}
		else{
			UPair<String> pair_of_splicpeps = UPair.<String>createU(split_splicepeps[0],split_splicepeps[1]);
			Vector<UPair<String>> splicpeps_vec = new Vector<UPair<String>>();
			splicpeps_vec.add(pair_of_splicpeps);
			return splicpeps_vec;
		}
	}
	private void init_peptidename2measurement(HashMap<String, HashMap<String, Measurement>> condpair2peptidename2measurement){

		//get the Measurements of the condpair
		this.peptidename2measurement = condpair2peptidename2measurement.get(this.tpi.condpair);

	}
	private UPair<Vector<Measurement>> get_t1_t2_measurement_pair(){
		
		//measurements for the two transcripts t1 and t2
		Vector<Measurement> measurements_t1 = this.parse_pepmeas_from_column("peps1");
		Vector<Measurement> measurements_t2 = this.parse_pepmeas_from_column("peps2");
		
		return UPair.createU(measurements_t1, measurements_t2);
	}	
	private Vector<Measurement> parse_pepmeas_from_column(String column_name){
		
		//measurements for the peptides listed in the column; unknown names are dropped
		Vector<String> pepnames = this.parse_pepnames_from_row(column_name);
		
		// The result keeps the column's order and can be shorter than the name list.
		Vector<Measurement> measurements = ObjectGetter.map_and_filter(pepnames,_e->this.peptidename2measurement.get(_e),_f -> (_f != null)); 
		return measurements;
		
	}
	private Vector<String> parse_pepnames_from_row(String column_name){
	
		// Spaces are stripped as well, so [p1, p2] gives p1 and p2, while an empty list [] gives
		// one empty name.
		return ObjectGetter.toVector(this.hread.getString(column_name)
				.replace("[", "")
				.replace("]", "")
				.replace(" ", "")
				.split(","));
	}
	
}
