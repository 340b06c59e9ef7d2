// Stands in for the platform's memory windows: which remembered messages go into a request.
package kd.ai.mindstack.agent.memory.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.UserMessage;

public final class MessageSelectors {

    public static UnaryOperator<List<Message>> all() {
        return ArrayList::new;
    }

    /** The last turns, a turn starting at a user message. */
    public static UnaryOperator<List<Message>> recentTurns(int turns) {
        return messages -> {
            int from = messages.size();
            for (int n = 0; from > 0 && n < turns; ) {
                if (messages.get(--from) instanceof UserMessage) {
                    n++;
                }
            }
            return new ArrayList<>(messages.subList(from, messages.size()));
        };
    }
}
