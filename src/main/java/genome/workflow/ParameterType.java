package genome.workflow;

/**
 * Kind of a job parameter: paths (FILE, DIRECTORY, FILELIST_FILE: a file listing other files) hold
 * an (area, relative path) pair, INTEGER and STRING hold their value.
 */
public enum ParameterType {
	FILE, DIRECTORY, FILELIST_FILE, INTEGER, STRING
}
