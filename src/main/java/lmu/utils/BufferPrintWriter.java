package lmu.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * PrintWriter that writes into memory; getBuffer() returns the text so far.
 */
public class BufferPrintWriter extends PrintWriter {
	public BufferPrintWriter() {
		super(new StringWriter());
	}
	public String getBuffer() {
		flush();
		return out.toString();
	}
}
