/*
 * Declares text transform and eval operations on scripts; get returns the shared pooled instance,
 * which callers can close.
 */
package kd.ai.ergraph.script.transform;

public interface BabelTransform extends AutoCloseable {

    /**
     * @return 转换器
     */
    static BabelTransform get() {
        return BabelTransformPool.INSTANCE;
    }

    String transform(String script);

    Object eval(String script);

    @Override
    void close();
}
