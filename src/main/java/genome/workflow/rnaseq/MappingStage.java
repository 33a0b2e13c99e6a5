/*
 * Builds the mapping part of an RNA-seq workflow: each step reads results from finished jobs into
 * the shared SampleInfo records, then adds new jobs for samples or mappers that lack the next job.
 * The constructor runs six steps in a fixed order: fastq dump or conversion, mapping per mapper,
 * strandness detection, read counting, mapping overviews and downsampling. Later steps read
 * SampleInfo fields filled in by earlier ones, such as fastq paths, read numbers and strandness.
 * Existing jobs are found by command type and by the mapper and organism tags set here.
 */
package genome.workflow.rnaseq;

import genome.reads.BAMHandler;
import genome.reads.BAMIterator;
import genome.workflow.JobControl;
import genome.workflow.JobStatus;
import genome.workflow.Parameter;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.executor.CommandRegistry;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.RelativeFileProvider;
import lmu.utils.SetInfo;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

public class MappingStage
{
	Logger log = LogConfig.getLogger();
	/**
	 * Source of samples, mappers, genome versions and annotation; the workflow and path resolver
	 * below are taken from it once.
	 */
	StandardWorkflow stw;
	Workflow w;
	RelativeFileProvider pm;

	/**
	 * Tag key carrying the mapper name on mapping, strandness, count, overview and downsample
	 * jobs; a combined overview carries the joined mapper names.
	 */
	static final String MAPPERTYPETAG = "mappertype";
	static final String ORGTAG = "organism";
	/**
	 * Command types that produce fastq files; used to find finished dumps and as the predecessor
	 * types of mapping jobs.
	 */
	static HashSet<String> FASTQCOMMANDS = ObjectGetter.toSet("sradump", "fastqconvert");

	public static final String MAPPING_OVERVIEW_DIR = "MAPPING_OVERVIEW";
	public static final String DOWNSAMPLE_DIR = "DOWNSAMPLE";

	public MappingStage(StandardWorkflow stw)
	{
		this.stw = stw;
		this.w = stw.getWorkflow().getWorkflow();
		this.pm = stw.getWorkflow().getPathManager();
		// The returned commands are discarded; only the lookups by name happen here, before any
		// job is built.
		CommandRegistry.getCommand("sradump");
		CommandRegistry.getCommand("fastqconvert");
		CommandRegistry.getCommand("mapping");
		CommandRegistry.getCommand("strandness");
		CommandRegistry.getCommand("mappingoverview");
		CommandRegistry.getCommand("downsample");

		// Order matters: mapper jobs read si.fastq set by the dump step, overviews print
		// num_reads, and downsample input uses mapper2strandness set by the strandness step.
		addDumpAndConvert();
		addMapperJobs();
		addStrandnessJobs();
		addCountJobs();
		addOverviewJobs();
		addDownsampleJobs();
	}

	/**
	 * Returns the registered job so callers can still set parameters and tags on it.
	 */
	WorkflowJobDefinition addJob(WorkflowJobDefinition job)
	{
		log.info("add job %s\n", job.getTagsMap());
		stw.addJob(job);
		return job;
	}

