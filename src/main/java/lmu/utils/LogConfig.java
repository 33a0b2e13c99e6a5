package lmu.utils;

/**
 * Hands out the project's logger. Level and layout come from log4j2.xml; setLevel changes the level
 * at run time.
 */
public class LogConfig {
	static Logger logger;

	public static synchronized Logger getLogger() {
		if(logger == null) logger = new Logger("lmu");
		return logger;
	}
}
