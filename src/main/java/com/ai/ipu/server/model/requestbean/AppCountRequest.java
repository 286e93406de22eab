/*
 * Holds the app key, version key and a time window for the statistics queries as plain bean
 * properties.
 */
package com.ai.ipu.server.model.requestbean;

/**
 * 崩溃及ANR统计参数，时间格式为 yyyy-MM-dd HH:mm:ss
 */
public class AppCountRequest {
    private Long appRecId;
    private Long appVersionId;
    /**
     * The bounds stay strings and are not checked here against the yyyy-MM-dd HH:mm:ss pattern, so
     * parsing is left to the reader.
     */
    private String beginTime;
    private String endTime;

    public Long getAppRecId() {
        return appRecId;
    }

    public void setAppRecId(Long appRecId) {
        this.appRecId = appRecId;
    }

    public Long getAppVersionId() {
        return appVersionId;
    }

    public void setAppVersionId(Long appVersionId) {
        this.appVersionId = appVersionId;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
