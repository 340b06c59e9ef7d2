package kd.ai.ergraph;

import java.util.Objects;

/**
 * ERGraph 配置选项接口，提供默认配置及构建器
 * ERGraph Configuration Option Interface, providing default configuration and builder
 */
public interface ERGraphOption {
    /**
     * 获取相似特征数量的限制项
     * Get the topK items of similar features
     */
    int getTopK();

    /**
     * 设置相似特征数量的限制项
     * Set the topK items of similar features
     *
     * @param topK 相似特征数量 (e.g. 10)
     */
    void setTopK(int topK);

    /**
     * 获取字典全词命中相似匹配的阈值
     * Get the threshold of the whole word hit similarity match in the dictionary
     */
    float getOverallRate();

    /**
     * 设置字典全词命中相似匹配的阈值
     * Set the threshold of the whole word hit similarity match in the dictionary
     *
     * @param overallRate 全词命中阈值 (e.g. 0.6)
     */
    void setOverallRate(float overallRate);

    /**
     * 获取字典关键词命中相似匹配的阈值
     * Get the threshold of the keyword hit similarity match in the dictionary
     */
    float getKeywordRate();

    /**
     * 设置字典关键词命中相似匹配的阈值
     * Set the threshold of the keyword hit similarity match in the dictionary
     *
     * @param keywordRate 关键词命中阈值 (e.g. 0.6)
     */
    void setKeywordRate(float keywordRate);

    /**
     * 获取用户配置的Schema模型存储后缀（用于创建不同的数据库表）
     * The Schema model storage suffix configured by the user (used to create different database tables)
     */
    String getSchemaTableSuffix();

    /**
     * 是否开启权限功能
     * Whether to enable permission function
     */
    boolean isPermissionEnabled();

    /**
     * 获取脚本执行失败时的自动修复重试次数
     * Get the number of automatic repair retry attempts when script execution fails
     */
    int getScriptAutoFixRetryCount();

    /**
     * 设置脚本执行失败时的自动修复重试次数
     * Set the number of automatic repair retry attempts when script execution fails
     */
    void setScriptAutoFixRetryCount(int retryCount);

    /**
     * 获取最大历史对话轮次数
     * Get the maximum number of history rounds
     */
    int getMaxHistoryRounds();
    /**
     * 设置最大历史对话轮次数
     * Set the maximum number of history rounds
     */
    void setMaxHistoryRounds(int maxHistoryRounds);

    /**
     * 是否支持ES6语法
     * Whether ES6 syntax is supported
     */
    boolean isES6Supported();

    /**
     * 设置是否支持ES6语法
     * Set whether ES6 syntax is supported
     */
    void setES6Supported(boolean es6Supported);

    /**
     * 获取默认配置
     * Get the default option
     */
    static ERGraphOption defaultOption() {
        // A new Builder and a new option object are made on every call, so calling a setter on one
        // default instance never affects another.
        return builder().build();
    }

    static Builder builder() {
        return new Builder();
    }

    // ================= 构建器 Builder =================
    final class Builder {
        /**
         * Builder defaults skip the setter checks but already lie inside the allowed ranges: topK
         * 5 is positive, 0.2 is in (0, 1], and both counts are non-negative.
         */
        private int topK = 5;
        /**
         * In build(), matchThreshold becomes overallRate and matchKeywordThreshold becomes
         * keywordRate.
         */
        private float matchThreshold = 0.2f;
        private float matchKeywordThreshold = 0.75f;
        private String suffix = "";
        private boolean permissionEnabled = false;
        private int retryCount = 3;
        private int maxHistoryRounds = 10;
        private boolean es6Supported = false;

        /**
         * Private, so builders come only from ERGraphOption.builder().
         */
        private Builder() {
        }

        /**
         * Each call returns a separate object, so one builder can produce several options.
         */
        public ERGraphOption build() {
            return new ERGraphOptionImpl(topK, matchThreshold, matchKeywordThreshold,
                    suffix, permissionEnabled, retryCount, maxHistoryRounds, es6Supported);
        }

