/*
 * Mirrors one app_version_info row: version key, app key, version name, numeric version status,
 * symbol file URL and numeric status.
 */
package com.ai.ipu.server.model.responsebean;

/**
 * app版本及符号表信息
 */
public class AppVersionInfo {
    /**
     * Stays null after insertAppVersionInfo, which returns the new key instead of setting it. The
     * update matches on this value.
     */
    private Long appVersionId;
    private Long appRecId;
    private String versionName;
    /**
     * These are primitive ints, so an unset status is stored as 0 rather than null by both insert
     * and update.
     */
    private int versionStatus;
    private String dsymUrl;
    private int status;

    public Long getAppVersionId() {
        return appVersionId;
    }

    public void setAppVersionId(Long appVersionId) {
        this.appVersionId = appVersionId;
    }

    public Long getAppRecId() {
        return appRecId;
    }

    public void setAppRecId(Long appRecId) {
        this.appRecId = appRecId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionStatus() {
        return versionStatus;
    }

    public void setVersionStatus(int versionStatus) {
        this.versionStatus = versionStatus;
    }

    public String getDsymUrl() {
        return dsymUrl;
    }

    public void setDsymUrl(String dsymUrl) {
        this.dsymUrl = dsymUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
