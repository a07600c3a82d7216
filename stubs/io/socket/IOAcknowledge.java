// Stand-in for socket.io-java-client's IOAcknowledge: answers an event that asked for an ack.
package io.socket;

public interface IOAcknowledge {
	void ack(Object... args);
}