	void addDumpAndConvert()
	{
		Workflow w = stw.getWorkflow().getWorkflow();
		// add dump and / or conversion
		Vector<WorkflowJobDefinition> errdumps = w.getJobsByCommandType(JobStatus.ERROR, "sradump", null);
		log.info("got %d sra dump jobs with error output -> check if due to non-paired samples", errdumps.size());
		for (WorkflowJobDefinition wjd : errdumps)
		{
			// a missing reverse file may just mean a single-end sample: drop rw and revalidate
			if (!wjd.gotParameter("rw"))
				continue;
			// Only a set reverse file that does not exist on disk is cleared; a present file means
			// the error has another cause.
			if (wjd.getParameter("rw").getValue() == null)
				continue;
			File rwf = wjd.getParameter("rw").getFile();
			if (rwf.exists())
				continue;
			wjd.getParameter("rw").setValue(null);
			StringBuffer checkerr = new StringBuffer();
			// A failed re-check is logged only at trace level and the job keeps its error status.
			if (!wjd.revalidateOutputs(checkerr))
				log.trace("re-check of job: %s not succeedded got err: %s", wjd, checkerr.toString());
			else
			{
				log.info("revalidated job: %s", wjd);
			}
		}
		// taken after the re-check, so a revalidated single-end dump is ready now
		Vector<WorkflowJobDefinition> ready = w.getReadyJobsByCommandTypes(FASTQCOMMANDS);

		// Holds every sample with any fastq job, whatever its status, so a running or failed dump
		// never gets a second job below.
		HashSet<SampleInfo> processed = ObjectGetter.mapToSet(w.getJobsByCommandTypes(FASTQCOMMANDS), _j -> stw.getSample(_j));
		log.info("got %d/%d submitted fastq dump jobs, %d ready", processed.size(), stw.getSamples().size(), ready.size());

		for (WorkflowJobDefinition wjd : ready)
		{
			SampleInfo si = stw.getSample(wjd);
			// always store the fastq file
			si.fastq.setFirst((UPair<String>) wjd.getParameter("fw").getValue());
			// The read count is the trimmed content of the num_reads file; non-numeric content
			// makes parseInt throw and stops construction.
			si.num_reads = Integer.parseInt(FileUtils.getContentBuffer(wjd.getParameter("num_reads").getFile()).toString().trim());
			// optional rw
			if (!wjd.gotParameter("rw"))
				continue;
			Parameter p = wjd.getParameter("rw");
			// An optional reverse parameter with no value marks a single-end sample, so fastq
			// second stays unset.
			if (p.isOptional() && p.getValue() == null) // empty reverse strand
				continue;
			si.fastq.setSecond((UPair<String>) wjd.getParameter("rw").getValue());
		}

		Vector<SampleInfo> todo = ObjectGetter.filter(stw.getSamples(), _s -> !processed.contains(_s));
		for (SampleInfo si : todo)
		{
			// SRA samples are dumped by sample name; others are converted from their SampleInfo.
			if (si.is_sra)
				addJob(PreparedJobs.getSRADumpJob(w, si.samplename, pm));
			else
				addJob(PreparedJobs.getFASTQConvertJob(w, si, pm));
		}
	}

	void addMapperJobs()
	{
		for (String mapper : stw.getMappers())
		{
			// The filter captures the loop's mapper, so each pass sees only that mapper's mapping
			// jobs.
			Function<WorkflowJobDefinition, Boolean> mapperFilter = _j -> _j.gotTagWithValue(MAPPERTYPETAG, mapper);
			Vector<WorkflowJobDefinition> ready = w.getReadyJobsByCommandType("mapping", mapperFilter);
			log.info("mapper: %s got %d/%d jobs ready", mapper, ready.size(),
					w.getJobsByCommandType(null, "mapping", mapperFilter).size());

			for (WorkflowJobDefinition j : ready)
			{
				log.trace("next job %s state: %s", j, j.getStatus());
				SampleInfo si = stw.getSample(j);
				Parameter bam = j.getParameter("bam");
				UPair<String> bampath = bam.getPath();
				// The BAM path is stored before counting, so it stays recorded even if counting
				// fails below.
				si.mapper2bam.put(mapper, bampath);
				try
				{
					// On failure the error is attached to the bam parameter of the job instead of
					// being thrown.
					si.mapper2num_mapped.put(mapper, BAMHandler.getNumMappedReads(pm.resolve(bampath)));
				}
				catch (Exception e)
				{
					String err = String.format("error: %s at getting number of reads from bamfile: %s (%s)",
							e.getMessage(), bampath, pm.resolve(bampath).getAbsolutePath());
					j.setParameterError(bam, err);
					log.warn(err, e);
				}
			}
			// Finished fastq jobs that have no mapping successor for this mapper; their samples
			// had fastq stored by the dump step of the same construction.
			Vector<WorkflowJobDefinition> todo = w.getReadyJobsWithoutSuccessors(FASTQCOMMANDS,
					"mapping", mapperFilter);
			log.info("mapper: %s got %d jobs to submit (dump ready, but no mapper job yet)", mapper, todo.size());
			for (SampleInfo si : ObjectGetter.map(todo, _j -> stw.getSample(_j)))
			{
				// Paired-end mode is chosen by whether a reverse fastq was stored, e.g. a
				// single-end sample passes false and gets no rw value.
				WorkflowJobDefinition wjd = addJob(PreparedJobs.getMapperJob(w, si.samplename, mapper, si.organism,
						stw.getGenomeVersion(si.organism), pm, si.fastq.getSecond() != null));
				wjd.getParameter("fw").setValue(si.fastq.getFirst());
				if (si.fastq.getSecond() != null)
				{
					wjd.getParameter("rw").setValue(si.fastq.getSecond());
					log.trace("sample: %s got rw: %s, use in mapper", si, si.fastq.getSecond());
				}
				wjd.addTag(MAPPERTYPETAG, mapper);
			}
		}
	}

