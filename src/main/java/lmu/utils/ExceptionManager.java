/*
 * Static helpers that throw unchecked exceptions and turn stack traces into text.
 */
package lmu.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionManager {
	public static void throwRuntimeException(String msg) {
		throw new RuntimeException(msg);
	}
	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	/** the stack of the method that called the caller of this method */
	public static String logCallerStack() {
		StringBuilder sb = new StringBuilder("caller stack:");
		StackTraceElement[] st = new Throwable().getStackTrace();
		// Index 0 is this method and index 1 its caller, so starting at 2 lists the caller's
		// caller first.
		for(int i = 2; i < st.length; i++) {
			sb.append("\n\tat ").append(st[i]);
		}
		return sb.toString();
	}
}
