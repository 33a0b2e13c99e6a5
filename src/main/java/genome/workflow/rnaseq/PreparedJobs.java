/*
 * Builds the job definitions of an RNA-seq workflow, with one static factory per step: SRA dump or
 * FASTQ conversion, mapping, strandness, counting, mapping overview, downsampling, and two
 * differential-expression variants. Each factory starts from an empty job of the given Workflow
 * and tags it with sample or mapper attributes. It derives file locations as UPair values of a
 * directory-type name and a relative path, then declares typed inputs and outputs. Each factory
 * ends in setCommandInfos, which attaches the registered command line and executor resources under
 * the same command name used for memory and CPU lookups. Some factories create directories or
 * check input files while building, so they touch the file system before any job runs.
 */
package genome.workflow.rnaseq;

import genome.workflow.JobControl;
import genome.workflow.JobControl.ATTRIBS;
import genome.workflow.JobControl.DIRTYPE;
import genome.workflow.Parameter;
import genome.workflow.ParameterType;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.executor.CommandRegistry;
import genome.workflow.executor.CommandRegistry.CommandInfos;

import java.io.File;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.RelativeFileProvider;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

public class PreparedJobs {
	/**
	 * Command names serve both as keys into CommandRegistry and as the COMMAND attribute that
	 * setCommandInfos records.
	 */
	public static final String SRADUMP_CMD = "sradump";
	public static final String FASTQCONVERT_CMD = "fastqconvert";
	public static final String MAPPING_COMMAND_NAME = "mapping";
	public static final String STRANDNESS_COMMAND_NAME = "strandness";
	public static final String OWNCOUNT_COMMAND_NAME = "owncount";
	public static final String MAPPING_OVERVIEW_COMMAND_NAME = "mappingoverview";
	public static final String DOWNSAMPLE_COMMAND_NAME = "downsample";
	public static final String DIFFEXP_COMMAND_NAME = "diffexp";
	public static final String DIFFEXP_EMPIRE_COMMAND_NAME = "diffexp_empire";
	public static final Vector<String> DIFFEXP_FILES = ObjectGetter.toVector(new String[] {"limma.out", "DESeq.out",
			"edgeR.out"});
	public static final Vector<String> DIFFEXP_EMPIRE_FILES = ObjectGetter.toVector(new String[] {"a2a.tsv"});

	public static WorkflowJobDefinition getDiffExpCommand(Workflow w, String mapper,
			UPair<String> filelist_file, RelativeFileProvider pm) {
		WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib(wjd, ATTRIBS.MAPPER, mapper);
		// The stamp output is the filelist path with ".ready" appended under the same directory
		// type, so a filelist pair (d, "diff/list.tsv") gives (d, "diff/list.tsv.ready"); it is
		// the job's only declared output.
		UPair<String> readyStampFile = UPair.createU(filelist_file.getFirst(), filelist_file.getSecond()
				+ ".ready");
		wjd.addInput("filelist", ParameterType.FILELIST_FILE).setValue(filelist_file);
		wjd.addOutput("stamp", ParameterType.FILE).setValue(readyStampFile);
		return setCommandInfos(wjd, DIFFEXP_COMMAND_NAME);
	}
	/**
	 * Scale applied to a command's registered memory before it is passed as maxmem; at 1 the value
	 * is unchanged.
	 */
	static double CMD_FACTOR = 1;
	/**
	 * The int cast truncates after scaling, so 1001 MB with a factor of 1.5 gives 1501 rather than
	 * 1501.5.
	 */
	public static int getJavaMemory(CommandInfos ci) {
		return (int) (ci.resource.memory_mb * CMD_FACTOR);
	}

	public static WorkflowJobDefinition getEmpireDiffExpCommand(Workflow w, String mapper,
			UPair<String> filelist_file, RelativeFileProvider pm) {
		WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib(wjd, ATTRIBS.MAPPER, mapper);
		// The ".a2aready" suffix keeps this stamp from sharing a path with the ".ready" stamp that
		// getDiffExpCommand builds for the same filelist.
		UPair<String> readyStampFile = UPair.createU(filelist_file.getFirst(), filelist_file.getSecond()
				+ ".a2aready");
		// maxmem and nthreads are read from the same registry entry that setCommandInfos later
		// uses, so they match the resources handed to the executor.
		CommandInfos ci = CommandRegistry.getCommand(DIFFEXP_EMPIRE_COMMAND_NAME);
		wjd.addInput("maxmem", ParameterType.INTEGER).setValue(getJavaMemory(ci));
		wjd.addInput("nthreads", ParameterType.INTEGER).setValue(ci.resource.num_cpu);
		wjd.addInput("filelist", ParameterType.FILELIST_FILE).setValue(filelist_file);
		wjd.addOutput("stamp", ParameterType.FILE).setValue(readyStampFile);
		return setCommandInfos(wjd, DIFFEXP_EMPIRE_COMMAND_NAME);
	}

