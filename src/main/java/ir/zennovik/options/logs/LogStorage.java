/*
 * Keeps the most recent log lines in memory, capped at MAX_MESSAGE_STORAGE_COUNT, through a lazily
 * created single instance. Each added line is first broadcast through WebSocketIOServer and then
 * appended.
 */
package ir.zennovik.options.logs;

import ir.zennovik.options.logs.socketio.WebSocketIOServer;

import java.util.ArrayList;

public class LogStorage {
    /**
     * Once 1000 lines are held, each new line evicts the oldest.
     */
    private static final long MAX_MESSAGE_STORAGE_COUNT = 1000;
    private static LogStorage instance = null;
    private ArrayList<String> messages = new ArrayList<>();

    /**
     * Creates the instance on first call, with no synchronization around the null check.
     */
    public static LogStorage getInstance() {
        if (instance == null) {
            instance = new LogStorage();
        }
        return instance;
    }

    private LogStorage() {
    }
    public void addLog(String message) {
        // Broadcast happens before storage, so clients see a line even if it is later evicted.
        WebSocketIOServer.getInstance().broadCastMessage(message);
        addMessageToQueue(message);
    }
    private void addMessageToQueue(String message) {
        messages.add(message);
        // Drops from the front, so with 1000 stored, adding one more removes index 0 and the size
        // returns to 1000.
        while(messages.size() > MAX_MESSAGE_STORAGE_COUNT)
            messages.remove(0);
    }
}
