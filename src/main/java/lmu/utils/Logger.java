/*
 * Wraps a log4j core logger that uses StringFormatterMessageFactory, lets callers choose levels by
 * lowercase names, and offers a PrintStream that turns written lines into log calls. The
 * format-style overloads run String.format themselves and hand a plain string to log4j; the
 * boolean overloads can log the caller stack first. LOGLEVEL maps each name to a log4j Level,
 * getLevelWriter maps it to one of this logger's methods, and LogStream calls that method for each
 * completed line.
 */
package lmu.utils;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class Logger extends org.apache.logging.log4j.core.Logger implements Serializable
{
  /** define the kind of message and its desired loglevel, e.g.:
      debug,trace,info... and treat them all the same */
  public enum LOGLEVEL {
    OFF("off",Level.OFF),
    DEBUG("debug",Level.DEBUG),
    TRACE("trace",Level.TRACE),
    INFO("info",Level.INFO),
    FATAL("fatal",Level.FATAL),
    WARN("warn",Level.WARN),
    ERROR("error",Level.ERROR);

    Level level;
    String name;

    LOGLEVEL(String name, Level level) {
      this.name = name;
      this.level = level;
      // Each constant registers itself in EnumGetter under its name while it is constructed, which
      // is what lets get resolve names such as "debug".
      EnumGetter.add(this.name,this);
    }

    public String getName() { return name; }

    /**
     * Lookup is by the registered name, so "warn" gives WARN. An unknown name throws with the list
     * of registered names instead of returning null.
     */
    public static LOGLEVEL get(String name) {
      LOGLEVEL lev = (LOGLEVEL) EnumGetter.get(name);
      if (null == lev) {
        throw new RuntimeException("unknown loglevel: " + name + " known levels are: " +  EnumGetter.getLookups());
      }
      return lev;
    }
  }

  interface LogLevelWriter {
    public void printf(String str, Object... args);
  }
  /**
   * OFF has no case and gets null; LogStream treats a null writer as dropping every line.
   */
  LogLevelWriter getLevelWriter(LOGLEVEL level) {
    switch (level) {
    case DEBUG:
      return this::debug;
    case TRACE:
      return this::trace;
    case INFO:
      return this::info;
    case FATAL:
      return this::fatal;
    case WARN:
      return this::warn;
    case ERROR:
      return this::error;
    }
    return null;
  }

  /**
   * Buffers written characters and logs each line, without its newline, at the chosen level. Text
   * after the last newline stays buffered, since flush and close are not overridden. Each int is
   * cast to one char, so each byte becomes one character.
   */
  static class LogStream extends OutputStream {

    StringBuilder mBuf = new StringBuilder();
    Logger log;
    LogLevelWriter lw;

    public LogStream(Logger out, LOGLEVEL level) {
      log = out;
      lw = log.getLevelWriter(level);
    }
    public void write(int ichar) {
      char c = (char)ichar;
      if ('\n' == c) {
        if (null != lw) lw.printf("%s", mBuf.toString());
        mBuf.setLength(0);
        return;
      }
      mBuf.append(c);
    }
  }

  /**
   * The name must be a LOGLEVEL name; getPrintStream("info") logs every println at INFO.
   */
  public PrintStream getPrintStream(String loglevel) {
    LOGLEVEL level = LOGLEVEL.get(loglevel);
    return new PrintStream(new LogStream(this,level));
  }


  /**
   * The fully qualified name of this class.
   */
  private static final String FQCN = Logger.class.getName();


  /**
   * Returns the log4j Logger with the given name.
   * @return The log4j Logger.
   */
  public static org.apache.logging.log4j.Logger getLogger(final String loggername)
  {
    return LogManager.getLogger(loggername);
  }

  /**
   * Compares by identity with each LOGLEVEL's Level and returns the first match's name; a level
   * outside the enum, such as Level.ALL, gives null.
   */
  public String getLevelName() {
    Level log4jlevel = getLevel();

    for(LOGLEVEL loglevel : LOGLEVEL.values()) {
      if(log4jlevel == loglevel.level) {
        return loglevel.getName();
      }
    }
    return null;
  }

  public Logger() {
    this("unnamed");
  }

  public Logger(final String loggername) {
    // The cast needs LogManager.getContext() to return a core LoggerContext, that is, log4j-core
    // must be the active implementation.
    super(((LoggerContext)LogManager.getContext()),loggername,org.apache.logging.log4j.message.StringFormatterMessageFactory.INSTANCE);
  }

  public Logger(org.apache.logging.log4j.core.Logger logger) {
    // Reuses the context and name of an existing core logger but sets this class's message
    // factory.
    super(logger.getContext(),logger.getName(),org.apache.logging.log4j.message.StringFormatterMessageFactory.INSTANCE);
  }

  @Override
  public void info(final Object message) {
    super.info(message);
  }

  @Override
  public void info(final String message) {
    super.info(message);
  }

  public void info(Throwable e) {
    super.info(ExceptionManager.getStackTrace(e));
  }

  @Override
  public void info(String format, Object... args) {
    // String.format runs before log4j checks the level, so its cost is paid even when INFO is
    // disabled.
    super.info(String.format(format, args));
  }

  @Override
  public void debug(final Object message) {
    super.debug(message);
  }

  @Override
  public void debug(final String message) {
    super.debug(message);
  }

  public void debug(Throwable e) {
    super.debug(ExceptionManager.getStackTrace(e));
  }

  @Override
  public void debug(String format, Object... args) {
    debug(false,format,args);
  }

  /** print message, if callerflag is set print the caller stack first */
  public void debug(boolean callerflag, String format, Object... args) {
    // Returning early skips both the caller stack lookup and String.format when DEBUG is off.
    if (!isDebugEnabled())return;
    if (callerflag) {
      super.debug(ExceptionManager.logCallerStack());
    }
    // A null args array logs format unchanged, without String.format.
    if (null == args) {
      super.debug(format);
      return;
    }
    super.debug(String.format(format, args));
  }

  @Override
  public void trace(final Object message) {
    super.trace(message);
  }

  @Override
  public void trace(final String message) {
    super.trace(message);
  }

  public void trace(Throwable e) {
    super.trace(ExceptionManager.getStackTrace(e));
  }

  @Override
  public void trace(String format, Object... args) {
    trace(false,format,args);
  }

  /** print message, if callerflag is set print the caller stack first */
  public void trace(boolean callerflag, String format, Object... args) {
    if (!isTraceEnabled()) return;
    if (callerflag) {
      super.trace(ExceptionManager.logCallerStack());
    }
    super.trace(String.format(format, args));
  }

  @Override
  public void fatal(final Object message) {
    super.fatal(message);
  }

  @Override
  public void fatal(final String message) {
    super.fatal(message);
  }

  public void fatal(Throwable e) {
    super.fatal(ExceptionManager.getStackTrace(e));
  }

  @Override
  public void fatal(String format, Object... args) {
    fatal(false,format,args);
  }

  /** print message, if callerflag is set print the caller stack first */
  public void fatal(boolean callerflag, String format, Object... args) {
    // There is no enabled check here, so the caller stack and the formatted string are built even
    // when FATAL is off; error and warn do the same.
    if (callerflag) {
      super.fatal(ExceptionManager.logCallerStack());
    }
    super.fatal(String.format(format, args));
  }

  @Override
  public void error(final String message) {
    super.error(message);
  }

  public void error(Throwable e) {
    super.error(ExceptionManager.getStackTrace(e));
  }

  @Override
  public void error(String format, Object... args) {
    error(false,format,args);
  }

  /** print message, if callerflag is set print the caller stack first */
  public void error(boolean callerflag, String format, Object... args) {
    if (callerflag) {
      super.error(ExceptionManager.logCallerStack());
    }
    super.error(String.format(format, args));
  }

  @Override
  public void error(final Object message) {
    super.error(message);
  }

  @Override
  public void warn(final String message) {
    super.warn(message);
  }

  public void warn(Throwable e) {
    super.warn(ExceptionManager.getStackTrace(e));
  }

    /** print message, if callerflag is set print the caller stack first */
  public void warn(boolean callerflag, String format, Object... args) {
    if (callerflag) {
      super.warn(ExceptionManager.logCallerStack());
    }
    super.warn(String.format(format, args));
  }

    @Override
  public void warn(String format, Object... args) {
    warn(false,format,args);
  }

  @Override
  public void warn(final Object message) {
    super.warn(message);
  }

  /** set the level by its name (see LOGLEVEL) */
  public void setLevel(String newLevel) {
    // An unknown name throws from LOGLEVEL.get before the current level is touched.
    LOGLEVEL newloglevel = LOGLEVEL.get(newLevel);
    super.setLevel(newloglevel.level);
  }

  /** set the given level */
  public void setLevel(LOGLEVEL newLevel) {
    super.setLevel(newLevel.level);
  }


}