	void addStrandnessJobs()
	{
		Vector<WorkflowJobDefinition> todos = w.getReadyJobsWithoutSuccessors("mapping",
				"strandness", null, JobControl.ATTRIBS.SAMPLE.getName(), MAPPERTYPETAG);
		// Finished strandness results are parsed into SampleInfo per mapper; the mapper comes from
		// the job's required tag.
		Vector<WorkflowJobDefinition> ready = w.getReadyJobsByCommandType("strandness");
		for (WorkflowJobDefinition job : ready)
		{
			SampleInfo si = stw.getSample(job);
			String mapper = job.getTagValue(MAPPERTYPETAG, true);
			w.checkFileParamError(job, "strandness", _p -> si.setStrandness(mapper, _p.getFile()), "getting strandness");
		}

		log.info("missing strandness jobs : %d, ready: %d/%d", todos.size(),
				w.getReadyJobsByCommandType("strandness").size(),
				w.getJobsByCommandType("strandness").size());

		for (WorkflowJobDefinition wjd : todos)
		{
			SampleInfo si = stw.getSample(wjd);
			String mapper = wjd.getTagValue(MAPPERTYPETAG, true);
			WorkflowJobDefinition j = addJob(PreparedJobs.getStrandnessJob(w, si.samplename, mapper,
					wjd.getOutput("bam").getPath(), si.organism, pm));
			j.addTag(MAPPERTYPETAG, mapper);
		}
	}

	void addCountJobs()
	{
		Vector<WorkflowJobDefinition> todos = w.getReadyJobsWithoutSuccessors("mapping",
				"owncount",
				null, JobControl.ATTRIBS.SAMPLE.getName(), MAPPERTYPETAG);
		Vector<WorkflowJobDefinition> ready = w.getReadyJobsByCommandType("owncount");
		for (WorkflowJobDefinition job : ready)
		{
			SampleInfo si = stw.getSample(job);
			String mapper = job.getTagValue(MAPPERTYPETAG, true);
			// The count summary file is parsed into per-mapper count information on the sample.
			w.checkFileParamError(job, "summary", _p -> si.setCountInfos(mapper, _p.getFile()), "getting number of reads");
		}

		for (WorkflowJobDefinition job : todos)
		{
			SampleInfo si = stw.getSample(job);
			String mapper = job.getTagValue(MAPPERTYPETAG, true);
			WorkflowJobDefinition wjd = addJob(PreparedJobs.getCountJob(w, si.samplename, mapper,
					job.getOutput("bam").getPath(), si.organism, pm));
			wjd.addTag(MAPPERTYPETAG, mapper);
		}
	}

