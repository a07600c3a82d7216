// Stand-in for socket.io-java-client's IOCallback: what a SocketIO tells its user.
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void onDisconnect();

	void onConnect();

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	/** An incoming event; ack is null unless the sender asked for one. */
	void on(String event, IOAcknowledge ack, Object... args);

	void onError(SocketIOException socketIOException);
}
