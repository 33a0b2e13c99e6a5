package genome.workflow;

import java.io.File;

import lmu.utils.UPair;

/**
 * One input or output of a job. Path values are (area, relative path) pairs resolved through the
 * workflow's path manager; an optional parameter may stay without value.
 */
public class Parameter {
	WorkflowJobDefinition job;
	String name;
	ParameterType type;
	Object value;
	boolean optional = false;

	Parameter(WorkflowJobDefinition job, String name, ParameterType type) {
		this.job = job;
		this.name = name;
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public Parameter setValue(Object value) {
		this.value = value;
		return this;
	}

	@SuppressWarnings("unchecked")
	public UPair<String> getPath() {
		return (UPair<String>) value;
	}

	public File getFile() {
		return value == null ? null : job.w.getFile(getPath());
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
