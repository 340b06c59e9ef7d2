// Stands in for the platform's LLM agent. No model runs here: each call builds the request from the
// memory window and the prompt, runs the pipelines, and answers with the next reply of the replies file
// named by setting ergraph.llm.replies (each reply starts with a line "=== reply ==="), in order across
// the process. It fails when no file is set or no reply is left.
package kd.ai.mindstack.agent.llm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.pipeline.ChatPipelineRequestContext;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.utils.Maps;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LLM {
    private static final String SETTING = "ergraph.llm.replies";
    private static final String MARK = "=== reply ===";
    private static final Log logger = LogFactory.getLog(LLM.class);

    private static String loadedPath;
    private static List<String> replies;
    private static int next;

    private final String model;
    private final Memory memory;
    private final UnaryOperator<List<Message>> memoryWindow;
    private final List<ChatPipeline> pipelines;

    public LLM(String model, Memory memory, UnaryOperator<List<Message>> memoryWindow, List<ChatPipeline> pipelines) {
        this.model = model;
        this.memory = memory;
        this.memoryWindow = memoryWindow;
        this.pipelines = pipelines;
    }

    public Memory getMemory() {
        return memory;
    }

    public AIMessage generate(Prompt prompt) {
        return generate(prompt.render());
    }

    public AIMessage generate(String text) {
        UserMessage user = new UserMessage(text);
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Message m : memory.getWindow(memoryWindow)) {
            messages.add(Maps.of("role", m.getType(), "content", m.getText()));
        }
        messages.add(Maps.of("role", user.getType(), "content", text));
        Map<String, Object> requestBody = Maps.of("model", model, "messages", messages);
        ChatPipelineRequestContext context = new ChatPipelineRequestContext();
        for (ChatPipeline pipeline : pipelines) {
            requestBody = pipeline.onRequest(requestBody, context);
        }
        AIMessage ai = AIMessage.fromText(nextReply());
        memory.add(user, ai);
        return ai;
    }

    private String nextReply() {
        synchronized (LLM.class) {
            String path = System.getProperty(SETTING);
            if (path == null || path.isEmpty()) {
                throw new IllegalStateException("LLM stand-in (model " + model + "): no replies file set (" + SETTING + ")");
            }
            if (!path.equals(loadedPath)) {
                replies = parse(path);
                loadedPath = path;
                next = 0;
            }
            if (next >= replies.size()) {
                throw new IllegalStateException("LLM stand-in (model " + model + "): no reply left in " + path
                        + " (all " + replies.size() + " used)");
            }
            logger.info("[LLM stand-in] model " + model + ": reply " + (next + 1) + " of " + replies.size() + " from " + path);
            return replies.get(next++);
        }
    }

    private static List<String> parse(String path) {
        List<String> list = new ArrayList<>();
        StringBuilder reply = null;
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                if (line.equals(MARK)) {
                    if (reply != null) {
                        list.add(reply.toString().strip());
                    }
                    reply = new StringBuilder();
                } else if (reply != null) {
                    reply.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("LLM stand-in: replies file " + path + " not read", e);
        }
        if (reply != null) {
            list.add(reply.toString().strip());
        }
        return list;
    }
}
