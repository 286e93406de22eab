package com.ai.ipu.server.service;

import com.ai.ipu.server.model.responsebean.AnrInfo;

import java.util.List;

/**
 * ANR信息 业务处理
 */
public interface AnrInfoService {

    /**
     * 查询app在某版本首次出现的ANR
     *
     * @param appRecId     app主键
     * @param appVersionId 版本主键
     * @return ANR列表
     */
    List<AnrInfo> getAnrInfoListByFirstVersion(Long appRecId, Long appVersionId);

    /**
     * 更新ANR的实际堆栈、消息及名称
     *
     * @param anrInfoList ANR列表
     */
    void updateAnrInfoList(List<AnrInfo> anrInfoList);
}
