package genome.workflow;

import genome.workflow.JobControl.ATTRIBS;
import genome.workflow.JobControl.DIRTYPE;
import genome.workflow.executor.ResourceInfo;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FRuntimeException;
import lmu.utils.UPair;

/**
 * One job of a workflow: typed inputs and outputs, tags, the command template with its resources,
 * and a status that follows the executor and the outputs on disk.
 */
public class WorkflowJobDefinition {
	Workflow w;
	int id;
	LinkedHashMap<String, Parameter> inputs = new LinkedHashMap<>();
	LinkedHashMap<String, Parameter> outputs = new LinkedHashMap<>();
	LinkedHashMap<String, String> tags = new LinkedHashMap<>();
	String command;
	ResourceInfo resource;
	JobStatus status = JobStatus.WAITING;
	/** set when this job replaces one with the same outputs: the files on disk are stale then */
	boolean rerun = false;

	WorkflowJobDefinition(Workflow w, int id) {
		this.w = w;
		this.id = id;
	}

	public int getJobId() {
		return id;
	}

	public Map<String, String> getTagsMap() {
		return tags;
	}

	public void addTag(String tag, String value) {
		tags.put(tag, value);
	}

	public String getTagValue(String tag) {
		return tags.get(tag);
	}

	public String getTagValue(String tag, boolean required) {
		String v = tags.get(tag);
		if (v == null && required)
			throw new FRuntimeException("job %d has no tag %s, got: %s", id, tag, tags);
		return v;
	}

	public boolean gotTagWithValue(String tag, String value) {
		return value.equals(tags.get(tag));
	}

	public String getCommandType() {
		return tags.get(ATTRIBS.COMMAND.getName());
	}

	public Parameter addInput(String name, ParameterType type) {
		Parameter p = new Parameter(this, name, type);
		inputs.put(name, p);
		return p;
	}

	public Parameter addOutput(String name, ParameterType type) {
		Parameter p = new Parameter(this, name, type);
		outputs.put(name, p);
		return p;
	}

	public boolean gotParameter(String name) {
		return outputs.containsKey(name) || inputs.containsKey(name);
	}

	/** an output hides an input of the same name (fastqconvert reads and writes "fw") */
	public Parameter getParameter(String name) {
		Parameter p = outputs.containsKey(name) ? outputs.get(name) : inputs.get(name);
		if (p == null)
			throw new FRuntimeException("job %d %s has no parameter %s", id, tags, name);
		return p;
	}

	public Parameter getOutput(String name) {
		Parameter p = outputs.get(name);
		if (p == null)
			throw new FRuntimeException("job %d %s has no output %s", id, tags, name);
		return p;
	}

	HashMap<String, Object> getOutputValues() {
		HashMap<String, Object> rv = new HashMap<>();
		outputs.forEach((n, p) -> rv.put(n, p.value));
		return rv;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setExecutorResources(ResourceInfo resource) {
		this.resource = resource;
	}

	public ResourceInfo getExecutorResources() {
		return resource;
	}

	File getLog(String suffix) {
		return w.getFile(JobControl.getPath(DIRTYPE.LOGS, String.format("job.%d.%s.%s", id, getCommandType(), suffix)));
	}

	public File getOut() {
		return getLog("out");
	}

	public File getErr() {
		return getLog("err");
	}

	static Pattern OPTIONAL_PART = Pattern.compile("\\[([^\\[\\]]*)\\]");
	static Pattern PLACEHOLDER = Pattern.compile("\\$\\{(?:(in|out)\\.)?(\\w+)\\}");

	/**
	 * The command template filled in: ${name} is the parameter of that name (${in.name} and
	 * ${out.name} pick the input or the output), paths as absolute paths; a part in [ ] is left
	 * out when a parameter it names has no value.
	 */
	public String getExec() {
		StringBuffer sb = new StringBuffer();
		Matcher m = OPTIONAL_PART.matcher(command);
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(fill(m.group(1), true)));
		m.appendTail(sb);
		return fill(sb.toString(), false);
	}

	String fill(String template, boolean optional) {
		StringBuffer sb = new StringBuffer();
		Matcher m = PLACEHOLDER.matcher(template);
		while (m.find()) {
			Parameter p = m.group(1) == null ? (gotParameter(m.group(2)) ? getParameter(m.group(2)) : null)
					: (m.group(1).equals("in") ? inputs : outputs).get(m.group(2));
			if (p == null || p.value == null) {
				if (optional)
					return "";
				throw new FRuntimeException("job %d %s: no value for %s in command: %s", id, tags, m.group(), command);
			}
			String v = p.value instanceof UPair ? p.getFile().getAbsolutePath() : p.value.toString();
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** true if each parameter with a value names an existing file, and each without is optional */
	static boolean checkFiles(Collection<Parameter> params, StringBuffer err) {
		boolean ok = true;
		for (Parameter p : params) {
			if (p.value == null) {
				if (!p.optional) {
					err.append(String.format("%s has no value\n", p.name));
					ok = false;
				}
			} else if (p.value instanceof UPair && !p.getFile().exists()) {
				err.append(String.format("%s missing: %s\n", p.name, p.getFile().getAbsolutePath()));
				ok = false;
			}
		}
		return ok;
	}

	public boolean inputsPresent(StringBuffer err) {
		return checkFiles(inputs.values(), err);
	}

	/** READY if every output is there now, else ERROR with the missing ones in err */
	public boolean revalidateOutputs(StringBuffer err) {
		boolean ok = checkFiles(outputs.values(), err);
		status = ok ? JobStatus.READY : JobStatus.ERROR;
		return ok;
	}

	/** the last change of the files (not folders) among params: the newest or the oldest */
	static long lastModified(Collection<Parameter> params, boolean newest) {
		long t = newest ? 0 : Long.MAX_VALUE;
		for (Parameter p : params)
			if (p.value instanceof UPair && p.type != ParameterType.DIRECTORY)
				t = newest ? Math.max(t, p.getFile().lastModified()) : Math.min(t, p.getFile().lastModified());
		return t;
	}

	/**
	 * A job not yet run is READY when its outputs are on disk and no input file is newer, unless it
	 * replaces a job. Called between passes, so that a job added in a pass is not READY in it.
	 */
	public boolean readyFromDisk() {
		if (status == JobStatus.WAITING && !rerun && checkFiles(outputs.values(), new StringBuffer())
				&& lastModified(inputs.values(), true) <= lastModified(outputs.values(), false))
			status = JobStatus.READY;
		return status == JobStatus.READY;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public void setParameterError(Parameter p, String msg) {
		status = JobStatus.ERROR;
	}

	@Override
	public String toString() {
		return String.format("job %d %s %s", id, tags, status);
	}
}
