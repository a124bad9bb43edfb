/*
 * Signals a received datagram that cannot be parsed into a MessagePacket, such as an empty, short
 * or non-numeric field.
 */
package jp.norveto.eclipse.plugins.ipmsg.internal;

public class IllegalMessageException extends Exception {

	private static final long serialVersionUID = -3507046867056185821L;

	/**
	 * @param message
	 */
	public IllegalMessageException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public IllegalMessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
