/*
 * Plain-loop vector math on List<Float>: L2 norm, unit-length normalization and Euclidean
 * distance, each summing squares in double and returning float.
 */
package kd.ai.ergraph.utils;

import java.util.ArrayList;
import java.util.List;

public class VectorUtils {

    /**
     * 向量归一化（L2归一化）
     *
     * @param vector 原始向量
     * @return 归一化后的向量
     */
    public static List<Float> normalize(List<Float> vector) {
        // 计算L2范数（欧几里得长度）
        double norm = 0.0;
        for (float v : vector) {
            // v * v is computed in float before it is added to the double sum.
            norm += v * v;
        }
        norm = Math.sqrt(norm);

        // An empty list also ends up here, since its sum is 0.
        if (norm == 0) {
            throw new IllegalArgumentException("Zero vector cannot be normalized.");
        }

        // 归一化：每个分量除以L2范数
        List<Float> normalized = new ArrayList<>(vector.size());
        for (float v : vector) {
            // [3, 4] has norm 5 and becomes [0.6, 0.8].
            normalized.add((float) (v / norm));
        }

        return normalized;
    }

    /**
     * 计算两个向量的欧几里得距离（L2距离）
     *
     * @param v1 向量1
     * @param v2 向量2
     * @return 两个向量之间的L2距离
     */
    public static float l2Distance(List<Float> v1, List<Float> v2) {
        if (v1.size() != v2.size()) {
            throw new IllegalArgumentException("Vectors must have the same dimension.");
        }

        double sum = 0.0;
        for (int i = 0; i < v1.size(); i++) {
            // Each Float is unboxed, so a null element throws NullPointerException; [0, 0] and [3,
            // 4] are 5 apart, and two empty lists give 0.
            double diff = v1.get(i) - v2.get(i);
            sum += diff * diff;
        }

        return (float) Math.sqrt(sum);
    }

    /**
     * 计算向量的模（长度）
     *
     * @param vector 输入向量
     * @return 向量的L2范数
     */
    public static float norm(List<Float> vector) {
        double sum = 0.0;
        for (float v : vector) {
            sum += v * v;
        }
        return (float) Math.sqrt(sum);
    }
}
