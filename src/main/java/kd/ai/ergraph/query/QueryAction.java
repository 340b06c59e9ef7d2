/*
 * Runs one GPT action request against an entity-relation graph. The action name picks the
 * operation, and a leading "///name:" prefix in userInput can replace it. Most branches open an
 * ERGraph for the numeric schemaId in try-with-resources, call one method on it and store the text
 * under "answer". The script and query branches also build graph options from the request's es6
 * flag and the ergraph.permissionEnabled config value. No exception escapes: any failure becomes
 * error "true" with the stack trace as the answer.
 */
package kd.ai.ergraph.query;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.ergraph.ERGraph;
import kd.ai.ergraph.ERGraphOption;
import kd.ai.ergraph.service.GraphizeService;
import kd.ai.ergraph.utils.IDUtil;
import kd.ai.ergraph.utils.JsonUtil;
import kd.ai.ergraph.utils.StringUtil;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.MapVarProvider;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基于LLM的查询执行器
 */
@SuppressWarnings("all")
public final class QueryAction implements IGPTAction {

    protected static final Log logger = LogFactory.getLog(QueryAction.class);

    /**
     * Returns a map with "error" always set and, on every path, an "answer". The request map may
     * be changed here when a command prefix rewrites userInput.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        // The "es6" key wins over "es6Supported". A missing key, or any text other than "true" in
        // any letter case, gives false.
        final boolean es6Supported = Boolean.parseBoolean(map.getOrDefault("es6", map.getOrDefault("es6Supported", "false")));
        final String permissionEnabledValue = GaiParamConfigService.getConfigValue("ergraph.permissionEnabled");
        // Permission checks stay on when StringUtil.isEmpty reports the config value empty. They
        // are off only when the value is set to something other than "true"; for example "false"
        // turns them off.
        final boolean permissionEnabled = StringUtil.isEmpty(permissionEnabledValue) || Boolean.parseBoolean(permissionEnabledValue);
        Map<String, String> outputMap = new HashMap<>(1);
        // Preset so that the success paths only add the answer; the catch block overwrites it with
        // "true".
        outputMap.put("error", "false");
        try {
            String userInput = map.getOrDefault("userInput", "");
            // "///command:rest" in the input overrides the action
            int p = userInput.indexOf(":");
            // Only the first colon counts, and the "///" must open the input. So "///dict:a:b"
            // gives action "dict" and input "a:b". If the part before the colon spans a newline,
            // the given action stays.
            if (p != -1) {
                String cmd = userInput.substring(0, p);
                if (cmd.startsWith("///") && !cmd.contains("\n")) {
                    // For example, "/// schema.dot " becomes "schema.dot". The remaining input
                    // keeps its leading space, so "///dict: x" leaves " x".
                    action = cmd.substring(3).trim();
                    userInput = userInput.substring(p + 1);
                    // Written back so that the script and query branches, which pass the whole map
                    // on, see the stripped input.
                    map.put("userInput", userInput);
                }
            }
            // Only help skips schemaId. For any other action, a missing or non-numeric schemaId
            // makes parseLong throw, and the catch block turns that into an error answer.
            Long schemaId = "help".equals(action) ? null : Long.parseLong(map.get("schemaId"));
            switch (action) {
                case "dict": {
                    try (ERGraph g = ERGraph.open(schemaId)) {
                        List<String> list = g.getSimilarProperties(userInput);
                        outputMap.put("answer", JsonUtil.toJSONStringPretty(list));
                    }
                    break;
                }
                case "graphize": {
                    GraphizeService graphizeService = GraphizeService.create();
                    // graphize needs a second id, parsed the same way. The answer only confirms
                    // that schemaId was processed.
                    Long graphizeSchemaId = Long.parseLong(map.get("graphizeSchemaId"));
                    graphizeService.graphize(schemaId, graphizeSchemaId, TriggerTypeEnum.MANUAL);
                    outputMap.put("answer", ResManager.loadKDString("%1$s图谱化完毕", "QueryAction_0", "ai-gai-core", new Object[]{schemaId}));
                    break;
                }
                case "clearAll": {
                    try (ERGraph g = ERGraph.open(schemaId)) {
                        // The true flag is the only difference from the clear branch; going by the
                        // answer texts, it also removes the dict and es data.
                        g.unGraphize(true);
                        outputMap.put("answer", ResManager.loadKDString("%1$s schema删除完成(包括dict、es)", "QueryAction_2", "ai-gai-core", new Object[]{schemaId}));
                    }
                    break;
                }
                case "clear": {
                    try (ERGraph g = ERGraph.open(schemaId)) {
                        g.unGraphize(false);
                        outputMap.put("answer", ResManager.loadKDString("%1$s schema删除完成(dict、es除外)", "QueryAction_1", "ai-gai-core", new Object[]{schemaId}));
                    }
                    break;
                }
                // The three schema views open the graph without options and differ only in which
                // rendering method they call.
                case "schema.prompt": {
                    try (ERGraph g = ERGraph.open(schemaId)) {
                        outputMap.put("answer", g.schema().toPromptString());
                    }
                    break;
                }
                case "schema.dot": {
                    try (ERGraph g = ERGraph.open(schemaId)) {
                        outputMap.put("answer", g.getSchemaDot());
                    }
                    break;
                }
                case "schema.conf": {
                    try (ERGraph g = ERGraph.open(schemaId)) {
                        outputMap.put("answer", g.schema().toConfString());
                    }
                    break;
                }
                case "script": {
                    // Options are built per request from the two flags computed at the top.
                    try (ERGraph g = ERGraph.open(schemaId, ERGraphOption.builder().setES6Supported(es6Supported).permissionEnabled(permissionEnabled).build())) {
                        Prompt prompt = null;
                        String promptNumber = map.get("script");
                        // A blank or absent script key, or a null from the prompt provider, means
                        // the raw userInput runs as the script.
                        if (!StringUtil.isNullOrBlank(promptNumber)) {
                            prompt = DefaultConfiguration.get().promptProvider().get(promptNumber);
                        }
                        // All request entries, copied, are the template's variables, so keys such
                        // as userInput or schemaId can appear in the prompt.
                        String script = prompt == null ? userInput : prompt.render(new MapVarProvider(new HashMap<>(map)));
                        // Without a chatSessionId, a fresh "EMPTY_"-prefixed id is made, so each
                        // such call gets its own session.
                        String chatSessionId = map.getOrDefault("chatSessionId", ("EMPTY_" + IDUtil.stringId()));
                        String ret = g.executeScript(script, chatSessionId, new HashMap<>(map));
                        outputMap.put("answer", ret);
                    }
                    break;
                }
                case "script.content": {
                    try (ERGraph g = ERGraph.open(schemaId, ERGraphOption.builder().setES6Supported(es6Supported).permissionEnabled(permissionEnabled).build())) {
                        // Here the script key holds the script text itself, not a prompt number;
                        // userInput is used only when the key is absent.
                        String script = map.getOrDefault("script", userInput);
                        String chatSessionId = map.getOrDefault("chatSessionId", ("EMPTY_" + IDUtil.stringId()));
                        String ret = g.executeScript(script, chatSessionId, new HashMap<>(map));
                        outputMap.put("answer", ret);
                    }
                    break;
                }
                case "help": {
                    String help = ResManager.loadKDString("///dict: 查询字典\n" +
                            "///schema.prompt: 提示词用的schema模型\n" +
                            "///schema.dot: 图谱化的结构：schema dot图\n" +
                            "///schema.conf: schema配置\n" +
                            "///script: 执行 ergraph script, 内容来自变量script指向的提示词\n" +
                            "///script.content: 执行 ergraph script\n" +
                            "///query：问数 (缺省)\n" +
                            "输入参数：userInput(*)、chatSessionId、schemaId、script、es6Supported、model\n" +
                            "输出参数：answer", "QueryAction_3", "ai-gai-core", new Object[0]);
                    outputMap.put("answer", help);
                    break;
                }
                case "query":
                default: {
                    try (ERGraph g = ERGraph.open(schemaId, ERGraphOption.builder().setES6Supported(es6Supported).permissionEnabled(permissionEnabled).build())) {
                        // The request's model value goes to the agent builder; if the key is
                        // absent, b.model receives null.
                        Consumer<AgentBuilder<LLM>> bc = b -> b.model(map.get("model"));
                        // Unlike the script branches, chatSessionId is passed as-is, possibly
                        // null, and the request map itself is the context.
                        QueryResult queryResult = g.agent(bc).query(userInput, map.get("chatSessionId"), map);
                        // The answer is JSON with four keys. data holds the result's JSON text,
                        // result holds the QueryResult toString dump, and reply holds the response
                        // text.
                        Map<String, Object> answer = new HashMap<>();
                        answer.put("data", queryResult.getJsonData());
                        answer.put("statusCode", queryResult.getStatusCode());
                        answer.put("result", queryResult.toString());
                        answer.put("reply", queryResult.getResponseText());
                        outputMap.put("answer", JsonUtil.toJSONString(answer));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Failures from parsing ids, running a branch or closing the graph all end here.
            outputMap.put("error", "true");
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            outputMap.put("answer", sw.toString());
            logger.error("QueryAction error: " + e.getMessage(), e);
        }
        return outputMap;
    }

}
