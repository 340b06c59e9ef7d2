/*
 * Generates 64-bit ids from the milliseconds since a fixed epoch, a datacenter id, a worker id and
 * a per-millisecond sequence. nextId is synchronized, so one instance hands out distinct ids
 * across threads. Separate instances need different worker or datacenter ids.
 */
package kd.ai.ergraph.utils;

/**
 * 雪花算法ID生成器：41位毫秒时间戳 + 5位数据中心 + 5位机器 + 12位序列
 */
public final class SnowflakeIdGenerator {
    private static final long EPOCH = 1577836800000L; //2020-01-01 00:00:00 UTC
    private static final long WORKER_BITS = 5L;
    private static final long DATACENTER_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * ~(-1 << 5) is 31, the largest value that fits in 5 bits. SEQUENCE_MASK is 4095 the same way.
     */
    private static final long MAX_ID = ~(-1L << WORKER_BITS);
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeIdGenerator(long workerId, long datacenterId) {
        if (workerId < 0 || workerId > MAX_ID || datacenterId < 0 || datacenterId > MAX_ID) {
            throw new IllegalArgumentException("workerId and datacenterId must be between 0 and " + MAX_ID);
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long ts = System.currentTimeMillis();
        // A clock that moves back could repeat ids, so it is refused.
        if (ts < lastTimestamp) {
            throw new IllegalStateException("Clock moved backwards, refusing to generate id for " + (lastTimestamp - ts) + "ms");
        }
        if (ts == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // A wrap to 0 means all 4096 sequence values of this millisecond are used.
            if (sequence == 0) {
                //本毫秒序列用尽，等待下一毫秒
                while ((ts = System.currentTimeMillis()) <= lastTimestamp) {
                    Thread.onSpinWait();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = ts;
        // From high to low bits: timestamp shifted by 22, datacenter by 17, worker by 12, then the
        // sequence. For example, datacenter 1, worker 2 and sequence 3 at epoch + 1 ms give
        // (1<<22)|(1<<17)|(2<<12)|3.
        return ((ts - EPOCH) << (DATACENTER_BITS + WORKER_BITS + SEQUENCE_BITS))
                | (datacenterId << (WORKER_BITS + SEQUENCE_BITS))
                | (workerId << SEQUENCE_BITS)
                | sequence;
    }
}