	public static WorkflowJobDefinition getStrandnessJob(Workflow w, String sample, String mapper,
			UPair<String> bamfile, String organism, RelativeFileProvider pm) {
		WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib(wjd, ATTRIBS.SAMPLE, sample);
		// Output lands at MAPPING/<sample>/<mapper>.strandness under the output directory type,
		// next to the BAM path that getMapperJob builds.
		UPair<String> strandnessFile = JobControl.getPath(pm, DIRTYPE.OUTPUT, true, new String[] {
				"MAPPING", sample, mapper + ".strandness"});
		CommandInfos ci = CommandRegistry.getCommand(STRANDNESS_COMMAND_NAME);
		// maxmem here is the raw registered memory, without the CMD_FACTOR scaling that
		// getJavaMemory applies.
		wjd.addInput("maxmem", ParameterType.INTEGER).setValue(ci.resource.memory_mb);
		wjd.addInput("bam", ParameterType.FILE).setValue(bamfile);
		wjd.addInput("org", ParameterType.STRING).setValue(organism);
		wjd.addOutput("strandness", ParameterType.FILE).setValue(strandnessFile);
		return setCommandInfos(wjd, STRANDNESS_COMMAND_NAME);
	}

	public static WorkflowJobDefinition getCountJob(Workflow w, String sample, String mapper,
			UPair<String> bamfile, String organism, RelativeFileProvider pm) {
		// outdir, bamfile
		WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib(wjd, ATTRIBS.SAMPLE, sample);
		// The count directory is SAMPLECOUNTS/<sample>/<MAPPER>_COUNTS, so mapper "m1" gives
		// M1_COUNTS; this is the only factory that upper-cases the mapper.
		UPair<String> COUNTDIR = JobControl.getPath(pm, DIRTYPE.OUTPUT, true, new String[] {
				"SAMPLECOUNTS", sample, mapper.toUpperCase() + "_COUNTS"});
		// The directory is created at definition time through the provider's resolution of the
		// pair, and summary.xml is then declared inside it as a second output.
		pm.resolve(COUNTDIR).mkdirs();
		UPair<String> summary = UPair.createU(COUNTDIR.getFirst(), COUNTDIR.getSecond()
				+ File.separator + "summary.xml");
		CommandInfos ci = CommandRegistry.getCommand(OWNCOUNT_COMMAND_NAME);
		wjd.addInput("maxmem", ParameterType.INTEGER).setValue(getJavaMemory(ci));
		wjd.addInput("bam", ParameterType.FILE).setValue(bamfile);
		wjd.addInput("org", ParameterType.STRING).setValue(organism);
		wjd.addOutput("outdir", ParameterType.DIRECTORY).setValue(COUNTDIR);
		wjd.addOutput("summary", ParameterType.FILE).setValue(summary);
		return setCommandInfos(wjd, OWNCOUNT_COMMAND_NAME);
	}

	public static WorkflowJobDefinition getMappingOverviewJob(Workflow w, UPair<String> overview_file,
			UPair<String> outdir) {
		WorkflowJobDefinition wjd = w.createEmptyJob();
		// Both file outputs sit inside outdir: index.html and mappinginfos.tsv are outdir's
		// relative path plus a separator and the file name.
		UPair<String> indexhtml = UPair.createU(outdir.getFirst(), outdir.getSecond()
				+ File.separator + "index.html");
		UPair<String> checkoverview = UPair.createU(outdir.getFirst(),
				outdir.getSecond() + File.separator + "mappinginfos.tsv");
		CommandInfos ci = CommandRegistry.getCommand(MAPPING_OVERVIEW_COMMAND_NAME);
		wjd.addInput("maxmem", ParameterType.INTEGER).setValue(ci.resource.memory_mb);
		wjd.addInput("overview", ParameterType.FILE).setValue(overview_file);
		// basedir points at the root of the output directory type, given as the relative path ".".
		wjd.addInput("basedir", ParameterType.DIRECTORY).setValue(
				UPair.createU(JobControl.DIRTYPE.OUTPUT.getName(), "."));
		wjd.addOutput("outdir", ParameterType.DIRECTORY).setValue(outdir);
		wjd.addOutput("index", ParameterType.FILE).setValue(indexhtml);
		wjd.addOutput("checkoverview", ParameterType.FILE).setValue(checkoverview);
		return setCommandInfos(wjd, MAPPING_OVERVIEW_COMMAND_NAME);
	}
	/**
	 * Public names of the downsample job's outputs; the three outputs below are declared under
	 * exactly these keys.
	 */
	public static String DOWNSAMPLE_GENES_OUT_PARAM = "genes", DOWNSAMPLE_TR_OUT_PARAM = "transcriptome", DOWNSAMPLE_OUTDIR_PARAM = "outdir";

