/*
 * Stand-in for the acknowledgement type of the socket.io client that CoreService is written against,
 * which no package registry serves. CoreService only receives it and calls nothing on it.
 */
package io.socket;

public interface IOAcknowledge {
}
