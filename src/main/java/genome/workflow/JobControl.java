package genome.workflow;

import java.io.File;

import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;

/**
 * Holds a workflow with the path manager of its areas. Paths are (area, relative path) pairs; the
 * area key is a DIRTYPE name, and job attributes are tags named by ATTRIBS.
 */
public class JobControl {
	public enum DIRTYPE {
		INPUT, WORKING, OUTPUT, LOGS;

		public String getName() {
			return name().toLowerCase();
		}
	}

	public enum ATTRIBS {
		SAMPLE, MAPPER, COMMAND;

		public String getName() {
			return name().toLowerCase();
		}
	}

	Workflow w;
	RelativeFileProvider pm;

	public JobControl(RelativeFileProvider pm) {
		this.pm = pm;
		this.w = new Workflow(pm);
	}

	public Workflow getWorkflow() {
		return w;
	}

	public RelativeFileProvider getPathManager() {
		return pm;
	}

	public static UPair<String> getPath(DIRTYPE type, String relpath) {
		return UPair.createU(type.getName(), relpath);
	}

	public static UPair<String> getPath(RelativeFileProvider pm, DIRTYPE type, String... parts) {
		return getPath(pm, type, false, parts);
	}

	public static UPair<String> getPath(RelativeFileProvider pm, DIRTYPE type, boolean createParentDir,
			String... parts) {
		UPair<String> p = getPath(type, String.join(File.separator, parts));
		if (createParentDir)
			pm.createParentDir(p);
		return p;
	}

	public static void setAttrib(WorkflowJobDefinition wjd, ATTRIBS attrib, String value) {
		wjd.addTag(attrib.getName(), value);
	}
}
