package lmu.utils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Command-line options of the form "-name value" and switches "-name". Subclasses declare the
 * options; parseParams fills them from the arguments.
 */
public class OptionParser {
	LinkedHashSet<String> names = new LinkedHashSet<String>();
	HashSet<String> switches = new HashSet<String>();
	HashSet<String> optional = new HashSet<String>();
	HashSet<String> files = new HashSet<String>();
	HashSet<String> ints = new HashSet<String>();
	HashMap<String,String> defaults = new HashMap<String,String>();
	HashMap<String,String> values = new HashMap<String,String>();

	/** the first problem with the parsed values, or null */
	String check(boolean check_required, boolean check_files) {
		for(String n : names) {
			String v = values.getOrDefault(n, defaults.get(n));
			if(v == null) {
				if(check_required && !switches.contains(n) && !optional.contains(n)) return "missing required option -" + n;
				continue;
			}
			if(ints.contains(n) && !v.matches("[-+]?\\d+")) return "option -" + n + " needs an integer, got: " + v;
			if(check_files && files.contains(n) && !new File(v).exists()) return "file for -" + n + " not found: " + v;
		}
		return null;
	}
	String usage() {
		StringBuilder sb = new StringBuilder();
		for(String n : names) {
			boolean opt = switches.contains(n) || optional.contains(n) || defaults.containsKey(n);
			sb.append(opt ? "\t[-" : "\t-").append(n);
			if(!switches.contains(n)) sb.append(files.contains(n) ? " <file>" : ints.contains(n) ? " <int>" : " <value>");
			if(defaults.containsKey(n)) sb.append(" (default: ").append(defaults.get(n)).append(")");
			sb.append(opt ? "]\n" : "\n");
		}
		return sb.toString();
	}

	/**
	 * Reads "-name value" pairs and "-name" switches; -h or -help prints the usage.
	 * @param print_usage print the usage after an error
	 * @param allow_unknown skip options no parser declares instead of failing
	 * @param check_required fail when a required option (not optional, no default, no switch) is missing
	 * @param check_files fail when a file option names no existing file
	 * @return false after an error or help, which is printed to stderr; the caller returns then
	 */
	public static boolean parseParams(String[] args, boolean print_usage, boolean allow_unknown, boolean check_required, boolean check_files, OptionParser... parsers) {
		String err = null;
		for(int i = 0; i < args.length && err == null; i++) {
			String n = args[i].startsWith("-") ? args[i].substring(1) : null;
			if("h".equals(n) || "help".equals(n)) {
				err = "";
				break;
			}
			OptionParser p = null;
			for(OptionParser op : parsers) {
				if(n != null && op.names.contains(n)) p = op;
			}
			if(p == null) {
				if(!allow_unknown) err = "unknown option: " + args[i];
			} else if(p.switches.contains(n)) {
				p.values.put(n, "true");
			} else if(i + 1 < args.length) {
				p.values.put(n, args[++i]);
			} else {
				err = "option -" + n + " needs a value";
			}
		}
		for(int i = 0; i < parsers.length && err == null; i++) {
			err = parsers[i].check(check_required, check_files);
		}
		if(err == null) return true;
		if(err.length() > 0) System.err.println(err);
		if(print_usage || err.length() == 0) {
			System.err.println("options:");
			for(OptionParser op : parsers) System.err.print(op.usage());
		}
		return false;
	}

	/** as above, checking that file options name existing files */
	public static boolean parseParams(String[] args, boolean print_usage, boolean allow_unknown, boolean check_required, OptionParser... parsers) {
		return parseParams(args, print_usage, allow_unknown, check_required, true, parsers);
	}
}
