package genome.workflow;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Function;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;

/**
 * The job store of a workflow and its queries. Jobs are found by their COMMAND tag and status; a
 * null status or filter matches all. Tags and values are read live, as they may be set after a
 * job is added.
 */
public class Workflow {
	Logger log = LogConfig.getLogger();
	RelativeFileProvider pm;
	Vector<WorkflowJobDefinition> jobs = new Vector<>();
	int lastid = 0;

	public Workflow(RelativeFileProvider pm) {
		this.pm = pm;
	}

	public WorkflowJobDefinition createEmptyJob() {
		return new WorkflowJobDefinition(this, ++lastid);
	}

	/** a job with the same outputs as an existing one replaces it and is run again */
	public void addJob(WorkflowJobDefinition job) {
		for (WorkflowJobDefinition old : new Vector<>(jobs)) {
			if (!old.getOutputValues().equals(job.getOutputValues()))
				continue;
			log.info("job %d replaces %s", job.getJobId(), old);
			jobs.remove(old);
			job.rerun = true;
		}
		jobs.add(job);
	}

	public Vector<WorkflowJobDefinition> getJobs() {
		return jobs;
	}

	public File getFile(UPair<String> path) {
		return pm.resolve(path);
	}

	Vector<WorkflowJobDefinition> getJobs(JobStatus status, Collection<String> cmds,
			Function<WorkflowJobDefinition, Boolean> filter) {
		Vector<WorkflowJobDefinition> rv = new Vector<>();
		for (WorkflowJobDefinition j : jobs)
			if (cmds.contains(j.getCommandType()) && (status == null || j.getStatus() == status)
					&& (filter == null || filter.apply(j)))
				rv.add(j);
		return rv;
	}

	public Vector<WorkflowJobDefinition> getJobsByCommandType(JobStatus status, String cmd,
			Function<WorkflowJobDefinition, Boolean> filter) {
		return getJobs(status, Collections.singleton(cmd), filter);
	}

	public Vector<WorkflowJobDefinition> getJobsByCommandType(String cmd) {
		return getJobsByCommandType(null, cmd, null);
	}

	public Vector<WorkflowJobDefinition> getReadyJobsByCommandType(String cmd,
			Function<WorkflowJobDefinition, Boolean> filter) {
		return getJobsByCommandType(JobStatus.READY, cmd, filter);
	}

	public Vector<WorkflowJobDefinition> getReadyJobsByCommandType(String cmd) {
		return getJobsByCommandType(JobStatus.READY, cmd, null);
	}

	public Vector<WorkflowJobDefinition> getJobsByCommandTypes(Collection<String> cmds) {
		return getJobs(null, cmds, null);
	}

	public Vector<WorkflowJobDefinition> getReadyJobsByCommandTypes(Collection<String> cmds) {
		return getJobs(JobStatus.READY, cmds, null);
	}

	/**
	 * READY jobs of the predecessor commands that no job of succCmd (passing succFilter) follows
	 * yet. A successor follows when it carries the same values of matchTags, by default the same
	 * sample.
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsWithoutSuccessors(Collection<String> predCmds,
			String succCmd, Function<WorkflowJobDefinition, Boolean> succFilter, String... matchTags) {
		String[] tags = matchTags.length > 0 ? matchTags : new String[] {JobControl.ATTRIBS.SAMPLE.getName()};
		Vector<WorkflowJobDefinition> succs = getJobs(null, Collections.singleton(succCmd), succFilter);
		Vector<WorkflowJobDefinition> rv = new Vector<>();
		for (WorkflowJobDefinition pred : getJobs(JobStatus.READY, predCmds, null)) {
			boolean followed = false;
			for (WorkflowJobDefinition s : succs) {
				boolean same = true;
				for (String t : tags)
					same &= Objects.equals(pred.getTagValue(t), s.getTagValue(t));
				followed |= same;
			}
			if (!followed)
				rv.add(pred);
		}
		return rv;
	}

	public Vector<WorkflowJobDefinition> getReadyJobsWithoutSuccessors(String predCmd, String succCmd,
			Function<WorkflowJobDefinition, Boolean> succFilter, String... matchTags) {
		return getReadyJobsWithoutSuccessors(Collections.singleton(predCmd), succCmd, succFilter, matchTags);
	}

	/** runs action on the job's parameter; a failure puts the job in ERROR */
	public boolean checkFileParamError(WorkflowJobDefinition job, String paramName, Consumer<Parameter> action,
			String what) {
		Parameter p = job.getParameter(paramName);
		try {
			action.accept(p);
			return true;
		} catch (Exception e) {
			String msg = String.format("error: %s at %s from %s", e.getMessage(), what, p.getFile());
			job.setParameterError(p, msg);
			log.warn("%s: %s", job, msg);
			return false;
		}
	}
}
