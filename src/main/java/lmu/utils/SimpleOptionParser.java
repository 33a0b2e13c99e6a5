package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;

/**
 * Declares options by name; each is required unless it is a switch, optional or has a default.
 */
public class SimpleOptionParser extends OptionParser {
	public SimpleOptionParser(String... names) {
		Collections.addAll(this.names, names);
	}
	/** files that must exist */
	public void setFile(String... names) { Collections.addAll(files, names); }
	public void setSwitches(String... names) { Collections.addAll(switches, names); }
	public void setOptional(String... names) { Collections.addAll(optional, names); }
	public void setInt(String name) { ints.add(name); }
	public void setDefault(String name, String value) { defaults.put(name, value); }

	/** the given value, else the default */
	public String getValue(String name) { return values.getOrDefault(name, defaults.get(name)); }
	public int getInt(String name) { return Integer.parseInt(getValue(name)); }
	public File getFile(String name) {
		String v = getValue(name);
		return v == null ? null : new File(v);
	}
	public String getOptionalValue(String name, String default_value) {
		String v = getValue(name);
		return v == null ? default_value : v;
	}
	/** whether the option or switch was given */
	public boolean isOptionSet(String name) { return values.containsKey(name); }
	public boolean isSet(String name) { return isOptionSet(name); }
	/** files to write */
	public void setOutFile(String... names) { Collections.addAll(this.names, names); }
	public PrintWriter getWriter(String name) { return FileUtils.getWriter(getFile(name)); }
	public void setInt(String... names) { Collections.addAll(ints, names); }
	/** a writer to the file given, or null if the option is not set */
	public PrintWriter getOptionalWriter(String name) {
		File f = getFile(name);
		return f == null ? null : FileUtils.getWriter(f);
	}
	HashSet<String> dirs = new HashSet<String>();
	/** directories, created when given and missing */
	public void setDir(String... names) { Collections.addAll(dirs, names); }
	@Override
	String check(boolean check_required, boolean check_files) {
		String err = super.check(check_required, check_files);
		for(String d : dirs) if(err == null && values.containsKey(d)) new File(values.get(d)).mkdirs();
		return err;
	}
	/** the file given, or null if the option is not set */
	public File getOptionalFile(String name) { return getFile(name); }
}
