/*
 * Drives an external R interpreter from Java. Each instance is a thread that launches R from the
 * configured path and parameters, sends commands through a writer thread on R's stdin, and
 * collects stderr, stdout and a results file through reader threads. invokeCommand wraps each
 * command so that R sinks its output into a temp file and then prints a random token. It polls the
 * stderr buffer for error lines and the results buffer for that token, then returns the output
 * without the token, or calls the timeout handler. Static helpers build R source text from Java
 * values and parse printed R output back into strings, doubles, maps and tables. A static list
 * tracks live sessions so all of them can be destroyed together.
 */
package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs as its own thread. The constructor calls start(), and run() launches R, while every command
 * call blocks on startObject until that launch has happened.
 */
public class Rsession extends Thread {

	public static class TimeoutException extends RuntimeException {

		public TimeoutException(int miliseconds, String message) {
			// The message is built from the elapsed limit plus an optional detail. For example,
			// (2000, null) gives "timeout after 2000 ms".
			super(message != null ? String.format("timeout after %d ms: %s", miliseconds, message) : String.format("timeout after %d ms",
					miliseconds));
		}

	}

	/**
	 * Temp .R file that commands are written to when useFile is true. It is then executed with
	 * source() and is marked for deletion when the JVM exits.
	 */
	File commandFile;
	/**
	 * Temp file that R's sink() writes into and that resOut reads. gotResponse swaps it for a
	 * fresh temp file after each completed response.
	 */
	public File outFile;

	/**
	 * End marker that R prints after each command's output: "$$" plus 20 random characters plus
	 * "$$".
	 */
	String token;


	/**
	 * Default for the invokeCommand overloads that take no useFile argument.
	 */
	boolean useCommandFile = false;
	/**
	 * Read only by destroy(). It decides whether the command file is kept when the session ends.
	 */
	boolean saveCommandFile = false;

	/**
	 * When not null, invokeCommand appends each command to it after wrapping. null means recording
	 * is off.
	 */
	Vector<String> current_buffer = null;


	/**
	 * Every session is added here by its constructor. destroy() or a failed start removes it.
	 */
	static LinkedList<Rsession> activeSessions = new LinkedList<Rsession>();

	/**
	 * Passing true always starts a new empty buffer, which discards anything recorded before.
	 * Passing false turns recording off.
	 */
	public void activateCommandBuffer(boolean active) {
		if (active)
			current_buffer = new Vector<String>();
		else current_buffer = null;
	}
	
	public Vector<String> getCommandBuffer() {
		return current_buffer;
	}
	
	/**
	 * Does nothing while recording is off.
	 */
	public void clearCommandBuffer() {
		if (current_buffer == null) return;
		current_buffer.clear();
	}

	/**
	 * Called when invokeCommand's polling runs past its timeout. It receives the timeout in ms and
	 * a null message.
	 */
	public static interface TimeOutHandler {
		public void handle(int timeout, String string);
	}

	/**
	 * By default a timeout throws, so invokeCommand does not return normally.
	 */
	TimeOutHandler timeoutHandler = new TimeOutHandler() {

		@Override
		public void handle(int timeout, String string) {
			throw new TimeoutException(timeout, string);
		}
	};

	public void setUseCommandFile(boolean useCommandFile) {
		this.useCommandFile = useCommandFile;
	}
	
	public static void destroyAllActiveSessions() {
		// Iterates over a copy because each destroy() removes the session from activeSessions.
		// Removing from the LinkedList while iterating it directly would throw
		// ConcurrentModificationException.
		for (Rsession s : new Vector<Rsession>(activeSessions)) s.destroy();
	}