        /**
         * 设置相似特征数量限制项
         * Set the topK items of similar features.
         * @param topK 相似特征数量 (e.g. 10)
         */
        public Builder similarPropertiesTopK(int topK) {
            if (topK <= 0) throw new IllegalArgumentException("topK must be positive");
            this.topK = topK;
            return this;
        }

        /**
         * 设置字典全词命中相似匹配阈值
         * The dictionary whole-word hit similarity matching threshold
         *
         * @param matchThreshold 阈值 (e.g. 0.6)
         * @return Builder
         */
        public Builder dictMatchThreshold(float matchThreshold) {
            // This check must stay ahead of the range test: every comparison with NaN is false, so
            // NaN would pass it. Infinities are rejected here too, with a clearer message.
            if (Float.isNaN(matchThreshold) || Float.isInfinite(matchThreshold)) {
                throw new IllegalArgumentException("matchThreshold must be a finite number, but got: " + matchThreshold);
            }

            // Zero is excluded and one is included: 0.0 fails, 0.6 and 1.0 pass.
            if (matchThreshold <= 0.0f || matchThreshold > 1.0f) {
                throw new IllegalArgumentException(
                        String.format("matchThreshold must be > 0.0 and <= 1.0 (e.g. 0.6), but got: %s", matchThreshold));
            }
            this.matchThreshold = matchThreshold;
            return this;
        }

        /**
         * 是否配置权限功能
         * Whether to configure permission functionality
         *
         * @param enable 是否开启权限 (e.g. true)
         * @return Builder
         */
        public Builder permissionEnabled(boolean enable) {
            this.permissionEnabled = enable;
            return this;
        }

        /**
         * 配置Schema模型存储后缀
         * Configure the Schema model store suffix
         *
         * @param suffix 后缀
         * @return Builder
         */
        public Builder schemaTableSuffix(String suffix) {
            // Null fails at once with a NullPointerException carrying this message.
            this.suffix = Objects.requireNonNull(suffix, "suffix cannot be null");
            return this;
        }

        /**
         * 配置脚本执行失败时的自动修复重试次数
         * Configure the number of automatic repair retry attempts when script execution fails
         *
         * @param retryCount 重试次数 (e.g. 3)
         * @return Builder
         */
        public Builder scriptAutoFixRetryCount(int retryCount) {
            // Zero is accepted.
            if (retryCount < 0) throw new IllegalArgumentException("retryCount cannot be negative");
            this.retryCount = retryCount;
            return this;

        }

        /**
         * 配置最大历史对话轮次数
         * Configure the maximum number of history rounds
         *
         * @param maxHistoryRounds 最大历史轮次数 (e.g. 10)
         * @return Builder
         */
        public Builder maxHistoryRounds(int maxHistoryRounds) {
            // Zero is accepted.
            if (maxHistoryRounds < 0) throw new IllegalArgumentException("maxHistoryRounds cannot be negative");
            this.maxHistoryRounds = maxHistoryRounds;
            return this;
        }

        /**
         * 设置是否支持 ES6 语法
         * Set whether ES6 syntax is supported
         *
         * @param es6Supported 是否支持 ES6 (e.g. true)
         */
        public Builder setES6Supported(boolean es6Supported) {
            this.es6Supported = es6Supported;
            return this;
        }


    }

    // ================= 实现类 Implementation =================
    final class ERGraphOptionImpl implements ERGraphOption {
        private int topK;
        private float overallRate;
        private float keywordRate;
        private final String suffix;
        private final boolean permissionEnabled;
        private int retryCount;
        private int maxHistoryRounds;
        private boolean es6Supported;

        private ERGraphOptionImpl(int topK, float overallRate, float keywordRate,
                                  String suffix, boolean permissionEnabled,
                                  int retryCount, int maxHistoryRounds,
                                  boolean es6Supported) {
            this.topK = topK;
            this.overallRate = overallRate;
            this.keywordRate = keywordRate;
            this.suffix = suffix;
            this.permissionEnabled = permissionEnabled;
            this.retryCount = retryCount;
            this.maxHistoryRounds = maxHistoryRounds;
            this.es6Supported = es6Supported;
        }

