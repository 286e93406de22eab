package com.ai.ipu.server.service;

import com.ai.ipu.server.model.requestbean.AppCountRequest;

import java.util.List;
import java.util.Map;

/**
 * 崩溃及ANR统计 业务处理
 */
public interface AppCountService {

    /**
     * 总次数 总设备统计
     *
     * @param request 统计参数
     * @return 启动、崩溃、ANR的次数、设备数及比率
     */
    Map<String, Object> countTotalCrsh(AppCountRequest request);

    /**
     * 按小时统计崩溃次数率
     *
     * @param request 统计参数
     * @return 每小时的序列
     */
    Map<String, List> countAggregateHourCrshList(AppCountRequest request);

    /**
     * 按小时统计anr次数率
     *
     * @param request 统计参数
     * @return 每小时的序列
     */
    Map<String, List> countAggregateHourAnrList(AppCountRequest request);

    /**
     * 按小时分版本统计 崩溃率
     *
     * @param request 统计参数
     * @return 每个版本每小时的序列
     */
    Map<String, List> countHourCrshList(AppCountRequest request);

    /**
     * 按小时分版本统计 anr率
     *
     * @param request 统计参数
     * @return 每个版本每小时的序列
     */
    Map<String, List> countHourAnrList(AppCountRequest request);
}
