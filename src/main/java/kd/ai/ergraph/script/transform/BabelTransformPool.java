/*
 * Pools transformer instances behind the same transform and eval operations, building each from
 * the babel.min.js resource text read once at construction. Each call borrows an idle instance or
 * builds a new one, runs it, then releases it. Release keeps the instance idle while fewer than
 * minSize are idle and closes it otherwise. Both lists share one lock, and close drains idle
 * instances while waiting for borrowed ones to come back.
 */
package kd.ai.ergraph.script.transform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @see BabelTransformImpl
 */
public final class BabelTransformPool implements BabelTransform {

    /**
     * 单例对象
     */
    public static final BabelTransformPool INSTANCE = new BabelTransformPool();

    /**
     * 脚本资源文件
     */
    private static final String BABEL_SCRIPT_RESOURCE = "script/babel.min.js";

    /**
     * 脚本资源
     */
    private final String babelScript;

    /**
     * 最小空闲数量
     */
    private final int minSize;

    /**
     * 空闲列表
     */
    private final LinkedList<BabelTransform> freeList = new LinkedList<>();
    /**
     * 使用列表
     */
    private final LinkedList<BabelTransform> usingList = new LinkedList<>();
    /**
     * 锁
     */
    private final Object lock = new Object();

    BabelTransformPool() {
        // Integer.getInteger falls back to 20 when the property is unset or not an integer.
        this(Integer.getInteger("gai.ergraph.transform.pool.min_size", 20));
    }

    BabelTransformPool(int minSize) {
        this.minSize = minSize;
        final ClassLoader classLoader = BabelTransformPool.class.getClassLoader();
        // 读取资源
        try (InputStream inputStream = classLoader.getResourceAsStream(BABEL_SCRIPT_RESOURCE)) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so this
            // turns it into an IOException reported like a read failure.
            if (inputStream == null) {
                throw new IOException("resource not found: " + BABEL_SCRIPT_RESOURCE);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Lines are rejoined with \n, so \r\n terminators in the resource come out as \n.
                this.babelScript = reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (IOException e) {
            throw new RuntimeException("Read " + BABEL_SCRIPT_RESOURCE + " failed:" + e.getMessage(), e);
        }
    }

    @Override
    public String transform(String script) {
        final BabelTransform transform = borrow();
        try {
            return transform.transform(script);
        } finally {
            // The release runs even when the call throws; with forceKeep false, the instance stays
            // idle only while the idle list is below minSize.
            release(transform, false);
        }
    }

    @Override
    public Object eval(String script) {
        final BabelTransform transform = borrow();
        try {
            return transform.eval(script);
        } finally {
            release(transform, false);
        }
    }


    /**
     * 预热
     *
     * @param newFreeCount 期望空闲数量
     */
    public void preheat(int newFreeCount) {
        // Capped at minSize: a request for 50 with minSize 20 touches only 20 instances.
        final int size = Math.min(minSize, newFreeCount);
        if (size > 0) {
            List<BabelTransform> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Every instance is borrowed before any is released, so once the idle ones run out
                // each borrow builds a new instance.
                list.add(borrow());
            }
            for (BabelTransform transform : list) {
                // forceKeep keeps each preheated instance idle whatever the current idle count.
                release(transform, true);
            }
        }
    }

    private BabelTransform borrow() {
        synchronized (lock) {
            if (!freeList.isEmpty()) {
                // Release also adds at the head, so the most recently returned instance is reused
                // first.
                BabelTransform transform = freeList.removeFirst();
                usingList.add(transform);
                return transform;
            }
        }

        // Construction runs outside the lock so other threads can still borrow and release
        // meanwhile; the instance is registered as in use only afterwards.
        BabelTransform transform = new BabelTransformImpl(babelScript);
        synchronized (lock) {
            usingList.add(transform);
        }
        return transform;
    }

    private void release(BabelTransform transform, boolean forceKeep) {
        synchronized (lock) {
            usingList.remove(transform);
            if (forceKeep || freeList.size() < minSize) {
                freeList.addFirst(transform);
            } else {
                transform.close();
            }
            // Wakes close, which waits on this lock until no instance is in use.
            lock.notifyAll();
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Closes idle instances, then waits for borrowed ones; they are closed on the next
            // pass. An interrupt returns at once with the thread's interrupt flag set again.
            while (true) {
                for (BabelTransform transform : freeList) {
                    transform.close();
                }
                freeList.clear();
                if (usingList.isEmpty()) {
                    return;
                }
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
