/*
 * Carries an app key and a version name for the version lookups.
 */
package com.ai.ipu.server.model.requestbean;

/**
 * 移动端数据请求参数
 *
 * @param <T> 请求数据类型
 */
public class MobileDataRequest<T> {
    private Long appRecId;
    /**
     * Matched against version_name, not a version key; in the paged listing, null turns that
     * filter off.
     */
    private String appVersion;

    public Long getAppRecId() {
        return appRecId;
    }

    public void setAppRecId(Long appRecId) {
        this.appRecId = appRecId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
