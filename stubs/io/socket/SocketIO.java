/*
 * Stand-in for the socket class of the socket.io client that CoreService is written against,
 * which no package registry serves: a thin layer over io.socket:socket.io-client, which does the
 * protocol work. Every incoming event reaches IOCallback.on; connect, disconnect and connect errors
 * reach onConnect, onDisconnect and onError. It never reconnects by itself: CoreService does that.
 * A disconnect that the app asks for tells the callback nothing: the caller clears its own state.
 */
package io.socket;

import java.net.URI;
import java.util.Arrays;

import io.socket.client.IO;
import io.socket.client.Socket;

public class SocketIO {

    private final Socket socket;

    public SocketIO(String url) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        socket = IO.socket(URI.create(url), options);
    }

    public void connect(final IOCallback callback) {
        socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
        socket.on(Socket.EVENT_DISCONNECT, args -> callback.onDisconnect());
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            Throwable cause = args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
            callback.onError(new SocketIOException(cause != null ? cause.getMessage() : "connect error", cause));
        });
        socket.onAnyIncoming(args -> callback.on((String) args[0], null, Arrays.copyOfRange(args, 1, args.length)));
        socket.connect();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    public boolean isConnected() {
        return socket.connected();
    }

    public void disconnect() {
        socket.off();
        socket.offAnyIncoming();
        socket.disconnect();
    }
}
