package lmu.utils;

/**
 * RuntimeException whose message is built with String.format.
 */
public class FRuntimeException extends RuntimeException {
	public FRuntimeException(String format, Object... args) {
		super(String.format(format, args));
	}
	public FRuntimeException(String format, Throwable cause, Object... args) {
		super(String.format(format, args), cause);
	}
}
