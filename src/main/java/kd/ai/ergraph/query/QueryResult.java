/*
 * Holds one query answer: the generated script, the result data as JSON text, a reply text and a
 * status code. Values are gathered in the mutable Builder and copied into final fields by build(),
 * and nothing changes them after that. The getData methods parse jsonData through JsonUtil on
 * every call, so each call pays the parse cost again.
 */
package kd.ai.ergraph.query;

import java.util.Map;

import kd.ai.ergraph.utils.JsonUtil;

/**
 * 包含脚本内容和 JSON 数据的结构化结果
 */
public final class QueryResult {

    private final String scriptCode;

    /**
     * Raw JSON text; the typed accessors and isSingleValue all read this one field.
     */
    private final String jsonData;

    private final String responseText;

    /**
     * Stays 0 when the builder never sets it.
     */
    private final int statusCode;

    private QueryResult(Builder builder) {
        this.scriptCode = builder.scriptCode;
        this.jsonData = builder.jsonData;
        this.responseText = builder.responseText;
        this.statusCode = builder.statusCode;
    }

    public String getScriptCode() {
        return scriptCode;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getResponseText() {
        return responseText;
    }

    public <T> T getData(Class<T> clazz) {
        return JsonUtil.parseObject(jsonData, clazz);
    }

    public Map<String, Object> getDataAsMap() {
        return JsonUtil.parseObject(jsonData, Map.class);
    }

    public String getDataAsString() {
        return JsonUtil.parseObject(jsonData, String.class);
    }

    public Integer getDataAsInteger() {
        return JsonUtil.parseObject(jsonData, Integer.class);
    }

    public Double getDataAsDouble() {
        return JsonUtil.parseObject(jsonData, Double.class);
    }

    public Boolean getDataAsBoolean() {
        return JsonUtil.parseObject(jsonData, Boolean.class);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Judged from the text alone, without parsing. Null, empty or blank data counts as single, as
     * do a quoted string, a number such as -12.5, and true, false or null in any case. "1e5", "+3"
     * and ".5" fail the number pattern, and object or array text returns false.
     */
    public boolean isSingleValue() {
        if (jsonData == null || jsonData.trim().isEmpty()) {
            return true;
        }
        String trimmed = jsonData.trim().toLowerCase();
        return (trimmed.startsWith("\"") && trimmed.endsWith("\"")) // 字符串
                || trimmed.matches("-?\\d+(\\.\\d+)?") // 数字
                || trimmed.equals("true") || trimmed.equals("false") // 布尔
                || trimmed.equals("null"); // null
    }

    @Override
    public String toString() {
        // statusCode is quoted like the strings, for example statusCode='200'. QueryAction puts
        // this text under the result key of its query answer.
        return "QueryResult{" +
                "scriptCode='" + scriptCode + '\'' +
                ", jsonData='" + jsonData + '\'' +
                ", responseText='" + responseText + '\'' +
                ", statusCode='" + statusCode + '\'' +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String scriptCode;
        private String jsonData;
        private String responseText;
        private int statusCode;

        /**
         * Private, so builders come only from QueryResult.builder().
         */
        private Builder(){}

        public Builder scriptCode(String scriptCode) {
            this.scriptCode = scriptCode;
            return this;
        }

        public Builder jsonData(String jsonData) {
            this.jsonData = jsonData;
            return this;
        }

        public Builder responseText(String responseText) {
            this.responseText = responseText;
            return this;
        }

        /**
         * Can be called more than once; each call copies the builder's current values into a new
         * QueryResult.
         */
        public QueryResult build() {
            return new QueryResult(this);
        }

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }
    }
}
