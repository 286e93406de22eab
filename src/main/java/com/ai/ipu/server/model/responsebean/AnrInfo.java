/*
 * Holds one ANR row as mapped from anr_info by column name: its key, raw and resolved stack texts,
 * message and name.
 */
package com.ai.ipu.server.model.responsebean;

/**
 * ANR信息
 */
public class AnrInfo {
    /**
     * anrId is the key the batch update matches on.
     */
    private Long anrId;
    /**
     * The raw stack is only read; the batch update writes back the resolved stack, message and
     * name.
     */
    private String anrStackMsg;
    private String anrStackRealMsg;
    private String anrMessage;
    private String anrName;

    public Long getAnrId() {
        return anrId;
    }

    public void setAnrId(Long anrId) {
        this.anrId = anrId;
    }

    public String getAnrStackMsg() {
        return anrStackMsg;
    }

    public void setAnrStackMsg(String anrStackMsg) {
        this.anrStackMsg = anrStackMsg;
    }

    public String getAnrStackRealMsg() {
        return anrStackRealMsg;
    }

    public void setAnrStackRealMsg(String anrStackRealMsg) {
        this.anrStackRealMsg = anrStackRealMsg;
    }

    public String getAnrMessage() {
        return anrMessage;
    }

    public void setAnrMessage(String anrMessage) {
        this.anrMessage = anrMessage;
    }

    public String getAnrName() {
        return anrName;
    }

    public void setAnrName(String anrName) {
        this.anrName = anrName;
    }
}
