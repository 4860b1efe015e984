/*
 * Stand-in for the callback interface of the socket.io client that CoreService is written against,
 * which no package registry serves. It holds the members CoreService implements; SocketIO calls them.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {

    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