	/**
	 * Writes one tab-separated row per job; exp is fixed to 1, replicate is the sample name,
	 * nreads is the total read number from the dump step, and dirname is the relative part of the
	 * job's outdir.
	 */
	void writeMappingOverview(Collection<WorkflowJobDefinition> jobs, File outfile)
	{
		PrintWriter pw = FileUtils.getWriter(outfile);
		pw.printf("condition\texp\treplicate\tmapper\tnreads\tdirname\n");
		ObjectGetter.apply(jobs, _j -> {
			SampleInfo s = stw.getSample(_j);
			String relpath = _j.getParameter("outdir").getPath().getSecond();
			pw.printf("%s\t1\t%s\t%s\t%d\t%s\n", s.condition, s.samplename, _j.getTagValue(MAPPERTYPETAG), s.num_reads, relpath);
		});
		pw.close();
	}

	void writeDownsampleInput(Collection<WorkflowJobDefinition> jobs, String mapper, File outfile)
	{
		// Tallies how many jobs' samples have each strandness for this mapper; anything other than
		// exactly one value, including none for an empty set, is warned about.
		HashMap<BAMIterator.STRANDNESS, Integer> strandnessInfo = new HashMap<>();
		ObjectGetter.apply(jobs, _j -> MapBuilder.update(strandnessInfo, stw.getSample(_j).mapper2strandness.get(mapper)));
		if (strandnessInfo.size() != 1)
			log.warn("mixed strandness detected for mapper: %s frequencies: %s", mapper, strandnessInfo);
		PrintWriter pw = FileUtils.getWriter(outfile);
		pw.printf("name\tpath\tcutchrprefix\ttransformpairreadid\tautodetect\tpaired_end\tstrand_specific\tfr_sense\tMTchrname\n");
		ObjectGetter.apply(jobs, _j -> {
			SampleInfo s = stw.getSample(_j);
			String relpath = _j.getParameter("bam").getPath().getSecond();
			// paired_end follows the presence of a reverse fastq, strand_specific is true unless
			// UNSPEC and fr_sense only for POS; e.g. a single-end NEG sample gives false, true,
			// false.
			pw.printf("%s\t%s\t\tfalse\tfalse\t%s\t%s\t%s\t\n", s.samplename, relpath, s.fastq.getSecond() != null,
					(s.mapper2strandness.get(mapper) != BAMIterator.STRANDNESS.UNSPEC), (s.mapper2strandness.get(mapper) == BAMIterator.STRANDNESS.POS));
		});
		pw.close();
	}

	void addOverviewJobs()
	{
		// Groups finished count jobs by mapper tag.
		HashMap<String, HashSet<WorkflowJobDefinition>> mapper2readycounts = ObjectGetter.buildReverseMultiMap(
				w.getReadyJobsByCommandType("owncount"),
				_w -> _w.getTagValue(MAPPERTYPETAG, true));

		Vector<String> ready_mappers = new Vector<>();
		int nsamples = stw.getSamples().size();
		for (String mapper : stw.getMappers())
		{
			int nready = mapper2readycounts.getOrDefault(mapper, new HashSet<>()).size();
			log.info("mapper: %s got %d/%d ready count jobs", mapper, nready, nsamples);
			// A mapper qualifies only when every sample has a finished count job, e.g. 3 of 4
			// ready skips it this time.
			if (nready != nsamples)
				continue;
			ready_mappers.add(mapper);
		}
		// Sorting makes the combined tag stable, e.g. mappers b and a always give a.b.
		Collections.sort(ready_mappers);
		UPair<String> baseout = JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true, MAPPING_OVERVIEW_DIR);
		pm.resolve(baseout).mkdirs();
		HashSet<WorkflowJobDefinition> combinedInJobs = new HashSet<>();

