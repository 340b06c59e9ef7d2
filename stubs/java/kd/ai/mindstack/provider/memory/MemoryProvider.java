// Stands in for the platform's memory provider: agent memory kept in a memory store.
package kd.ai.mindstack.provider.memory;

import java.util.List;

import kd.ai.mindstack.agent.memory.store.RedisMemoryStore;
import kd.ai.mindstack.data.message.Message;

public final class MemoryProvider {
    private final RedisMemoryStore store;

    private MemoryProvider(RedisMemoryStore store) {
        this.store = store;
    }

    public static MemoryProvider provider(RedisMemoryStore store) {
        return new MemoryProvider(store);
    }

    public List<Message> load(long memoryId) {
        return store.get(memoryId);
    }

    public void save(long memoryId, List<Message> messages) {
        store.put(memoryId, messages);
    }
}
