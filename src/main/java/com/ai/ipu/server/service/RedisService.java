package com.ai.ipu.server.service;

/**
 * app及版本信息缓存
 */
public interface RedisService {

    /**
     * 查询app标识
     *
     * @param appRecId app主键
     * @return 事件数据中的appId
     */
    String getAppIdByRecId(Long appRecId);

    /**
     * 查询app类型
     *
     * @param appRecId app主键
     * @return app类型，I为iOS
     */
    String getAppTypeByRecId(Long appRecId);

    /**
     * 查询版本名称
     *
     * @param appVersionId 版本主键
     * @return 版本名称，不存在时为null
     */
    String getVersionNameById(Long appVersionId);

    /**
     * 刷新版本缓存
     *
     * @param appRecId     app主键
     * @param appVersionId 版本主键
     */
    void updateVersionInfoById(Long appRecId, Long appVersionId);
}