	/**
	 * Overwrites the target. Returns silently when the command file does not exist, for example
	 * after clearCommandFile().
	 */
	public void saveCommandFile(File f) {
		if (!commandFile.exists())
			return;
		try {
			Files.copy(commandFile.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to copy file " + commandFile.getAbsolutePath() + " to " + f.getAbsolutePath());
		}
	}

	/**
	 * Thread that gathers characters from a stream or file into buff. buff is also the lock:
	 * invokeCommand reads and clears it while holding that same monitor.
	 */
	static class OutputReader extends Thread {
		Logger log = LogConfig.getLogger();
		boolean stopped = false;
		StringBuffer buff = new StringBuffer();
		InputStream is;
		InputStreamReader isr;
		Exception exc;
		String name;
		BufferedReader bfr;
		boolean append;
		/**
		 * Set only in file mode. The reader is then opened lazily, once the file exists.
		 */
		File infile = null;

		/**
		 * File mode: bfr stays null until run() sees that infile exists.
		 */
		public OutputReader(File infile, String name, boolean append) {
			this.is = is;
			this.append = append;
			this.name = name;
			this.infile = infile;
		}

		/**
		 * Stream mode: wraps the process stream in a buffered reader right away.
		 */
		public OutputReader(InputStream is, String name, boolean append) {
			this.is = is;
			this.append = append;
			isr = new InputStreamReader(is);
			bfr = new BufferedReader(isr);
			this.name = name;
		}

		public OutputReader(BufferedReader bfr, String name, boolean append) {
			this.bfr = bfr;
			this.append = append;
			this.name = name;
		}

		/**
		 * Characters are read only while the reader is ready, under the buffer lock, and waiters
		 * are notified when something arrived. In file mode it polls every 10 ms until the file
		 * exists, and it waits 1 ms, releasing the lock, when nothing arrived. With append false,
		 * characters are read and thrown away, which still drains the pipe so R cannot block on a
		 * full stream.
		 */
		public void run() {
			log.debug("output reader for " + name + " started");
			try {
				while (!stopped) {

					synchronized (buff) {
						// Opening the file here lets a file created after the thread starts still
						// be read. gotResponse later replaces bfr directly, while holding the same
						// buff lock.
						if (infile != null && bfr == null) {
							if (!infile.exists()) {
								log.debug("infile : %s not yet created\n", infile);
								sleep(10);
								continue;
							}
							bfr = new BufferedReader(new FileReader(infile));
						}
						int count = 0;
						while (bfr.ready()) {
							int j = bfr.read();
							// End of input only ends this batch. The outer loop keeps polling
							// while not stopped, so data written later can still be read.
							if (j == -1)
								break;
							if (append)
								buff.append((char) j);
							count++;
						}
						if (count > 0) {
							log.trace(String.format("%s current buff: %s\n", name, buff.toString()));
							buff.notify();
						} else buff.wait(1);
					}
				}
				if (bfr != null)
					bfr.close();
			} catch (InterruptedException e) {
				// A read failure or interrupt is stored in exc, and the thread ends.
				exc = e;
			} catch (IOException e) {
				exc = e;
			}
			log.debug("output reader for " + name + " terminated");
		}
	}

	/**
	 * Single consumer thread that writes queued command strings to R's stdin in FIFO order.
	 * commands is both the queue and the lock.
	 */
	static class InputWriter extends Thread {
		Logger log = LogConfig.getLogger();
		OutputStream os;
		boolean stopped = false;
		LinkedList<String> commands = new LinkedList<String>();
		Writer writer;
		IOException exc;

		public InputWriter(OutputStream os) {
			this.os = os;
			writer = new OutputStreamWriter(os);
		}

		/**
		 * Producer side: the notify wakes the writer if it is waiting. An empty string is queued
		 * by destroy() and run() just to wake the writer so it sees stopped.
		 */
		public void setCmd(String cmd) {
			synchronized (commands) {
				log.debug("place new command: " + cmd);
				commands.add(cmd);
				commands.notify();
			}
		}

		public void run() {
			try {
				log.debug("input writer started");
				// Keeps draining after stopped is set, so commands already queued, such as
				// q(save='no'), are still written.
				while (!stopped || commands.size() > 0) {
					synchronized (commands) {
						if (commands.size() > 0) {
							String cmd = commands.poll();
							log.debug("place command: " + cmd);
							writer.write(cmd);
							// Flushing is needed so R sees the command at once instead of it
							// sitting in the OutputStreamWriter's buffer.
							writer.flush();
						} else {
							try {
								commands.wait();
							} catch (InterruptedException e) {
								// An interrupt while idle ends the writer thread.
								break;
							}
						}
					}
				}
				log.debug("input writer  terminated");
			} catch (IOException e) {
				exc = e;

			}
		}

	}

	/**
	 * Makes destroy() idempotent.
	 */
	boolean destroyed = false;
	Process process = null;

	OutputReader stderr = null;
	OutputReader resOut = null;
	OutputReader stdout = null;
	InputWriter stdin = null;

	/**
	 * R's exit code, set by run() once the process ends.
	 */
	int errcode = 0;

	/**
	 * Creates the two temp files and the token, starts the launcher thread and registers the
	 * session. Temp file failures go to ExceptionManager. The first invokeCommand blocks until
	 * run() has launched R.
	 */
	public Rsession() {

		try {
			commandFile = File.createTempFile("commands.",".R");
			commandFile.deleteOnExit();
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to create temporary command file: " + e.getMessage());
		}

		try {
			outFile = File.createTempFile("Rout", ".out");
			outFile.deleteOnExit();
			outFile.createNewFile();
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to create temporary output file: " + e.getMessage());
		}

		token = "$$" + StringUtils.generateRandomString(20) + "$$";
		start();
		activeSessions.add(this);
		// Raises R's print limit so long results are not cut short in the text that the result
		// parsers split apart.
		invokeCommand("options(\"max.print\"=999999999)");
		log.debug("initing new Rsession now there are " + activeSessions.size() + " parallel ones");
	}

	public void destroy() {
		destroy(saveCommandFile);
	}

	/**
	 * Steps run in this order: temp files are deleted, and the session is deregistered. The
	 * command file is then disabled so q() is sent directly, and timeouts are suppressed. After
	 * that the quit command is sent, and the stop flags are set.
	 */
	public void destroy(boolean keepCommandFile) {
		if (destroyed)
			return;
		log.debug("Rsession gets destroyed");
		if (commandFile != null && !keepCommandFile)
			commandFile.delete();
		outFile.delete();
		activeSessions.remove(this);
		setUseCommandFile(false);
		supressTimeout();
		// q() ends R before any token is printed, so this call returns after its 100 ms limit.
		// Because the timeout handler was suppressed above, it returns null instead of throwing.
		invokeCommand("q(save='no')", 100, false);
		stdin.stopped = true;
		stderr.stopped = true;
		resOut.stopped = true;
		stdout.stopped = true;
		// Wakes the writer thread so it checks the stopped flag and exits.
		stdin.setCmd("");

		destroyed = true;
	}

	static public interface Listener {
		public void listen(String message);
	}

	static public interface Handler {
		public void handle(String message);
	}

	Vector<Listener> warnListeners = new Vector<Listener>();
	Vector<Listener> errorListeners = new Vector<Listener>();

	/**
	 * By default warnings are ignored, apart from the listeners.
	 */
	Handler warnHandler = new Handler() {
		@Override
		public void handle(String message) {

		}
	};

	/**
	 * By default an error throws. The exception propagates out of gotError and invokeCommand.
	 */
	Handler errorHandler = new Handler() {

		@Override
		public void handle(String message) {
			ExceptionManager.throwRuntimeException(message);

		}
	};

	public void addWarnListener(Listener l) {
		warnListeners.add(l);
	}

	public void removeWarnListener(Listener l) {
		warnListeners.remove(l);
	}

	public void addErrorListener(Listener l) {
		errorListeners.add(l);
	}

	public void removeErrorListener(Listener l) {
		errorListeners.remove(l);
	}

	public void setWarnHandler(Handler h) {
		warnHandler = h;
	}

	public void setErrorHandler(Handler h) {
		errorHandler = h;
	}

	public void setTimeOutHandler(TimeOutHandler thandler) {
		timeoutHandler = thandler;
	}

	/**
	 * Replaces the handler with a no-op, so a timed-out invokeCommand returns null instead of
	 * throwing. This lasts until setTimeOutHandler is called.
	 */
	public void supressTimeout() {
		timeoutHandler = new TimeOutHandler() {
			@Override
			public void handle(int timeout, String string) {
			}
		};
	}

	/**
	 * Scans stderr line by line. A line starting with "warn" (any case) goes only to
	 * handleWarning. A line starting with "Fehler" or "error", or containing "Execution halted",
	 * sets the result to true. It then passes the whole stderr text to errorHandler and the line
	 * to each error listener. All other lines, error lines included, then reach handleWarning.
	 * With the default handler, the first error line throws and ends the scan.
	 */
	boolean gotError(StringBuffer buff) {

		if (buff.length() == 0)
			return false;
		log.debug("error message: " + buff);
		String[] out = buff.toString().split("\n");
		boolean gotErr = false;
		for (String line : out) {
			if (line.length() >= 4 && line.substring(0, 4).equalsIgnoreCase("warn")) {
				handleWarning(line);
				continue;
			} else if ((line.length() >= 6 && line.substring(0, 6).equalsIgnoreCase("Fehler"))
					|| (line.length() >= 5 && line.substring(0, 5).equalsIgnoreCase("error")) || line.contains("Execution halted")) {
				gotErr = true;
				errorHandler.handle(StringUtils.join("\n", out));
				for (Listener listener : errorListeners) {
					listener.listen(line);
				}
			}
			handleWarning(line);

		}

		return gotErr;
	}

	/**
	 * Skips the notices R writes to stderr when it loads a package, so they do not reach warning
	 * handlers.
	 */
	private void handleWarning(String line) {
		if (line.contains("Loading required package:"))
			return;
		warnHandler.handle(line);
		for (Listener listener : warnListeners) {
			listener.listen(line);
		}
	}

	/**
	 * Returns null until the buffer ends with the token. On a match it closes the reader, deletes
	 * outFile and makes a fresh temp file, then points resOut at it, so the next sink starts empty
	 * and old output is not read again. The caller holds the resOut.buff lock, which keeps the
	 * reader thread from using bfr during the swap.
	 */
	String gotResponse(StringBuffer buff) {
		String resp = buff.toString();
		if (resp.length() > 0) {
			log.debug("test response for " + resp);
		}
		if (!resp.endsWith(token))
			return null;
		try {
			resOut.bfr.close();
			outFile.delete();
			outFile = File.createTempFile("Rout.", ".out");
			outFile.deleteOnExit();
			resOut.bfr = new BufferedReader(new FileReader(outFile));
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("error while clearing out file");
			e.printStackTrace();
		}
		// The "$" characters are escaped because replaceAll takes a regex. For example, "[1]
		// 2\n$$…$$" becomes "[1] 2\n".
		return resp.replaceAll(token.replace("$", "\\$"), "");
	}

	Logger log = LogConfig.getLogger();

	boolean started = false;
	/**
	 * Handshake object between run() and invokeCommand. started is read and written only while
	 * holding it.
	 */
	Object startObject = new Object();

	/**
	 * These overloads fill in default_timeout, useCommandFile and append=false before reaching the
	 * four-argument version.
	 */
	public String invokeCommand(String cmd) {
		return invokeCommand(cmd, useCommandFile);
	}

	public String invokeCommand(String cmd, boolean useFile) {
		long time = System.currentTimeMillis();
		String r = invokeCommand(cmd, default_timeout, useFile);
		log.trace("TIME: " + (System.currentTimeMillis() - time) + " for command " + cmd);
		return r;
	}

	public String invokeCommand(String cmd, boolean useFile, boolean append) {
		return invokeCommand(cmd, default_timeout, useFile, append);
	}

	public String invokeCommand(String cmd, int timeout) {
		return invokeCommand(cmd, timeout, useCommandFile);
	}

	public String invokeCommand(String cmd, int timeout, boolean useFile) {

		return invokeCommand(cmd, timeout, useFile, false);

	}

	/**
	 * Used only to number commands in the log.
	 */
	int commandCount = 0;

	/**
	 * Empties all three buffers so the next command starts clean. Returns its argument unchanged.
	 */
	String finishCommand(String out) {
		stdout.buff.setLength(0);
		stderr.buff.setLength(0);
		resOut.buff.setLength(0);
		return out;
	}

	/**
	 * Turns backslashes into forward slashes so Windows paths can sit inside R string literals
	 * without escape processing. For example, C:\tmp\a.R becomes C:/tmp/a.R.
	 */
	public static String wescape(String s) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\')
				buff.append(c);
			else buff.append("/");
		}
		return buff.toString();
	}

	/**
	 * Synchronized, so each session runs one command at a time. Returns the output without the
	 * token, the stderr text if an error was seen and the handler did not throw, or null after a
	 * timeout once the handler returns. An empty command returns "" without contacting R.
	 */
	public synchronized String invokeCommand(String cmd, int timeout, boolean useFile, boolean append) {

		log.debug("invoke command of size. %d usefile: %s append: %s outfile: %d outbuffer length: %d",
				cmd.length(), useFile, append, outFile.length(), resOut != null && resOut.buff != null ? resOut.buff.length() : -1);

		// Strips at most one trailing newline, then one trailing semicolon. For example, "x;\n"
		// becomes "x", so the ";\n" added below does not double up.
		if (cmd.endsWith("\n")) cmd = cmd.substring(0, cmd.length() - 1);
		if (cmd.endsWith(";")) cmd = cmd.substring(0, cmd.length() - 1);
		
		if (cmd.length() == 0)
			return "";
		// Wraps the command for output capture. For "m", R receives a sink to outFile, then "m;",
		// then a cat of the token, then sink(). The token therefore lands at the end of outFile
		// only after the command's own output.
		if (!append)
			cmd = "sink(file=\"" + wescape(outFile.getAbsolutePath()) + "\",append=F);\n" + cmd
				+ ";\n" + "cat(\"" + token + "\");\n" + "sink();\n";
		// The buffer records the wrapped text, before it is turned into a source() call below.
		if (current_buffer != null)
			current_buffer.add(cmd);
		if (append) {
			log.debug("append command");
		}
		else log.debug("invoke command: >%s<", cmd);
		// Writes the command to commandFile, overwriting it unless append is true, then sends
		// source(path) in its place. With append true, nothing is run and the token is returned at
		// once. The file is meant to be run later by executeCommandFile.
		if (useFile) {
			log.debug(commandFile.getAbsolutePath() + " command: \"" + cmd + "\"");
			try {
				PrintWriter out = new PrintWriter(new FileWriter(commandFile, append));
				out.println(cmd);
				out.close();
				log.debug("current command file size: %d", commandFile.length());
				cmd = "source(" + quote(wescape(commandFile.getAbsolutePath())) + ")";
				if (append)
					return token;
			} catch (IOException e) {
				ExceptionManager.throwRuntimeException("unable to write to command file" + commandFile.getAbsolutePath());
			}
			log.debug("will invoke command: %s\non file content:\n%s\n", cmd, FileUtils.getContentBuffer(commandFile).toString());
		}
		log.debug("invoke command: >" + cmd + "<");

		// Waits until run() has launched R and the stream threads. started is set and notified
		// under the same lock, so a notify cannot slip between the check and the wait. An
		// interrupt makes this return null. If R could not be launched, this throws.
		synchronized (startObject) {
			if (!started) {
				try {
					startObject.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		// stdin stays null only when run() could not start R. run() notifies this waiter and
		// throws in its own thread.
		if (stdin == null) {
			activeSessions.remove(this);
			throw new RuntimeException("R could not be started: " + RPath.getAbsolutePath() + " " + params);
		}

		synchronized (startObject) {

			// Clears stale text, such as late stderr output from an earlier command, so it is not
			// taken as this command's result.
			synchronized (resOut.buff) {
				if (resOut.buff.length() > 0) {
					log.debug("buffer before commmand: " + cmd);
				}
				resOut.buff.setLength(0);
			}

			synchronized (stderr.buff) {
				stderr.buff.setLength(0);
			}

			synchronized (stdout.buff) {
				stdout.buff.setLength(0);
			}

			log.debug("set command no %d: %s", commandCount++, cmd);
			log.debug("set command usefile: %s length: %d", commandFile, commandFile == null ? 0 : commandFile.length());
			if (commandFile.exists()) {
			}
			// The trailing newline ends the line for R's input reader.
			stdin.setCmd(cmd + "\n");

			long start = new Date().getTime();
			long end;
			// Polling loop: check for an error, sleep 1 ms, check for the token, sleep again,
			// check the elapsed time. A timeout of zero or less means waiting without limit. With
			// 2000, the loop breaks once more than 2000 ms have passed.
			while (true) {
				synchronized (stderr.buff) {
					if (gotError(stderr.buff)) {
						return finishCommand(stderr.buff.toString());
					}
				}
				try {
					// Interrupts are ignored here, and polling goes on.
					Thread.sleep(1);
				} catch (InterruptedException e1) {

				}
				synchronized (resOut.buff) {
					log.trace("check current stdout buff: " + resOut.buff.toString());
					String r;
					if (null != (r = gotResponse(resOut.buff))) {
						long now = new Date().getTime();
						log.debug("ready after command of length: " + cmd.length() + " took: " + (now - start) + " ms ");
						log.debug("got response: " + r);
						log.debug("stdout: %s", stdout.buff.toString());
						log.debug("stderr: %s", stderr.buff.toString());
						log.debug("res: %s", resOut.buff.toString());
						return finishCommand(r);
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {

				}

				end = new Date().getTime();
				if (timeout > 0 && (end - start) > timeout)
					break;
			}
			log.debug("timeout after command of length: " + cmd.length() + " took: " + (end - start) + " ms ");
			log.debug("timeout after command: " + cmd + " took: " + (end - start) + " ms ");
			log.debug("stdout: " + stdout.buff);
			log.debug("stderr: " + stderr.buff);

			// The default handler throws. A replaced or suppressed handler lets the call fall
			// through and return null.
			if (timeoutHandler != null)
				timeoutHandler.handle(timeout, null);

			return finishCommand(null);

		}
	}

	/**
	 * Sources the command file directly, with useFile false so the file is not overwritten. Uses
	 * default_timeout and discards the result.
	 */
	public void executeCommandFile() {
		log.debug("will execute command file with command: \n%s\n", FileUtils.getContentBuffer(commandFile).toString());
		invokeCommand("source(" + quote(wescape(commandFile.getAbsolutePath())) + ")", false);
	}

	/**
	 * Same as executeCommandFile() but with a caller-chosen timeout.
	 */
	public void executeCommandFile(int timeout) {
		log.debug("will execute command file with command: \n%s\n", FileUtils.getContentBuffer(commandFile).toString());
		String cmd = "source(" + quote(wescape(commandFile.getAbsolutePath())) + ")";
		log.debug("cmd is: >%s<\n", cmd);
		invokeCommand(cmd, timeout, false);
	}

	public void clearCommandFile() {
		// Deleted here, the file is created again by the next FileWriter write. Until then,
		// saveCommandFile does nothing.
		commandFile.delete();
	}

	@Override
	public void run() {
		synchronized (startObject) {
			if (started)
				return;
		}

		synchronized (startObject) {
			started = true;
			String Rcmd = RPath.getAbsolutePath() + " " + params;
			try {
				log.debug("start cmd: " + Rcmd);
				// Runtime.exec(String) splits this string on whitespace into the program and its
				// arguments.
				process = Runtime.getRuntime().exec(Rcmd);
				// Reads the sink file, which is where command output actually arrives.
				resOut = new OutputReader(outFile, "results", true);
				stderr = new OutputReader(process.getErrorStream(), "stderr", true);
				stdin = new InputWriter(process.getOutputStream());
				// append false drains R's console output without storing it, so R does not block
				// on a full pipe.
				stdout = new OutputReader(process.getInputStream(), "stdout", false);
				resOut.start();
				stdout.start();
				stderr.start();
				stdin.start();
				log.debug("wait for terminate of " + Rcmd);
			} catch (IOException e) {
				// Wakes a waiting invokeCommand before throwing. It then sees stdin still null and
				// reports that R could not be started.
				startObject.notify();
				throw new RuntimeException("i/o error: " + e.getMessage() + " while running: " + Rcmd);
			}
			started = true;
			startObject.notify();
		}
		try {
			// Blocks until R exits, for example after q(). Then it stops the readers and wakes the
			// writer.
			errcode = process.waitFor();
			stderr.stopped = true;
			stdin.stopped = true;
			resOut.stopped = true;
			stdout.stopped = true;
			stdin.setCmd("");
		} catch (InterruptedException e) {
			// Interrupted while waiting: returns without stopping the helper threads.
			return;
		}
	}

	/**
	 * Set once by init() from r.config and shared by all sessions.
	 */
	static File RPath = null;
	static File RscriptPath = null;
	static File RscriptsWd = null;
	/**
	 * Extra command-line text appended after the R path. Taken from Rparams, with "" as the
	 * default.
	 */
	static String params = "";

	/**
	 * Same as the four-argument version, with the executable check turned on.
	 */
	static File getPath(Properties props, String key, File in) {
		return getPath(props, key, in, true);
	}

	/**
	 * A value starting with the separator or containing ":/" (such as C:/R/bin/R) is used as is.
	 * It must then exist and, when checkExec is set, be executable. Otherwise the value is first
	 * resolved against this class from its parent folder and name, and returned without those
	 * checks. For "bin/R", that is "bin" and "R". If that throws, including a NullPointerException
	 * for a bare name like "R", it falls back to a config lookup by the plain path.
	 */
	public static File getPath(Properties props, String key, File in, boolean checkExec) {

		String path = (String) props.get(key);
		if (path == null) {
			throw new RuntimeException(key + " path not found in " + in.getAbsolutePath());
		}
		File file = null;
		if (path.length() > 0 && (path.charAt(0) == File.separatorChar || path.contains(":/"))) {
			file = new File(path);
		} else {
			try {
				File f = new File(path);
				return ConfigFileGetter.getFile(Rsession.class, f.getParentFile().getName(), f.getName());
			} catch (Exception e) {
				try {
					file = ConfigFileGetter.getFile("", path);
				} catch (ConfigFileGetter.ConfigFileNotFound e1) {
					throw new RuntimeException(key + " : " + path + " not found", e1);
				}
			}
		}
		if (!file.exists()) {
			throw new RuntimeException(key + " : " + file.getAbsolutePath() + " not found");
		}
		if (checkExec && !file.canExecute())
			throw new RuntimeException(key + " : " + file.getAbsolutePath() + " cannot execute");
		return file;
	}

	/**
	 * Runs only until RPath is set. Key R is required and resolved by getPath. Rparams is
	 * optional.
	 */
	public static void init() {
		if (RPath != null)
			return;
		try {
			File f = ConfigFileGetter.getConfigFile(Rsession.class, "r.config");
			Properties props = new Properties();
			try (FileReader fr = new FileReader(f)) {
				props.load(fr);
			}

			RPath = getPath(props, "R", f);
			params = props.getProperty("Rparams", "");

		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage() + " while loading configs for plotting", e);
		} catch (ConfigFileGetter.ConfigFileNotFound e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Timeout in ms used by overloads that take none. It is static, so changing it affects all
	 * sessions.
	 */
	public static int default_timeout = 2000;

	/**
	 * Uses useFile true, so the command file is overwritten with this assignment and then sourced.
	 */
	public void assign(String varName, String expr) {
		invokeCommand(varName + " <- " + expr, default_timeout, true);
	}

	/**
	 * Every assignVector overload turns its input into an Iterator and ends in
	 * assignVector(String, Iterator).
	 */
	public void assignVector(String varName, float[] vec) {
		assignVector(varName, CollectionIterator.getIterator(vec));
	}

	public void assignVector(String varName, int[] vec) {
		assignVector(varName, CollectionIterator.getIterator(vec));
	}

	public void assignVector(String varName, double[] vec) {
		assignVector(varName, CollectionIterator.getIterator(vec));
	}

	public void assignVector(String varName, Collection vec) {
		assignVector(varName, vec.iterator());
	}

	public void assignVector(String varName, Object[] vec) {
		assignVector(varName, new CollectionIterator(vec));
	}

	public void assignVector(String varName, Iterator vec) {
		long time = System.currentTimeMillis();
		String cmd = getAssignVectorCommand(varName, vec);
		long time2 = System.currentTimeMillis();
		invokeCommand(cmd);
		log.trace("building command took: " + (time2 - time) + " overall: " + (System.currentTimeMillis() - time));
	}

	/**
	 * Example: "b" with 1.0 and 4.0 gives "b<-c(1.000e+00, 4.000e+00)".
	 */
	public static String getAssignVectorCommand(String varName, Iterator vec) {
		return varName + "<-" + c(vec);
	}

	/**
	 * Doubles and floats are written as "%.3e", keeping four significant digits. For example,
	 * 3.14159 becomes 3.142e+00.
	 */
	public static String c(Iterator it) {
		return c(it, "%.3e");
	}

	public static String getRdouble(Object o) {
		return getRdouble(o, "%.3f");
	}

	/**
	 * null becomes R's NA, and Double or Float use formatStr. Anything else uses toString
	 * unquoted, so an Integer 4 gives "4" and a String is read by R as code.
	 */
	public static String getRdouble(Object o, String formatStr) {
		String v = null;
		if (o == null)
			v = "NA";
		else if (o instanceof Double || o instanceof Float) {
			v = String.format(formatStr, o);
		} else v = o.toString();
		return v;
	}

	public static String c(Iterator it, String formatStr) {
		// Sets the JVM's default locale to English so String.format writes '.' as the decimal
		// mark, which R needs. This changes the default for the whole JVM.
		Locale.setDefault(Locale.ENGLISH);
		StringBuffer b = new StringBuffer();
		b.append("c(");
		while (it.hasNext()) {
			Object o = it.next();
			String v = getRdouble(o, formatStr);

			// A length of 2 means only "c(" has been written, so the first element goes in without
			// a comma. An empty iterator gives "c()".
			if (b.length() == 2) b.append(v);
			else b.append(", " + v);
		}
		b.append(")");
		return b.toString();
	}

	public static String c(Collection c) {
		// A null collection becomes a single NA.
		if (c== null)
			return "c(NA)";
		return c(c.iterator());
	}

	public static String c(Object[] c) {
		return c(new CollectionIterator(c));
	}

	/**
	 * Each element is wrapped in double quotes. null becomes the quoted text "NA", not R's NA
	 * value.
	 */
	public static String cString(Iterator<String> it) {
		Logger log = LogConfig.getLogger();
		StringBuffer b = new StringBuffer();
		while (it.hasNext()) {
			String s;
			Object o = it.next();
			if (o == null)
				s = "NA";
			else s = o.toString();
			log.trace("command: " + b + " " + s);
			if (b.length() == 0)
				b.append("c(" + quote(s));
			else b.append(", " + quote(s));
		}
		b.append(")");
		return b.toString();
	}

	public static String cString(Collection<String> c) {
		return cString(c.iterator());
	}

	public static String cString(String[] str) {
		return cString(new CollectionIterator(str));
	}

	/**
	 * table is indexed [column][row]. Each column becomes a temporary vector named varName_column,
	 * with non-word characters turned into "_", so "df" and "a b" give df_a_b. These vectors are
	 * combined with data.frame and given row names and column names, and the temporaries are
	 * removed again with rm. The text is returned for a single call.
	 */
	public static String getAssignDataFrameCommand(String varName, Object[][] table,
			String[] colNames, String[] rowNames) {
		StringBuffer buff = new StringBuffer();
		StringBuffer bframe = new StringBuffer();
		bframe.append(varName + "<- data.frame(");
		String[] vars = new String[colNames.length];
		for (int col = 0; col < colNames.length; col++) {
			String varNamei = varName + "_" + colNames[col].replaceAll("\\W", "_");
			vars[col] = varNamei;
			buff.append(getAssignVectorCommand(varNamei, new CollectionIterator<Object>(
					table[col]))
					+ ";\n");
			// The trailing comma is followed by the row.names argument appended after the loop.
			bframe.append(varNamei + ",");
		}
		bframe.append("row.names=" + cString(rowNames) + ");\n");
		buff.append(bframe.toString());
		buff.append("colnames(" + varName + ")<-" + cString(colNames) + ";\n");
		for (String var : vars)
			buff.append("rm(" + var + ");\n");

		return buff.toString();
	}

	/**
	 * Sends the whole generated script as one command, using the default useCommandFile setting.
	 */
	public void assignDataFrame(String varName, Object[][] table, String[] colNames,
			String[] rowNames) {
		String cmd = getAssignDataFrameCommand(varName, table, colNames, rowNames);
		log.debug(cmd);
		invokeCommand(cmd);
	}

	/**
	 * Each Vector is sent as its own R vector, one round trip each, and then joined with rbind.
	 * Each Vector therefore becomes a row: colNames are applied as row names and rowNames as
	 * column names. If colNames is null, V0, V1, … are used. The first element is read before
	 * checking, so table must not be empty. The loop stops at the shorter of table and colNames.
	 */
	public void assignDataFrame(String varName, Collection<Vector> table,
			Collection<String> colNames, Collection<String> rowNames) {
		if (colNames == null) {
			colNames = new Vector<String>();
			for (int i = 0; i < table.size(); i++) {
				colNames.add("V" + i);
			}
		}

		StringBuffer buff = new StringBuffer();
		buff.append(varName + "<- rbind(");
		String[] vars = new String[colNames.size()];
		int i = 0;

		Iterator<Vector> it = table.iterator();
		Iterator<String> colNamesIt = colNames.iterator();
		Vector t = it.next();
		String name = colNamesIt.next();
		String varNamei = varName + "_" + name.replaceAll("\\W", "_");
		vars[i] = varNamei;
		assignVector(varNamei, t);
		buff.append(varNamei);

		while (it.hasNext() && colNamesIt.hasNext()) {
			i++;
			t = it.next();
			name = colNamesIt.next();
			varNamei = varName + "_" + name.replaceAll("\\W", "_");
			vars[i] = varNamei;
			assignVector(varNamei, t);
			buff.append("," + varNamei);
		}
		buff.append(")");
		log.debug(buff.toString());
		// Sent with useFile true, so it overwrites the command file and runs through source().
		invokeCommand(buff.toString(), true);

		if (rowNames != null)
			invokeCommand("colnames(" + varName + ")<-" + cString(rowNames), true);
		invokeCommand("rownames(" + varName + ")<-" + cString(colNames), true);
		// Removes each temporary vector in its own round trip.
		for (String var : vars)
			invokeCommand("rm(" + var + ")");

	}

	/**
	 * Outer keys are rows and inner keys are columns. The columns are the union of all inner key
	 * sets, and missing cells stay null, which becomes NA. Order follows HashMap and HashSet
	 * iteration, not insertion. colNames is written again for each row with the same values,
	 * because an unchanged HashSet keeps its iteration order.
	 */
	public void assignDataFrame(String varName, HashMap<String, HashMap<String, Object>> table) {
		Set<String> rows = table.keySet();
		HashSet<String> cols = new HashSet<String>();
		for (String row : rows) {
			cols.addAll(table.get(row).keySet());
		}
		Object[][] colsRows = new Object[cols.size()][rows.size()];
		String[] rowNames = new String[rows.size()];
		String[] colNames = new String[cols.size()];
		int i = 0;
		for (String row : rows) {
			int j = 0;
			rowNames[i] = row;
			for (String col : cols) {
				colNames[j] = col;
				colsRows[j][i] = table.get(row).get(col);
				j++;
			}
			i++;
		}
		assignDataFrame(varName, colsRows, colNames, rowNames);
	}

	/**
	 * Same as the four-argument version, with null as the default, so empty cells become NA.
	 */
	public static Object[][] convertTo2DArray(
			Collection<Pair<Pair<String, String>, Object>> elems,
			Vector<String> colNames,
			Vector<String> rowNames
			) {

		return convertTo2DArray(elems, colNames, rowNames, null);
	}
	/**
	 * Each element is ((column, row), value). The first pass numbers columns and rows in
	 * first-seen order, and the second pass fills the cells. The name vectors are outputs: they
	 * are resized to the counts, and only slots that are still null get filled. For ((a,x),1),
	 * ((b,x),2), ((a,y),3), a→0, b→1, x→0, y→1. The matrix then holds [0][0]=1, [1][0]=2,
	 * [0][1]=3, and [1][1] gets the default. For a repeated pair, the later value wins.
	 */
	public static Object[][] convertTo2DArray(
			Collection<Pair<Pair<String, String>, Object>> elems,
			Vector<String> colNames, Vector<String> rowNames, Object defaultElem) {
		Logger log = LogConfig.getLogger();
		int i = 0;
		HashMap<String, Integer> colHash = new HashMap<String, Integer>();
		int j = 0;
		HashMap<String, Integer> rowHash = new HashMap<String, Integer>();

		for (Pair<Pair<String, String>, Object> elem : elems) {
			Pair<String, String> indices = elem.getFirst();

			String col = indices.getFirst();
			if (!colHash.containsKey(col)) {
				colHash.put(col, i);
				i++;
			}

			String row = indices.getSecond();
			if (!rowHash.containsKey(row)) {
				rowHash.put(row, j);
				j++;
			}
		}
		colNames.setSize(i);
		rowNames.setSize(j);
		log.info("convert22D %d x %d", j, i);

		Object[][] matrix = new Object[i][j];
		for (i = 0; i < colNames.size(); i++) {
			for (j = 0; j < rowNames.size(); j++) {
				matrix[i][j] = defaultElem;
			}
		}

		for (Pair<Pair<String, String>, Object> elem : elems) {
			Pair<String, String> indices = elem.getFirst();

			String col = indices.getFirst();
			int c = colHash.get(col);
			if (colNames.get(c) == null)
				colNames.setElementAt(col, c);

			String row = indices.getSecond();
			int r = rowHash.get(row);
			if (rowNames.get(r) == null)
				rowNames.setElementAt(row, r);
			log.info("%s:%d, %s:%d = %s", row, r, col, c, elem.getSecond());

			matrix[c][r] = elem.getSecond();
		}
		log.info("colnames: %s rownames: %s", colNames, rowNames);
		return matrix;
	}

	/**
	 * Turns the pairs into a column-major array plus name arrays, then sends them as one
	 * data.frame script.
	 */
	public void assignDataFrame(String varName, Collection<Pair<Pair<String, String>, Object>> elems) {
		Vector<String> colNames = new Vector<String>();
		Vector<String> rowNames = new Vector<String>();
		Object[][] matrix = convertTo2DArray(elems, colNames, rowNames);
		assignDataFrame(varName, matrix, colNames.toArray(new String[colNames.size()]),
				rowNames.toArray(new String[rowNames.size()]));
	}

	/**
	 * Builds a script that first assigns one temporary vector per collection entry, then makes
	 * list(...) of them, names it with colNames (V0, V1, … if null), and removes the temporaries.
	 * The first element is read before checking, so table must not be empty.
	 */
	public static String getAssignListOfListCommand(String varName, Collection<Vector<Double>> table,
			Collection<String> colNames) {
		if (colNames == null) {
			colNames = new Vector<String>();
			for (int i = 0; i < table.size(); i++) {
				colNames.add("V" + i);
			}
		}

		StringBuffer buff = new StringBuffer();
		StringBuffer assign_buff = new StringBuffer();
		buff.append(varName + "<- list(");

		String[] vars = new String[colNames.size()];
		int i = 0;
		Iterator<Vector<Double>> it = table.iterator();
		Iterator<String> colNamesIt = colNames.iterator();
		Vector<Double> t = it.next();
		String name = colNamesIt.next();
		String varNamei = varName + "_" + name.replaceAll("\\W", "_");
		vars[i] = varNamei;
		i++;
		assign_buff.append(getAssignVectorCommand(varNamei, t.iterator()) + ";\n");
		buff.append(varNamei);

		while (it.hasNext() && colNamesIt.hasNext()) {
			t = it.next();
			name = colNamesIt.next();
			varNamei = varName + "_" + name.replaceAll("\\W", "_");
			vars[i] = varNamei;
			i++;
			assign_buff.append(getAssignVectorCommand(varNamei, t.iterator()) + ";\n");
			buff.append("," + varNamei);
		}
		buff.append(");\n");
		buff.append("names(" + varName + ")<-" + cString(colNames) + ";\n");
		for (String var : vars)
			buff.append("rm(" + var + ");\n");

		return assign_buff.toString() + buff.toString();
	}

	public void assignListOfLists(String varName, Collection<Vector<Double>> table,
			Collection<String> colNames) {
		String cmd = getAssignListOfListCommand(varName, table, colNames);
		invokeCommand(cmd);
	}

	/**
	 * Default read.table arguments: no quote characters and tab as the separator.
	 */
	public static String readTableParams = "quote=\"\",sep=\"\\t\"";

	@Deprecated
	public void assignVectorFile(String varName, Collection vec) {
		try {
			File f = File.createTempFile(varName, "_assign");
			PrintWriter out = new PrintWriter(new FileWriter(f));
			for (Object o : vec) {
				out.println(o.toString());
			}
			out.close();
			invokeCommand(varName + "<-read.table(file=\"" + wescape(f.getAbsolutePath()) + "\","
					+ readTableParams + ")");
			f.delete();
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to create or write to temporary file ");
		}

	}

	/**
	 * Asks R for the column count first and throws through ExceptionManager if it differs from
	 * vec.size(). Then appends the row with rbind through the command file. Values are formatted
	 * as "%.3e".
	 */
	public void addRow(String varName, Collection vec) {
		double nCols = getSingleDoubleResult("ncol(" + varName + ")", default_timeout);
		if (nCols != vec.size()) {
			ExceptionManager.throwRuntimeException(varName + " has " + nCols
					+ " columns, but there were " + vec.size() + " values given: " + vec);
		}
		invokeCommand(varName + "<-rbind(" + varName + ", " + c(vec) + ")", true);
	}

	/**
	 * Same as addRow, but checks nrow and appends a column with cbind.
	 */
	public void addColumn(String varName, Collection vec) {
		double nRows = getSingleDoubleResult("nrow(" + varName + ")", default_timeout);
		if (nRows != vec.size()) {
			ExceptionManager.throwRuntimeException(varName + " has " + nRows
					+ " rows, but there were " + vec.size() + " values given");
		}
		invokeCommand(varName + "<-cbind(" + varName + ", " + c(vec) + ")", true);
	}

	/**
	 * Only builds R index text, and R indices start at 1. ("df", 2) gives "df[,2]".
	 */
	public String selectColumn(String varName, int col) {
		return varName + "[," + col + "]";
	}

	public String selectRow(String varName, int row) {
		return varName + "[" + row + ",]";
	}

	/**
	 * params is inserted as is after the quoted path.
	 */
	public void readTable(File f, String varName, String params) {
		invokeCommand(varName + "<-read.table(\"" + wescape(f.getAbsolutePath()) + "\"," + params + ")");
	}

	public void writeTable(File f, String varName, String params) {
		invokeCommand("write.table(" + varName + ", file=\"" + wescape(f.getAbsolutePath()) + "\", " + params + ")");
	}

	static {
		// Runs at class load. If the config is missing or invalid, the RuntimeException turns into
		// an ExceptionInInitializerError.
		init();
	}

	/**
	 * Matches an optional leading index marker such as "[1] " or "  [10] ". Because the whole
	 * group is optional, find() succeeds on every line, matching empty text where no marker
	 * exists.
	 */
	static Pattern lineNumber = Pattern.compile("^(\\s*" + Pattern.quote("[") + ".+?"
			+ Pattern.quote("]") + " +)?");
	/**
	 * Splits on runs of spaces.
	 */
	static Pattern elementSep = Pattern.compile(" +");

	public Vector<Double> getDoubleResult(String cmd) {
		return getDoubleResult(cmd, default_timeout);
	}

	/**
	 * Runs without the command file and turns null, meaning a timeout, into an exception. Empty
	 * lines are skipped, since every string ends with "", and so are lines ending the command text
	 * or starting with ">". The index is stripped, the line is split on spaces, and double quotes
	 * are removed. For example, [1] "a" "b" gives a and b. Leading spaces can leave "" entries,
	 * which getDoubleResult skips.
	 */
	public Vector<String> getStringResult(String cmd, int timeout) {
		String res = invokeCommand(cmd, timeout, false);
		if (res == null)
			ExceptionManager
					.throwRuntimeException("Command \""
							+ cmd + "\" took more than the specified timeout (" + timeout
							+ ")");
		String[] lines = res.split("\n");
		Vector<String> elements = new Vector<String>();

		for (String line : lines) {
			if (cmd.endsWith(line) || line.startsWith(">"))
				continue;
			Matcher number = lineNumber.matcher(line);
			if (number.find()) {
				line = number.replaceAll("");
				String[] cols = elementSep.split(line);
				for (int i = 0; i < cols.length; i++) {
					elements.add(cols[i].replace("\"", ""));
				}
			}
		}
		return elements;
	}

	/**
	 * R prints a named vector as alternating lines of names and values, so each names line is
	 * paired with the next values line. For example, "a b" then "1 2" gives {a=1, b=2}. Different
	 * counts on the two lines throw, and a repeated name keeps its later value.
	 */
	public HashMap<String, String> getNamedStringResult(String cmd, int timeout) {
		HashMap<String, String> valueMap = new HashMap<String, String>();
		String res = invokeCommand(cmd, timeout, false);
		if (res == null)
			ExceptionManager.throwRuntimeException("Command \"" + cmd + "\" took more than the specified timeout (" + timeout + ")");
		String[] lines = res.split("\n");
		String[] colNames = null;
		String[] values = null;

		log.info("got result: " + res);
		for (String line : lines) {
			if (cmd.endsWith(line) || line.startsWith(">"))
				continue;
			Matcher number = lineNumber.matcher(line);
			if (number.find()) {
				line = number.replaceAll("");
				// Name lines are padded on the left for alignment. Without this strip, the split
				// would produce an empty first name.
				line = line.replaceFirst("^ +", "");
				if (colNames == null) colNames = elementSep.split(line);
				else if (values == null) {
					values = elementSep.split(line);
					if (values.length != colNames.length)
						ExceptionManager.throwRuntimeException("number of names (" + colNames.length + ")is not equal to number of values ("
								+ values.length + ")");
					for (int i = 0; i < values.length; i++) {
						valueMap.put(colNames[i], values[i]);
					}
					colNames = null;
					values = null;
				}

			}
		}
		return valueMap;
	}

	/**
	 * Empty entries are skipped. Elements go through getRdouble(String), so Inf, -Inf, NaN and NA
	 * become Java's special values. Any other unparsable text is reported with the full element
	 * list.
	 */
	public Vector<Double> getDoubleResult(String cmd, int timeout) {
		Vector<Double> results = new Vector<Double>();
		Vector<String> elements = getStringResult(cmd, timeout);
		for (String element : elements) {
			if (element.equals("")) continue;
			try {
				// A String argument selects the getRdouble(String) overload, not the Object
				// formatter.
				results.add(getRdouble(element));
			} catch (NumberFormatException e) {
				throw new FRuntimeException("number parsing error at parsing R-result element: >%s< string results: %s", element, elements);
			}
		}
		return results;
	}

	/**
	 * Keeps the names and converts each value with getRdouble(String).
	 */
	public HashMap<String, Double> getNamedDoubleResult(String cmd, int timeout) {
		return ObjectGetter.transformMap(getNamedStringResult(cmd, timeout), e -> e,
				e -> getRdouble(e));
	}

	/**
	 * Matches exact spellings only. NA becomes NaN, like NaN itself.
	 */
	public static double getRdouble(String element) {
		if (element.equals("Inf"))
			return Double.POSITIVE_INFINITY;
		else if (element.equals("-Inf"))
			return Double.NEGATIVE_INFINITY;
		else if (element.equals("NaN") || element.equals("NA"))
			return Double.NaN;
		else return Double.parseDouble(element);
	}

	/**
	 * More than one value throws through ExceptionManager. An empty result makes res.get(0) throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public double getSingleDoubleResult(String cmd, int timeout) {
		Vector<Double> res = getDoubleResult(cmd, timeout);
		if (res.size() > 1) {
			ExceptionManager
					.throwRuntimeException("Command \"" + cmd + "\" returns " + res.size()
							+ " double even though only one is expected");
		}

		return res.get(0);
	}

	/**
	 * Wraps the text in double quotes without changing its contents.
	 */
	public static String quote(String cmd) {
		return "\"" + cmd + "\"";
	}

	public static String unquote(String cmd) {
		if (cmd.startsWith("\"") && cmd.endsWith("\""))
			return cmd.substring(1, cmd.length() - 1);
		return cmd;
	}

	public static String getRbool(boolean value) {
		if (value)
			return "TRUE";
		return "FALSE";
	}

	/**
	 * Accepts only the exact, case-sensitive forms T, TRUE, F and FALSE. The final return is
	 * reached only if the ExceptionManager call returns.
	 */
	public static boolean getJavaBool(String value) {
		if (value.equals("T") || value.equals("TRUE"))
			return true;
		else if (value.equals("F") || value.equals("FALSE"))
			return false;
		else {
			ExceptionManager.throwRuntimeException("unable to parse R boolean: " + value);
			return false;
		}
	}

	public DataTable getTableResult(String cmd) {
		return getTableResult(cmd, default_timeout);
	}

	/**
	 * Parses a printed data frame. A line starting with whitespace is a header line, and any other
	 * line is a data row. R wraps wide tables into blocks, each with a header. When the second
	 * header appears, nLines is set to the first block's row count, and later rows are added to
	 * getter i % nLines without their row-name token. Example: 3 rows, then a header, gives
	 * nLines=3, and the 4th data row extends row 0.
	 */
	public DataTable getTableResult(String cmd, int timeout) {
		String res = invokeCommand(cmd, timeout);

		String[] lines = res.split("\n");
		Vector<ObjectGetter> rowGetters = new Vector<ObjectGetter>();
		Vector<String> headers = new Vector<String>();
		// The first header names the row-name column, so the header count matches the values in
		// each row.
		headers.addElement("column");
		int i = 0;
		int nLines = 0;
		// Matches plain and exponent numbers such as 12, -0.5 or 1.5e-3. Matching tokens become
		// doubles, and other tokens are kept as strings.
		String numbersRegex = "-?\\d+\\.?\\d*(e-?\\d+)?";
		for (String line : lines) {
			String[] cols = line.split("\\s+", -1);

			if (cols[0].length() == 0) { // Headers
				if (i > 0 && nLines == 0) nLines = i;
				for (int col = 1; col < cols.length; col++) {
					headers.add(cols[col]);
				}
			} else {
				ObjectGetter g = nLines > 0 ? rowGetters.get(i % nLines) : new ObjectGetter();
				for (String col : cols) {
					// Compares references: only the first token of cols is skipped, and only in
					// continuation blocks.
					if (nLines > 0 && col == cols[0])
						continue;
					if (col.matches(numbersRegex))
						g.add(getRdouble(col));
					else g.add(col);
				}
				if (nLines == 0) rowGetters.add(g);
				i++; // nRows
			}
		}

		if (headers.size() != rowGetters.firstElement().getDataLength())
			ExceptionManager
					.throwRuntimeException("There have to be the same number of headers as data, maybe the headers contain spaces?");
		DataTable.HeaderGetterManager<ObjectGetter> hgm = new DataTable.HeaderGetterManager<ObjectGetter>();
		for (i = 0; i < headers.size(); i++) {
			final int j = i;
			// Each column reads index j from its row getter.
			hgm.add(headers.get(i), s -> s.get(j));
		}
		return DataTable.buildTable(rowGetters, hgm);

	}

	/**
	 * With -i, it builds a 10×20 random frame and then sends each stdin line with a 2000 ms limit,
	 * logging the replies. At end of input it destroys the session and sleeps 2 s so the threads
	 * can finish. Without -i, it runs a fixed sequence of sample calls.
	 */
	public static void main(String[] args) throws Exception {
		SimpleOptionParser ps = new SimpleOptionParser("i");
		ps.setSwitches("i");
		LogConfig log = new LogConfig();

		if (!OptionParser.parseParams(args, true, true, true, ps, log))
			return;
		Logger logger = LogConfig.getLogger();
		if (ps.isSet("i")) {
			Rsession session = new Rsession();
			Vector<Vector> table = new Vector<Vector>();
			for (int i = 0; i < 10; i++) {
				Vector<Double> vec = new Vector<Double>();
				for (int j = 0; j < 20; j++) {
					vec.add(Math.random());
				}
				table.add(vec);
			}

			session.assignDataFrame("df", table, null, null);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line = null;
			System.out.println("start of interactive mode");
			while (null != (line = in.readLine())) {
				String r = session.invokeCommand(line, 2000);
				if (r != null) logger.info("got response: >\n" + r + "\n----------\n");
			}
			session.destroy();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {

			}

		} else {
			Rsession session = new Rsession();

			session.setUseCommandFile(false);
			System.out.println(session
					.invokeCommand("plot(1:3);source(\"/home/users/jdoe/workspace/demo/web/plotRscripts/utils.R\");getAxesCoordinates()"));
			System.out.println("result is: " + session.invokeCommand("m<-5", 1000));
			System.out.println("result is: " + session.invokeCommand("m", 1000));
			System.out.println("result is: "
					+ session.invokeCommand("matrix(1:9,ncol=3)", 1000));

			// useFile and append are both true: the line is only appended to the command file, and
			// the call returns the token without running anything.
			session.invokeCommand("a<-1", 2000, true, true);
			session.invokeCommand("1+1", true, true);
			// assign goes through the command file with append false, so the lines appended above
			// are overwritten before anything runs.
			session.assign("a", "1*5");
			Vector<Integer> vec = new Vector<Integer>();
			vec.add(1);
			vec.add(4);
			session.assignVector("b", vec);

			Vector<Vector> table = new Vector<Vector>();
			for (int i = 0; i < 10; i++) {
				Vector<Double> vec2 = new Vector<Double>();
				for (int j = 0; j < 20; j++) {
					vec2.add(Math.random());
				}
				table.add(vec2);
			}

			session.assignDataFrame("df", table, null, null);
			// rbind of 10 vectors with 20 values each gives 10 rows of 20 columns. ncol is
			// therefore 20, and a 20-value row passes the check.
			session.addRow("df", table.get(0));
			for (double d : session.getDoubleResult("a+b", default_timeout))
				System.out.println(d);

			session.invokeCommand("v<-rnorm(100, 0, 3);names(v)<-LETTERS[runif(100, 1, 26)];",
					1000);

			HashMap<String, Double> data = session.getNamedDoubleResult("v", 5000);
			System.out.println(data);

			session.saveCommandFile(new File("/tmp/command.R"));
			// Keeps the temporary command file, after it has been copied above.
			session.destroy(true);

		}

	}

}
