/*
 * Holds one sample of an RNA-seq run and reads the sample table that creates these samples.
 * readSamples reads a tab-separated file with headers and takes the sample id from an sra column
 * if present, otherwise from a sample column. It builds one SampleInfo per row, resolving the
 * organism and, for non-SRA tables, the FASTQ paths through getFilePaths. Per-mapper results live
 * in maps keyed by mapper name; setStrandness fills one of them.
 */
package genome.workflow.rnaseq;

import genome.reads.BAMIterator;
import genome.reads.BAMIterator.STRANDNESS;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

public class SampleInfo {
	/**
	 * Characters rejected in samplename and condition, so "ctrl 1" fails on the space.
	 */
	static Vector<Character> UNALLOWED_CHARACTERS = ObjectGetter.toVector(new Character[] {' ', '$', '%'});
	public String organism;
	public String samplename;
	public String condition;
	public boolean is_sra = false;
	public int num_reads;
	public File sra_file;
	public UPair<String> raw_fastq;
	/**
	 * Starts as a pair of nulls rather than null itself.
	 */
	public UPair<UPair<String>> fastq = UPair.createU(null, null);
	public HashMap<String, Integer> mapper2num_mapped = new HashMap<String, Integer>();
	public HashMap<String, UPair<String>> mapper2bam = new HashMap<String, UPair<String>>();
	public HashMap<String, STRANDNESS> mapper2strandness = new HashMap<String, BAMIterator.STRANDNESS>();

	/**
	 * get a sample info from samplename condition and organism
	 *
	 * @param samplename
	 * @param condition
	 * @param organism
	 */
	public SampleInfo(String samplename, String condition, String organism, boolean is_sra,
			UPair<String> sample_path) {
		this.samplename = samplename;
		this.condition = condition;
		this.organism = organism;
		// samplename is checked before condition, and the characters in list order; the error
		// names the field, its value and the first disallowed character found.
		for (UPair<String> tocheck : ObjectGetter.toVector(new UPair[] {
				UPair.createU("samplename", samplename), UPair.createU("condition", condition)})) {
			for (char ch : UNALLOWED_CHARACTERS)
				if (tocheck.getSecond().indexOf(ch) >= 0)
					throw new FRuntimeException(
							"invalid %s: >%s< (check between ><) character: >%c< is not allowed!", tocheck
									.getFirst(), tocheck.getSecond(), ch);
		}
		this.is_sra = is_sra;
		// SRA samples return here, so raw_fastq stays null for them even when a path was passed.
		if (is_sra)
			return;
		raw_fastq = sample_path;
	}

	public void setCountInfos(String mapper, File f) {

	}

	public void setStrandness(String mapper, File f) {
		// The file content is trimmed and mapped through STRANDNESS.get; a repeated mapper
		// overwrites its earlier value.
		mapper2strandness.put(mapper, STRANDNESS.get(FileUtils.getContentBuffer(f).toString().trim()));
	}

	/**
	 * Search order for fw.fastq is plain, then .gz, then .bz2; the first existing file wins.
	 */
	static Vector<String> SUFFIXES = ObjectGetter.toVector(new String[] {"", ".gz", ".bz2"});

	// explicit paths must be readable; without them <sample>/fw.fastq[.gz|.bz2] (and rw) is searched
	static UPair<String> getFilePaths(File dir, String samplename, String fw_path, String rw_path) {
		// Each explicit path is trimmed and resolved against dir before the readability check; an
		// rw given without fw is checked here, but the suffix search below still decides the
		// result.
		for (String path : ObjectGetter.toVector(new String[] {fw_path, rw_path}))
			if (path != null) {
				File bpath = new File(dir, path.trim());
				Path _path = Path.of(bpath.getAbsolutePath());
				if (!Files.isReadable(_path)) {
					throw new FRuntimeException("fastq file for sample: %s missing: '%s'", samplename,
							new File(dir, path.trim()).getAbsolutePath());
				}
			}
		if (fw_path != null) {
			return UPair.createU(fw_path.trim(), rw_path == null ? rw_path : rw_path.trim());
		}
		Vector<File> checked = new Vector<File>();
		String pathpref = samplename + File.separator;
		String p = pathpref + "fw.fastq";
		// rw must use the same suffix as the fw found, so S1/fw.fastq.gz pairs only with
		// S1/rw.fastq.gz; rw is null if that file is absent.
		for (String s : SUFFIXES) {
			File f = new File(dir, p + s);
			if (f.exists()) {
				String rwpath = pathpref + "rw.fastq" + s;
				File rw = new File(dir, rwpath);
				return UPair.createU(p + s, !rw.exists() ? null : rwpath);
			}
			checked.add(f);
		}
		// The error lists all three absolute candidate paths that were tried.
		throw new FRuntimeException("could not find sample file for %s, tested: %s", samplename,
				ObjectGetter.map(checked, _f -> _f.getAbsolutePath()));
	}

	public static Vector<SampleInfo> readSamples(File f, String default_organism, File input_dir) {
		return readSamples(f, default_organism, input_dir, false);
	}

	public static Vector<SampleInfo> readSamples(File f, String default_organism, File input_dir,
			boolean nocheck) {
		HashSet<String> headers = ObjectGetter.toSet(FileUtils.getHeaders(f));
		boolean got_fw_path = headers.contains("fw");
		boolean got_rw_path = headers.contains("rw");
		boolean is_sra = headers.contains("sra");
		boolean got_org = headers.contains("taxid");
		// With both sra and sample columns, sra wins as the id; is_sra comes from the same header,
		// so an SRA table skips path resolution.
		String sampleid = headers.contains("sra") ? "sra" : "sample";
		if (!headers.contains(sampleid)) {
			throw new FRuntimeException(
					"invalid sample table: %s neither sra nor sample header found headers got: %s", f
							.getAbsolutePath(), headers);
		}
		// Columns are read under internal names: the id column as "id" and taxid as "org", with fw
		// and rw added only when the header has them.
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add(sampleid, "id").add(
				"condition");
		if (got_org) {
			hr.add("taxid", "org");
		}
		if (got_fw_path)
			hr.add("fw");
		if (got_rw_path) {
			hr.add("rw");
		}
		// A missing or empty taxid falls back to default_organism.
		Function<HeaderedReader, String> org_getter = _hr -> (got_org) && (_hr.getString("org").length()
				> 0) ? _hr.getString("org") : default_organism;
		Function<HeaderedReader, UPair<String>> path_getter = (_hr) -> {
			if (nocheck || is_sra) {

				return null;
			}
			// Blank fw or rw cells count as absent, so a row without an fw cell falls back to the
			// suffix search under <id>/.
			return getFilePaths(input_dir, _hr.getString("id"), !headers.contains("fw") || _hr.getString("fw").isBlank() ? null : _hr
					.getString("fw"), !headers.contains("rw") || _hr.getString("rw").isBlank() ? null : _hr.getString("rw"));
		};
		// Rows are collected into a Vector before returning, so a bad row throws before any sample
		// is returned.
		return ObjectGetter.toVector(FileUtils.getConvertedHrIterator(f, hr, false, _hr -> (new SampleInfo(
				_hr.getString("id"), _hr.getString("condition"), org_getter.apply(_hr), is_sra,
				path_getter.apply(_hr)))));
	}
}
