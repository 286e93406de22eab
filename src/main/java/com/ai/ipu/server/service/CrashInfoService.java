package com.ai.ipu.server.service;

import com.ai.ipu.server.model.responsebean.CrashInfo;

import java.util.List;

/**
 * 崩溃信息 业务处理
 */
public interface CrashInfoService {

    /**
     * 查询app在某版本首次出现的崩溃
     *
     * @param appRecId     app主键
     * @param appVersionId 版本主键
     * @return 崩溃列表
     */
    List<CrashInfo> getCrashInfoListByFirstVersion(Long appRecId, Long appVersionId);

    /**
     * 更新崩溃的实际堆栈
     *
     * @param crashInfoList 崩溃列表
     */
    void updateCrashInfoList(List<CrashInfo> crashInfoList);
}
