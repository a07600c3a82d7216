// Stand-in for socket.io-java-client's SocketIOException: the connection failed.
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
