/*
 * Rebuilds a list of results from a tab-separated results table. Before reading, every peptide of
 * every EmpiRe is indexed by id under its condition pair; each table row is then handed to
 * TPIFromRowConverter with that index, and the resulting TPairSubsetInfo is appended in row order.
 */
package ms.MS_EmpiReS1_0;

import empiRe.EmpiRe;
import empiRe.Measurement;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;

class TPIVecFromResultsInitializer {

	public Vector<TPairSubsetInfo> tpivec; //TPairSubsetInfo parsed from results table
	/**
	 * These are exactly the column names the converter reads from each row.
	 */
	Vector<String> resultstable_columns=ObjectGetter.toVector(new String[]{"gene","condpair","#distinct peps1","#distinct peps2","FDR","p-value","splicpeps","mean_fcfc","set1","set2","set3","t1","t2","t3","peps1","peps2","peps3","diff_log2fcfc"});
	HashMap<String,HashMap<String,Measurement>> condpair2peptidename2measurement; //e.g., condpair = t1vst2, xrnaseqc,... peptidename = peptideaaa
	private HashMap<String,EmpiRe> condpair2empire;

	TPIVecFromResultsInitializer(File results_table, HashMap<String,EmpiRe> condpair2empire) {

		this.tpivec = new Vector<TPairSubsetInfo>();
		this.condpair2peptidename2measurement = new HashMap<String,HashMap<String,Measurement>>();

		this.init_condpair2peptidename2measurement(condpair2empire);
		
		
		FileUtils.HeaderedReader hr_init=new FileUtils.HeaderedReader("\t");
		ObjectGetter.apply(resultstable_columns, _e->hr_init.add(_e));
		Iterator<FileUtils.HeaderedReader> hr=FileUtils.getHrIterator(results_table,hr_init);

		while(hr.hasNext()){
							
			FileUtils.HeaderedReader hread = hr.next();
	
			
			//init converter to parse the TPairSubsetInfo fromm the resulttable line
			TPIFromRowConverter converter = new TPIFromRowConverter(
					hread,
					this.condpair2peptidename2measurement);
				
			
			TPairSubsetInfo tpi = converter.tpi;
				//add the TPI to vector
			this.tpivec.add(tpi);			
		}
	}
	private void init_condpair2peptidename2measurement(HashMap<String, EmpiRe> condpair2empire){

		for (Map.Entry<String,EmpiRe> condpair_empire:condpair2empire.entrySet()){
			
			// Index keys are the same condition-pair strings that rows carry in their condpair
			// column; a row whose key is absent here has no map to resolve its peptides.
			HashMap<String, Measurement> peptidename2measurement = this.get_peptide2measurment(condpair_empire.getValue());
			this.condpair2peptidename2measurement.put(condpair_empire.getKey(), peptidename2measurement);
			}

	}
	private HashMap<String, Measurement> get_peptide2measurment(EmpiRe empire){
		
		HashMap<String,Measurement> peptidename2measurement = new HashMap<String,Measurement>();
		
		HashMap<Measurement,Vector<Measurement>> gene2peptides = empire.data;
		for (Vector<Measurement> pepmeas_per_gene:gene2peptides.values()){
			for (Measurement pepmeas:pepmeas_per_gene){
				// A peptide id seen under several genes keeps only the last measurement put.
				peptidename2measurement.put(pepmeas.getId(), pepmeas);
		}
		}
		return peptidename2measurement;
		
	}
	
}
