/*
 * Loads an RNA-seq settings XML into a job workflow and drives it to completion. The constructor
 * sets up one folder per area, then reads the samples, mappers and organisms; getSample and getGTF
 * then serve the stages that create jobs. run repeats passes: it updates submitted jobs from the
 * Slurm queue, lets MappingStage add jobs, and submits the waiting jobs whose inputs exist.
 */
package genome.workflow.rnaseq;

import genome.workflow.JobControl;
import genome.workflow.JobControl.ATTRIBS;
import genome.workflow.JobControl.DIRTYPE;
import genome.workflow.JobStatus;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.executor.CommandRegistry;
import genome.workflow.executor.SlurmManager;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RelativeFileProvider;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * The RNA-seq workflow of a settings file: its samples, mappers, organisms with their GTF (in the
 * input area) and genome version, and the workflow with its path manager. The main runs it on
 * Slurm until no job is left to run.
 */
public class StandardWorkflow {
	static Logger log = LogConfig.getLogger();
	JobControl jc;
	Vector<SampleInfo> samples;
	HashMap<String, SampleInfo> name2sample = new HashMap<>();
	Vector<String> mappers = new Vector<>();
	HashMap<String, String> org2gtf = new HashMap<>();
	HashMap<String, String> org2version = new HashMap<>();

	public StandardWorkflow(Element cfg) {
		RelativeFileProvider pm = new RelativeFileProvider();
		// Each area needs a child element of its lowercase name, such as input or logs; its folder
		// is created if missing before it is registered.
		for (DIRTYPE t : DIRTYPE.values()) {
			File dir = XMLUtils.readPath(cfg.getChild(t.getName()));
			dir.mkdirs();
			pm.add(t.getName(), dir);
		}
		jc = new JobControl(pm);
		samples = SampleInfo.readSamples(XMLUtils.readPath(cfg.getChild("samples")),
				XMLUtils.getAttrib(cfg, "organism", null, false), pm.resolve(DIRTYPE.INPUT.getName(), ""));
		// A repeated sample name keeps only the last row here, while samples keeps every row.
		for (SampleInfo si : samples)
			name2sample.put(si.samplename, si);
		for (Element m : XMLUtils.getChildren(cfg, "mapper"))
			mappers.add(m.getTextTrim());
		for (Element o : XMLUtils.getChildren(cfg, "organism")) {
			String name = XMLUtils.getAttrib(o, "name", null, true);
			org2gtf.put(name, XMLUtils.getAttrib(o, "gtf", null, true));
			// The version attribute is optional, so getGenomeVersion returns null for it or for an
			// unknown organism.
			org2version.put(name, XMLUtils.getAttrib(o, "version", null, false));
		}
	}

	public JobControl getWorkflow() {
		return jc;
	}

	public void addJob(WorkflowJobDefinition job) {
		jc.getWorkflow().addJob(job);
	}

	public SampleInfo getSample(WorkflowJobDefinition job) {
		// Throws if the job lacks a sample tag; a name not in the table gives null.
		return name2sample.get(job.getTagValue(ATTRIBS.SAMPLE.getName(), true));
	}

	public Vector<SampleInfo> getSamples() {
		return samples;
	}

	public Collection<String> getMappers() {
		return mappers;
	}

	public String getGenomeVersion(String organism) {
		return org2version.get(organism);
	}

	public UPair<String> getGTF(SampleInfo si) {
		String gtf = org2gtf.get(si.organism);
		if (gtf == null)
			throw new FRuntimeException("no gtf for organism %s of sample %s", si.organism, si.samplename);
		return JobControl.getPath(DIRTYPE.INPUT, gtf);
	}

	/**
	 * Passes until no job is left to run: the queue is read (a new SlurmManager each pass, as it
	 * only learns of jobs from the queue), the finished jobs are checked, the mapping stage adds
	 * the jobs that can follow, and the jobs whose inputs are there are submitted, unless their
	 * outputs are there from an earlier run.
	 */
	public static void run(Element cfg) throws InterruptedException {
		// Commands from the config replace defaults of the same name before any job is built.
		if (cfg.getChild("commands") != null)
			CommandRegistry.load(cfg.getChild("commands"));
		StandardWorkflow stw = new StandardWorkflow(cfg);
		Workflow w = stw.jc.getWorkflow();
		String prefix = XMLUtils.getAttrib(cfg, "name", "wf", false);
		// Poll is in seconds and may be fractional: the default "30" gives 30000 ms, "0.5" gives
		// 500.
		long poll = (long) (1000 * Double.parseDouble(XMLUtils.getAttrib(cfg, "poll", "30", false)));
		HashMap<WorkflowJobDefinition, Pair<String, Integer>> submitted = new HashMap<>();
		while (true) {
			SlurmManager sm = new SlurmManager(stw.jc.getPathManager(), prefix, cfg.getChild("slurm"));
			sm.loadInfos();
			// Iterates a copy because finished jobs are removed from submitted inside the loop.
			for (WorkflowJobDefinition job : new Vector<>(submitted.keySet())) {
				JobStatus status = sm.getStatus(submitted.get(job));
				// Any other queue status is copied onto the job, and it stays in submitted for the
				// next pass.
				if (status != JobStatus.READY) {
					job.setStatus(status);
					continue;
				}
				submitted.remove(job);
				StringBuffer err = new StringBuffer();
				// A job leaving the queue proves nothing about its results; the files on disk
				// decide READY or ERROR.
				if (!job.revalidateOutputs(err))
					log.warn("%s failed, see %s: %s", job, job.getErr().getAbsolutePath(), err);
			}
			new MappingStage(stw);
			boolean torun = false;
			for (WorkflowJobDefinition job : w.getJobs()) {
				if (job.getStatus() != JobStatus.WAITING)
					continue;
				// Outputs already on disk make a job READY without running; torun then forces
				// another pass so successors can be added. Missing inputs just leave it waiting.
				if (job.readyFromDisk() || !job.inputsPresent(new StringBuffer())) {
					torun |= job.getStatus() == JobStatus.READY;
					continue;
				}
				torun = true;
				// Once the manager refuses, the remaining jobs wait for a later pass; torun is
				// already true, so the loop goes on.
				if (!sm.canSubmit())
					break;
				StringBuffer err = new StringBuffer();
				Pair<String, Integer> id = sm.submit(job, job.getExecutorResources(), err);
				// A failed submit leaves the job in ERROR; only WAITING jobs are submitted, so it
				// is not tried again.
				job.setStatus(id == null ? JobStatus.ERROR : JobStatus.PENDING);
				if (id == null)
					log.warn("could not submit %s: %s", job, err);
				else
					submitted.put(job, id);
			}
			// The loop ends when nothing is in the queue and this pass neither submitted a job nor
			// found one ready from disk.
			if (submitted.isEmpty() && !torun)
				break;
			Thread.sleep(poll);
		}
		for (JobStatus s : JobStatus.values())
			log.info("%d jobs %s", w.getJobs().stream().filter(j -> j.getStatus() == s).count(), s);
	}

	public static void main(String[] args) throws Exception {
		SimpleOptionParser cmd = new SimpleOptionParser("config");
		cmd.setFile("config");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd))
			return;
		// The config file's XML root is the settings element that run reads.
		run(new SAXBuilder().build(cmd.getFile("config")).getRootElement());
	}
}
