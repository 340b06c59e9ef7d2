package kd.ai.ergraph.script.flow;

/**
 * 流程消息辅助类<br>
 */
public interface FlowMessage {
    /**
     * 使用debug模式<br>
     * 当使用了debug时，step中推送设置的title都会附带间隔时间<br>
     * @param debug
     * @return
     */
    public FlowMessage debug(boolean debug);

    /**
     * 一个阶段的Step开始，这样后续的push将推送到这个step里<br>
     */
    public FlowMessage step();

    /**
     * 一个阶段的chat，这样后续的push将推送到chat消息里<br>
     */
    public FlowMessage chat();

    /**
     * 推送执行消息<br>
     * @param title step对应的title，如果chat，则无用<br>
     * @param content 格式可以是Stream、AIMessage，其他的直接toString<br>
     * @return
     */
    public FlowMessage push(String title, Object content);

    /**
     * 更新上一次推送消息内容<br>
     * @param title step对应的title，如果chat，则无用
     * @param content 格式可以是Stream、AIMessage，其他的直接toString<br>
     * @return
     */
    public FlowMessage update(String title, Object content);

    /**
     * 记录一个日志<br>
     * 注意：日志输出会自动填充上一次push的内容<br>
     * @param content 日志输入
     * @return
     */
    public FlowMessage log(Object content);
}