	public static WorkflowJobDefinition getDownSampleJob(Workflow w, UPair<String> gtfFile,
			UPair<String> samples_file, UPair<String> outdir) {
		WorkflowJobDefinition wjd = w.createEmptyJob();
		// GENE.tsv and TRANSCRIPTOME.tsv are derived inside outdir, so (d, "DS") gives (d,
		// "DS/GENE.tsv") where File.separator is "/".
		UPair<String> GENETSV = UPair.createU(outdir.getFirst(), outdir.getSecond()
				+ File.separator + "GENE.tsv");
		UPair<String> TRTSV = UPair.createU(outdir.getFirst(), outdir.getSecond()
				+ File.separator + "TRANSCRIPTOME.tsv");
		CommandInfos ci = CommandRegistry.getCommand(DOWNSAMPLE_COMMAND_NAME);
		wjd.addInput("maxmem", ParameterType.INTEGER).setValue(getJavaMemory(ci));
		wjd.addInput("samples", ParameterType.FILE).setValue(samples_file);
		wjd.addInput("gtf", ParameterType.FILE).setValue(gtfFile);
		wjd.addInput("basedir", ParameterType.DIRECTORY).setValue(
				UPair.createU(JobControl.DIRTYPE.OUTPUT.getName(), "."));
		wjd.addOutput(DOWNSAMPLE_OUTDIR_PARAM, ParameterType.DIRECTORY).setValue(outdir);
		wjd.addOutput(DOWNSAMPLE_GENES_OUT_PARAM, ParameterType.FILE).setValue(GENETSV);
		wjd.addOutput(DOWNSAMPLE_TR_OUT_PARAM, ParameterType.FILE).setValue(TRTSV);
		return setCommandInfos(wjd, DOWNSAMPLE_COMMAND_NAME);
	}

	public static WorkflowJobDefinition getMapperJob(Workflow w, String sample, String mapper,
			String organism, String genome_version, RelativeFileProvider pm, boolean got_rw) {
		WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib(wjd, ATTRIBS.SAMPLE, sample);
		StringUtils.join(File.separator,
				ObjectGetter.toVector(new String[] {"MAPPING", sample}));

		// The BAM path is MAPPING/<sample>/<mapper>.bam, and the index path appends ".bai" to it,
		// giving m1.bam and m1.bam.bai for mapper "m1".
		UPair<String> bam = JobControl.getPath(pm, DIRTYPE.OUTPUT, true, new String[] {
				"MAPPING", sample, mapper + ".bam"});
		UPair<String> bai = UPair.createU(bam.getFirst(), bam.getSecond() + ".bai");
		CommandInfos ci = CommandRegistry.getCommand(MAPPING_COMMAND_NAME);
		wjd.addInput("maxmem", ParameterType.INTEGER).setValue(getJavaMemory(ci));
		wjd.addInput("nthreads", ParameterType.INTEGER).setValue(ci.resource.num_cpu);
		wjd.addInput("mapper", ParameterType.STRING).setValue(mapper);
		wjd.addInput("org", ParameterType.STRING).setValue(organism);
		// genomeversion is declared only when a value is given, so null leaves the parameter out
		// entirely.
		if (genome_version != null) {
			wjd.addInput("genomeversion", ParameterType.STRING).setValue(genome_version);
		}
		// fw, and rw when got_rw is true, are declared here without values; when got_rw is false,
		// rw is not declared at all.
		wjd.addInput("fw", ParameterType.FILE);
		if (got_rw) {
			wjd.addInput("rw", ParameterType.FILE);
		}
		wjd.addOutput("bam", ParameterType.FILE).setValue(bam);
		wjd.addOutput("bai", ParameterType.FILE).setValue(bai);
		return setCommandInfos(wjd, MAPPING_COMMAND_NAME);
	}
	/**
	 * Shared tail of every factory. It records the command name as the COMMAND attribute, copies
	 * the registered command line and resources onto the job, and returns the same job.
	 */
	static WorkflowJobDefinition setCommandInfos(WorkflowJobDefinition wjd, String command_name) {
		JobControl.setAttrib(wjd, ATTRIBS.COMMAND, command_name);
		CommandInfos ci = CommandRegistry.getCommand(command_name);
		wjd.setCommand(ci.getCmd());
		wjd.setExecutorResources(ci.resource);
		return wjd;
	}