		// one overview per ready mapper plus a combined one over all of them
		for (int i = 0; i <= ready_mappers.size(); i++)
		{
			// The loop runs one step past the last mapper; that extra step is the combined
			// overview, e.g. two ready mappers give steps 0 and 1 per mapper and step 2 combined.
			boolean combinedTask = (i == ready_mappers.size());
			if (combinedTask && i < 2)
				continue; // only sum if 2 and more are there
			String mapperTagName = combinedTask ? StringUtils.joinObjects(".", ready_mappers) : ready_mappers.get(i);
			HashSet<WorkflowJobDefinition> injobs = combinedTask ? combinedInJobs : mapper2readycounts.get(mapperTagName);
			// Per-mapper jobs are gathered here before the combined step, which always comes last.
			if (!combinedTask)
				combinedInJobs.addAll(injobs);
			// an existing ready job is re-created if not all samples were used in it
			Vector<WorkflowJobDefinition> res = w.getJobsByCommandType(null, "mappingoverview",
					_j -> _j.gotTagWithValue(MAPPERTYPETAG, mapperTagName));
			// At most one overview job may exist per tag; one that is not READY is left alone, and
			// a READY one is kept unless its table misses a sample and mapper pair.
			if (res.size() != 0)
			{
				if (res.size() > 1)
					throw new FRuntimeException("sanity error, found %d jobs for mapper overview for mapper: %s should be at most one!", res.size(), mapperTagName);
				WorkflowJobDefinition job = res.get(0);
				if (job.getStatus() != JobStatus.READY)
					continue;
				StringBuffer reason = new StringBuffer();
				w.checkFileParamError(job, "checkoverview",
						_p -> {
							DataTable<ObjectGetter> in_table = DataTable.readFile(_p.getFile(), "\t");
							HashSet<UPair<String>> input = ObjectGetter.mapToSet(injobs,
									_j -> UPair.createU(stw.getSample(_j).samplename, _j.getTagValue(MAPPERTYPETAG)));
							HashSet<UPair<String>> used = ObjectGetter.mapToSet(in_table.data,
									og -> UPair.createU(og.getString("replicate"), og.getString("mapper")));
							if (SetInfo.minus(input, used).size() == 0)
								return;
							reason.append(String.format("re-run overview for %s as not all(%d) sample/mapper combination were used, %d missing:\n%s\nused(%d): %s", mapperTagName, input.size(), SetInfo.minus(input, used).size(),
									SetInfo.minus(input, used), used.size(), used));
						}, "check if all samples were used");
				if (reason.length() == 0)
					continue;
				log.warn(reason.toString());
			}
			// Each overview gets its own upper-cased output directory, while the tsv input sits in
			// the shared base directory named by the tag.
			UPair<String> outdir = JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true, MAPPING_OVERVIEW_DIR, mapperTagName.toUpperCase());
			UPair<String> overview_file = UPair.createU(baseout.getFirst(), baseout.getSecond() + File.separator + mapperTagName + "_overview.tsv");
			pm.resolve(outdir).mkdirs();
			writeMappingOverview(injobs, pm.resolve(overview_file));
			WorkflowJobDefinition wjd = addJob(PreparedJobs.getMappingOverviewJob(w, overview_file, outdir));
			wjd.addTag(MAPPERTYPETAG, mapperTagName);
		}
	}

	/**
	 * For each mapper and organism with strandness ready for all samples of that organism, add a downsample job.
	 */

	public void addDownsampleJobs()
	{
		// keys are mapper plus organism
		HashMap<UPair<String>, HashSet<WorkflowJobDefinition>> mapperorg2readycounts = ObjectGetter.buildReverseMultiMap(
				w.getReadyJobsByCommandType("strandness"),
				_w -> UPair.createU(_w.getTagValue(MAPPERTYPETAG, true), stw.getSample(_w).organism));
		// Mapper and organism pairs whose strandness jobs are finished for every sample of that
		// organism.
		Vector<UPair<String>> ready_mappers = new Vector<>();
		HashMap<String, Vector<SampleInfo>> org2samples = new HashMap<>();
		// Groups all samples by organism so readiness is checked against that organism's own
		// sample count.
		ObjectGetter.apply(stw.getSamples(), _s -> MapBuilder.updateV(org2samples, _s.organism, _s));

		for (String mapper : stw.getMappers())
		{
			for (String org : org2samples.keySet())
			{
				int nsamples = org2samples.get(org).size();
				int nready = mapperorg2readycounts.getOrDefault(UPair.createU(mapper, org), new HashSet<>()).size();
				log.info("mapper: %s,%s got %d/%d ready count jobs", mapper, org, nready, nsamples);
				// A pair qualifies only if its finished strandness jobs equal the organism's
				// sample number, e.g. 2 of 2 human samples passes while 1 of 3 does not.
				if (nready != nsamples)
					continue;
				ready_mappers.add(UPair.createU(mapper, org));
			}
		}
		UPair<String> baseout = JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true, DOWNSAMPLE_DIR);
		pm.resolve(baseout).mkdirs();
		for (UPair<String> key : ready_mappers)
		{
			HashSet<WorkflowJobDefinition> injobs = mapperorg2readycounts.get(key);
			if (injobs.size() == 0)
				continue;
			// An existing downsample job is matched by both the mapper tag and the organism tag.
			Vector<WorkflowJobDefinition> res = w.getJobsByCommandType(null, "downsample",
					_j -> _j.gotTagWithValue(MAPPERTYPETAG, key.getFirst())
							&& _j.gotTagWithValue(ORGTAG, key.getSecond()));
			// As with overviews, a READY job is kept unless its samples table lacks some sample
			// name of the current input set.
			if (res.size() != 0)
			{
				if (res.size() > 1)
					throw new FRuntimeException("sanity error, found %d jobs for downsample for mapper,organism: %s should be at most one!", res.size(), key);
				WorkflowJobDefinition job = res.get(0);
				if (job.getStatus() != JobStatus.READY)
					continue;
				StringBuffer reason = new StringBuffer();
				w.checkFileParamError(job, "samples",
						_p -> {
							DataTable<ObjectGetter> in_table = DataTable.readFile(_p.getFile(), "\t");
							HashSet<String> input = ObjectGetter.mapToSet(injobs,
									_j -> stw.getSample(_j).samplename);
							HashSet<String> used = ObjectGetter.mapToSet(in_table.data,
									og -> og.getString("name"));
							if (SetInfo.minus(input, used).size() == 0)
								return; // all samples were used
							reason.append(String.format("re-run downsample for %s as not all(%d) sample/mapper combination were used, %d missing:\n%s\nused(%d): %s", key, input.size(), SetInfo.minus(input, used).size(),
									SetInfo.minus(input, used), used.size(), used));
						}, "check if all samples were used");
				if (reason.length() == 0)
					continue;
				log.warn(reason.toString());
			}
			// Output directory name joins mapper and organism with a dot.
			String dirname = key.getFirst() + "." + key.getSecond();
			UPair<String> outdir = JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true, DOWNSAMPLE_DIR, dirname);
			// The samples table uses the base directory's first component with outdir's relative
			// path, so it lands inside the pair's output directory.
			UPair<String> sample_file = UPair.createU(baseout.getFirst(), outdir.getSecond() + File.separator + "samples.table");
			pm.createParentDir(sample_file);
			writeDownsampleInput(injobs, key.getFirst(), pm.resolve(sample_file));
			// The annotation is taken from the first job's sample; every job in the set shares the
			// key's organism.
			WorkflowJobDefinition job = addJob(PreparedJobs.getDownSampleJob(w, stw.getGTF(stw.getSample(ObjectGetter.first(injobs))),
					sample_file, outdir));
			job.addTag(MAPPERTYPETAG, key.getFirst());
			job.addTag(ORGTAG, key.getSecond());
		}
	}

}
