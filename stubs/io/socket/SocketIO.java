// Stand-in for socket.io-java-client's SocketIO: a small replacement that hands on to the served
// io.socket:socket.io-client (io.socket.client.Socket). connect opens a new connection to the URL
// (its query goes along), and the client's connect, disconnect, connect error and every other
// incoming event reach the IOCallback (on the client's event thread).
package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

public class SocketIO {
	private Socket mSocket;

	public SocketIO() {
	}

	public void connect(String url, final IOCallback callback) throws MalformedURLException {
		IO.Options options = new IO.Options();
		// one connection per SocketIO, over a WebSocket from the start
		options.forceNew = true;
		options.transports = new String[] {WebSocket.NAME};
		try {
			mSocket = IO.socket(url, options);
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
		mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				callback.onConnect();
			}
		});
		mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				callback.onDisconnect();
			}
		});
		mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				Object cause = args.length > 0 ? args[0] : null;
				callback.onError(new SocketIOException("Error while connecting: " + cause,
						cause instanceof Throwable ? (Throwable) cause : null));
			}
		});
		mSocket.onAnyIncoming(new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// args: event name, its arguments, then an Ack when the sender asked for one
				String event = String.valueOf(args[0]);
				int end = args.length;
				IOAcknowledge ack = null;
				if (end > 1 && args[end - 1] instanceof Ack) {
					final Ack a = (Ack) args[end - 1];
					ack = new IOAcknowledge() {
						@Override
						public void ack(Object... ackArgs) {
							a.call(ackArgs);
						}
					};
					end--;
				}
				callback.on(event, ack, Arrays.copyOfRange(args, 1, end));
			}
		});
		mSocket.connect();
	}

	public void emit(String event, Object... args) {
		mSocket.emit(event, args);
	}

	public void disconnect() {
		if (mSocket != null) {
			mSocket.disconnect();
		}
	}
}
