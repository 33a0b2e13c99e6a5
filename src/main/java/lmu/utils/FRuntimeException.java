package lmu.utils;

/**
 * RuntimeException whose message is built with String.format.
 */
public class FRuntimeException extends RuntimeException {
	public FRuntimeException(String format, Object... args) {
		super(String.format(format, args));
	}
}