	public static WorkflowJobDefinition getSRADumpJob(Workflow w, String sample, RelativeFileProvider pm) {
		WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib(wjd, ATTRIBS.SAMPLE, sample);
		// SRA dumps go under the working directory type, in FASTQ/<sample>, and that directory is
		// created through the workflow before the job is returned.
		UPair<String> outdir = JobControl.getPath(pm, DIRTYPE.WORKING, true, new String[] {
				"FASTQ", sample});
		w.getFile(outdir).mkdirs();
		UPair<String> fw = JobControl.getPath(pm, DIRTYPE.WORKING, false, new String[] {
				"FASTQ", sample, "fw.fastq.bz2"});
		UPair<String> rw = JobControl.getPath(pm, DIRTYPE.WORKING, false, new String[] {
				"FASTQ", sample, "rw.fastq.bz2"});
		UPair<String> num_reads = JobControl.getPath(pm, DIRTYPE.WORKING, false, new String[] {
				"FASTQ", sample, "num.reads"});
		// The sample name itself is the value of the sra input.
		wjd.addInput("sra", ParameterType.STRING).setValue(sample);
		wjd.addInput("outdir", ParameterType.DIRECTORY).setValue(outdir);
		wjd.addOutput("num_reads", ParameterType.FILE).setValue(num_reads);
		wjd.addOutput("fw", ParameterType.FILE).setValue(fw);
		// rw is marked optional, unlike fw and num_reads, which are declared as plain outputs.
		Parameter prw = wjd.addOutput("rw", ParameterType.FILE);
		prw.setValue(rw);
		prw.setOptional(true);
		return setCommandInfos(wjd, SRADUMP_CMD);
	}

	public static WorkflowJobDefinition getFASTQConvertJob(Workflow w, SampleInfo si,
			RelativeFileProvider pm) {
		WorkflowJobDefinition wjd = w.createEmptyJob();
		JobControl.setAttrib(wjd, ATTRIBS.SAMPLE, si.samplename);
		UPair<String> outdir = JobControl.getPath(pm, DIRTYPE.OUTPUT, true, new String[] {
				"FASTQ", si.samplename});
		w.getFile(outdir).mkdirs();
		UPair<String> fw = JobControl.getPath(pm, DIRTYPE.OUTPUT, false, new String[] {
				"FASTQ", si.samplename, "fw.fastq.bz2"});
		// A reverse output path is planned only when the sample has a second raw FASTQ path; a
		// null rw later gates both the rw input and the rw output.
		UPair<String> rw = si.raw_fastq.getSecond() == null ? null : JobControl.getPath(pm,
				DIRTYPE.OUTPUT, false, new String[] {"FASTQ", si.samplename,
						"rw.fastq.bz2"});
		UPair<String> num_reads = JobControl.getPath(pm, DIRTYPE.OUTPUT, false, new String[] {
				"FASTQ", si.samplename, "num.reads"});
		// Inputs resolve raw_fastq against the input directory type, so si.raw_fastq must be set;
		// SampleInfo sets it only for non-SRA samples.
		Parameter pfw = wjd.addInput("fw", ParameterType.FILE);
		pfw.setValue(JobControl.getPath(DIRTYPE.INPUT, si.raw_fastq.getFirst()));
		// A missing input file fails right away with both its absolute and relative path, before
		// any output parameter is added.
		if (!pfw.getFile().exists()) {
			throw new FRuntimeException("input fastq file: %s (relative %s) is missing to sample: %s",
					pfw.getFile().getAbsolutePath(), si.raw_fastq.getFirst(),
					si.samplename);
		}
		if (rw != null) {
			Parameter prw = wjd.addInput("rw", ParameterType.FILE);
			prw.setValue(JobControl.getPath(DIRTYPE.INPUT, si.raw_fastq.getSecond()));
			if (!prw.getFile().exists()) {
				throw new FRuntimeException(
						"input fastq file: %s (relative %s) is missing to sample: %s",
						prw.getFile().getAbsolutePath(), si.raw_fastq.getSecond(),
						si.samplename);
			}
		}
		wjd.addInput("outdir", ParameterType.DIRECTORY).setValue(outdir);
		wjd.addOutput("num_reads", ParameterType.FILE).setValue(num_reads);
		wjd.addOutput("fw", ParameterType.FILE).setValue(fw);
		if (rw != null) {
			Parameter prw = wjd.addOutput("rw", ParameterType.FILE);
			prw.setValue(rw);
		}
		return setCommandInfos(wjd, FASTQCONVERT_CMD);
	}

}
