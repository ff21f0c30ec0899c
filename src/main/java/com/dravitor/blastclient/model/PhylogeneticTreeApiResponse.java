package com.dravitor.blastclient.model;

import com.google.gson.annotations.SerializedName;

/**
 * 系统发育树API响应模型
 * 
 * 包含 "success" 和 "data" 两个字段
 */
public class PhylogeneticTreeApiResponse {
    
    /**
     * success defaults to false and data to null when a key is missing, so check data for null
     * even when success is true.
     */
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("data")
    private PhylogeneticTreeData data;
    
    /**
     * 默认构造函数
     */
    public PhylogeneticTreeApiResponse() {
    }
    
    /**
     * 获取成功状态
     * 
     * @return 是否成功
     */
    public boolean isSuccess() {
        return success;
    }
    
    /**
     * 设置成功状态
     * 
     * @param success 成功状态
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    /**
     * 获取系统发育树数据
     * 
     * @return 系统发育树数据
     */
    public PhylogeneticTreeData getData() {
        return data;
    }
    
    /**
     * 设置系统发育树数据
     * 
     * @param data 系统发育树数据
     */
    public void setData(PhylogeneticTreeData data) {
        this.data = data;
    }
}
