package com.ai.ipu.server.service;

import com.ai.ipu.server.model.responsebean.TimerTask;

import java.util.List;

/**
 * 定时任务 业务处理
 */
public interface TimerTaskService {

    /**
     * 查询全部定时任务
     *
     * @return 定时任务列表
     */
    List<TimerTask> getAllTaskList();

    /**
     * 查询一个定时任务
     *
     * @param jobId 任务主键
     * @return 定时任务，不存在时为null
     */
    TimerTask getOneTask(Long jobId);

    /**
     * 修改定时任务的轮询时间
     *
     * @param jobId   任务主键
     * @param jobCron cron表达式
     * @return 修改的记录数，失败为0
     */
    int modifyTaskCron(Long jobId, String jobCron);

    /**
     * 任务上次触发时间
     *
     * @param jobName 任务名称
     * @return 毫秒时间戳，任务不存在时为0
     */
    long getLastTriggerTime(String jobName);
}
