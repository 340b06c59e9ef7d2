// Stands in for the platform's Redis memory store: the messages of each memory id, kept in memory.
package kd.ai.mindstack.agent.memory.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.mindstack.data.message.Message;

public final class RedisMemoryStore {
    public static final RedisMemoryStore INSTANCE = new RedisMemoryStore();

    private final Map<Long, List<Message>> store = new ConcurrentHashMap<>();

    public List<Message> get(long memoryId) {
        return store.getOrDefault(memoryId, List.of());
    }

    public void put(long memoryId, List<Message> messages) {
        store.put(memoryId, new ArrayList<>(messages));
    }
}