        @Override public int getTopK() { return topK; }
        @Override public void setTopK(int topK) {
            // The setters repeat the builder checks, so the same ranges still hold after build.
            if (topK <= 0) throw new IllegalArgumentException("topK must be positive");
            this.topK = topK;
        }

        @Override public float getOverallRate() { return overallRate; }
        @Override public void setOverallRate(float overallRate) {
            // As in the builder, NaN must be caught here because it would slip past the range
            // test.
            if (Float.isNaN(overallRate) || Float.isInfinite(overallRate)) {
                throw new IllegalArgumentException("overallRate must be a finite number, but got: " + overallRate);
            }
            if (overallRate <= 0.0f || overallRate > 1.0f) {
                throw new IllegalArgumentException(
                    String.format("overallRate must be > 0.0 and <= 1.0 (e.g. 0.6), but got: %s", overallRate));
            }
            this.overallRate = overallRate;
        }

        @Override public float getKeywordRate() { return keywordRate; }
        @Override public void setKeywordRate(float keywordRate) {
            if (Float.isNaN(keywordRate) || Float.isInfinite(keywordRate)) {
                throw new IllegalArgumentException("keywordRate must be a finite number, but got: " + keywordRate);
            }
            if (keywordRate <= 0.0f || keywordRate > 1.0f) {
                throw new IllegalArgumentException(
                    String.format("keywordRate must be > 0.0 and <= 1.0 (e.g. 0.6), but got: %s", keywordRate));
            }
            this.keywordRate = keywordRate;
        }

        @Override public String getSchemaTableSuffix() { return suffix; }
        @Override public boolean isPermissionEnabled() { return permissionEnabled; }
        @Override public int getScriptAutoFixRetryCount() { return retryCount; }
        @Override
        public void setScriptAutoFixRetryCount(int retryCount) {
            if (retryCount < 0) throw new IllegalArgumentException("retryCount cannot be negative");
            this.retryCount = retryCount;
        }

        @Override public int getMaxHistoryRounds() { return maxHistoryRounds; }
        @Override public void setMaxHistoryRounds(int maxHistoryRounds) {
            if (maxHistoryRounds < 0) throw new IllegalArgumentException("maxHistoryRounds cannot be negative");
            this.maxHistoryRounds = maxHistoryRounds;
        }

        @Override public boolean isES6Supported() { return es6Supported; }
        @Override public void setES6Supported(boolean es6Supported) { this.es6Supported = es6Supported; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof is also false for null, so equals(null) returns false.
            if (!(o instanceof ERGraphOptionImpl)) return false;
            ERGraphOptionImpl that = (ERGraphOptionImpl) o;
            // Floats are compared with ==. Values set through the setters can never be NaN, so an
            // option always equals another with the same field values.
            return topK == that.topK &&
                    overallRate == that.overallRate &&
                    keywordRate == that.keywordRate &&
                    permissionEnabled == that.permissionEnabled &&
                    retryCount == that.retryCount &&
                    maxHistoryRounds == that.maxHistoryRounds &&
                    es6Supported == that.es6Supported &&
                    Objects.equals(suffix, that.suffix);
        }

        @Override
        public int hashCode() {
            // keywordRate is left out of the hash. Options that differ only in keywordRate share a
            // hash code but still compare unequal, which keeps the equals/hashCode contract.
            return Objects.hash(topK, overallRate, suffix, permissionEnabled,
                    retryCount, maxHistoryRounds, es6Supported);
        }

        @Override
        public String toString() {
            // %f prints six decimals; an overallRate of 0.2 appears as 0.200000.
            return String.format("ERGraphOption{" +
                            "topK=%d, overallRate=%f, keywordRate=%f, suffix='%s'," +
                            " permissionEnabled=%s, retryCount=%d, maxHistoryRounds=%d, es6Supported=%s}",
                    topK, overallRate, keywordRate, suffix, permissionEnabled, retryCount, maxHistoryRounds, es6Supported);
        }
    }
}
