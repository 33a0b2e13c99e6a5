/*
 * Attaches a writer appender with the pattern "%level %m%n" to the root logger and logs through
 * LogConfig's Logger. It checks printf-style formatting, filtering by level and refusal of an
 * unknown level name. finally removes the appender by its name, "test", and restores the previous
 * level, so other tests keep their logging.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.Test;

public class LoggerTest {
	@Test
	public void formatsPercentStyleAtTheLevelSet() {
		StringWriter sw = new StringWriter();
		WriterAppender app = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%level %m%n").build(), null, sw, "test", false, true);
		app.start();
		LoggerContext ctx = (LoggerContext)LogManager.getContext();
		ctx.getConfiguration().getRootLogger().addAppender(app, null, null);
		Logger log = LogConfig.getLogger();
		String old = log.getLevelName();
		try {
			log.setLevel("info");
			log.info("n=%d", 5);
			log.info("%s %s %s", "a", 1, 2.5);
			// Below the info level, so it must not appear in the output.
			log.debug("hidden %d", 1);
			// With no arguments, "100%" is printed as it stands, and the print stream passes "50%
			// done" unformatted.
			log.warn("100%");
			log.getPrintStream("info").println("50% done");
			log.setLevel(Logger.LOGLEVEL.DEBUG);
			log.debug("shown %s", "x");
			assertEquals("debug", log.getLevelName());
			try {
				// An unknown name throws, with a message that starts with the name.
				log.setLevel("verbose");
				fail();
			} catch(RuntimeException e) {
				assertTrue(e.getMessage().startsWith("unknown loglevel: verbose"));
			}
			assertEquals("INFO n=5\nINFO a 1 2.5\nWARN 100%\nINFO 50% done\nDEBUG shown x\n", sw.toString());
		} finally {
			ctx.getConfiguration().getRootLogger().removeAppender("test");
			log.setLevel(old);
		}
	}
}
