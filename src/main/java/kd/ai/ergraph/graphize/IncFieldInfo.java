package kd.ai.ergraph.graphize;

/**
 * 增量字段信息类
 */
public class IncFieldInfo {
    /**
     * 增量字段的显示名称
     */
    private String incFieldDisplayName;

    /**
     * 增量字段的值
     */
    private String incValue;

    
    /**
     * 构造函数
     */
    public IncFieldInfo() {
    }
    
    /**
     * 构造函数
     * 
     * @param incFieldDisplayName 增量字段显示名称
     * @param incValue 增量字段值
     */
    public IncFieldInfo(String incFieldDisplayName, String incValue) {
        // Both values are stored unchecked, and null or empty is kept. An empty incValue makes
        // EntityConfig.toFilter leave out the incremental condition.
        this.incFieldDisplayName = incFieldDisplayName;
        this.incValue = incValue;
    }
    
    /**
     * 获取增量字段显示名称
     * 
     * @return 增量字段显示名称
     */
    public String getIncFieldDisplayName() {
        return incFieldDisplayName;
    }
    
    /**
     * 设置增量字段显示名称
     * 
     * @param incFieldDisplayName 增量字段显示名称
     */
    public void setIncFieldDisplayName(String incFieldDisplayName) {
        this.incFieldDisplayName = incFieldDisplayName;
    }
    
    /**
     * 获取增量字段值
     * 
     * @return 增量字段值
     */
    public String getIncValue() {
        return incValue;
    }
    
    /**
     * 设置增量字段值
     * 
     * @param incValue 增量字段值
     */
    public void setIncValue(String incValue) {
        this.incValue = incValue;
    }
}
