/*
 * Lets a Socket.IO server ask whether a given namespace name is accepted.
 */
package io.socket.socketio.server;

public interface SocketIoNamespaceProvider {

    boolean checkNamespace(String name);
}
