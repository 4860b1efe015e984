/*
 * Stand-in for the error type of the socket.io client that CoreService is written against,
 * which no package registry serves: what IOCallback.onError receives when a connection fails.
 */
package io.socket;

public class SocketIOException extends Exception {

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
