/*
 * Single-method line sink: each println receives one message.
 */
package lip6.util;

/**
 * A sink for lines of text.
 */
public interface Output {

	public void println(String message);
}
