package lmu.utils;

/**
 * Hands out the project's logger. Level and layout come from log4j2.xml; setLevel changes the level
 * at run time.
 */
public class LogConfig extends OptionParser {
	static Logger logger;

	public static synchronized Logger getLogger() {
		if(logger == null) logger = new Logger("lmu");
		return logger;
	}

	/** the option -loglevel (debug, info, warn, ...) */
	public LogConfig() {
		names.add("loglevel");
		optional.add("loglevel");
	}
	@Override
	String check(boolean check_required, boolean check_files) {
		if(values.containsKey("loglevel")) getLogger().setLevel(values.get("loglevel"));
		return super.check(check_required, check_files);
	}
}
