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
	/** sets the log level (debug, info, ...); null keeps it */
	public static void configureLog(String level) {
		if(level != null) getLogger().setLevel(level);
	}
	/** the same, and with options a parser for -loglevel, else null */
	public static LogConfig configureLog(String level, boolean options) {
		configureLog(level);
		return options ? new LogConfig() : null;
	}
}
