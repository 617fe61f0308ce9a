/*
 * Abstract WebSocket connection that exposes the request's query parameters and headers, text and
 * binary writes, and close, and can fire events as an Emitter.
 */
package io.socket.engineio.server;

import io.socket.emitter.Emitter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class EngineIoWebSocket extends Emitter {
    
    public abstract Map<String, String> getQuery();

    public abstract Map<String, List<String>> getConnectionHeaders();

    public abstract void write(String data) throws IOException;

    public abstract void write(byte[] data) throws IOException;

    public abstract void close();
}
