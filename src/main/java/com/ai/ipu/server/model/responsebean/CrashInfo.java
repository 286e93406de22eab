/*
 * Holds one crash_info row: its key, raw stack and resolved stack.
 */
package com.ai.ipu.server.model.responsebean;

/**
 * 崩溃信息
 */
public class CrashInfo {
    private Long crshId;
    private String crshStackMsg;
    /**
     * Only this field is written back by the batch update, matched on crshId; the raw stack is
     * left as loaded.
     */
    private String crshStackRealMsg;

    public Long getCrshId() {
        return crshId;
    }

    public void setCrshId(Long crshId) {
        this.crshId = crshId;
    }

    public String getCrshStackMsg() {
        return crshStackMsg;
    }

    public void setCrshStackMsg(String crshStackMsg) {
        this.crshStackMsg = crshStackMsg;
    }

    public String getCrshStackRealMsg() {
        return crshStackRealMsg;
    }

    public void setCrshStackRealMsg(String crshStackRealMsg) {
        this.crshStackRealMsg = crshStackRealMsg;
    }
}
