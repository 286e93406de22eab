/*
 * Manages scheduled-task records through a DAO bound to "contact", and caches each job's trigger
 * times in a Redis hash keyed by job name. To change a task's cron, it first POSTs the new
 * expression to the task's job server. Only on a "success" reply does it drop the job's Redis
 * entry and write the cron and its interval to the database, so the next trigger-time lookup
 * rebuilds the cache from the stored expression. Trigger-time lookups use the cache while its
 * stored next time is still ahead, and otherwise recompute from the cron and refill it.
 */
package com.ai.ipu.server.service.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.database.dao.IpuDaoManager;
import com.ai.ipu.server.config.redis.DisplayRedisUtilService;
import com.ai.ipu.server.dao.TimerTaskDao;
import com.ai.ipu.server.model.responsebean.TimerTask;
import com.ai.ipu.server.service.TimerTaskService;
import com.ai.ipu.server.util.DateUtil;
import com.ai.ipu.server.util.HttpServiceUtil;
import com.alibaba.fastjson.JSON;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TimerTaskServiceImpl implements TimerTaskService {
    private static final ILogger log = IpuLoggerFactory.createLogger(TimerTaskServiceImpl.class);

    @Autowired
    private DisplayRedisUtilService redisUtilService;
    /**
     * Appended straight onto the task's server URL with no separator, so each stored URL must
     * already end where this method name should begin.
     */
    @Value("${app.job.method.update:updateSchedule}")
    private String updateMethod;

    private TimerTaskDao timerTaskDao = IpuDaoManager.takeDao(TimerTaskDao.class, "contact");

    TimerTaskServiceImpl() throws Exception {
    }

    @Override
    public List<TimerTask> getAllTaskList() {
        return timerTaskDao.getTimerTaskList(null, null);
    }

    @Override
    public TimerTask getOneTask(Long jobId) {
        List<TimerTask> list = timerTaskDao.getTimerTaskList(jobId, null);
        // Only the first row is used, and nothing checks that the lookup matched a single row.
        if (CollectionUtils.isEmpty(list) || list.get(0) == null) {
            return null;
        }
        return list.get(0);
    }

    @Override
    public int modifyTaskCron(Long jobId, String jobCron) {
        try {
            TimerTask task = this.getOneTask(jobId);
            if (task == null) {
                log.error("修改轮询时间失败，任务不存在，jobId = " + jobId);
                return 0;
            }
            // jobCron is checked along with the task fields, so an empty expression never reaches
            // the job server.
            if (StringUtils.isAnyEmpty(task.getJobBean(), task.getJobMethod(), task.getJobServerUrl(), jobCron)) {
                log.error("修改轮询时间失败，任务信息不完整： " + JSON.toJSONString(task));
                return 0;
            }
            String resp = executeUpdateSchedule(task, jobCron);
            // Any reply other than exactly "success" counts as failure, and both Redis and the
            // database are left unchanged.
            if (!"success".equals(resp)) {
                log.error("修改轮询时间失败，调用job服务失败： " + JSON.toJSONString(task));
                return 0;
            }
            log.debug("修改轮询时间成功：jobId = " + jobId + "，jobCron = " + jobCron);
            // 删除缓存，在下一次取的时候会使用数据库的配置
            redisUtilService.delete(task.getJobName());
            // 同时更新时间间隔
            Map<String, Object> jobParam = new HashMap<>();
            // The interval DateUtil derives from the new cron is stored under "length" in the same
            // DAO update as the cron itself.
            jobParam.put("length", DateUtil.getCronTriggerTimeDistance(jobCron));
            return timerTaskDao.modifyTaskCron(jobId, jobCron, jobParam);
        } catch (Exception e) {
            log.error("修改定时任务的轮询时间异常：" + e.getMessage());
            return 0;
        }
    }

    /**
     * Sends the task's bean, method and new cron to the job server in a POST encoded as UTF-8, and
     * returns the response as a string.
     */
    private String executeUpdateSchedule(TimerTask task, String jobCron) throws Exception {
        Map<String, String> updateMap = new HashMap<>(3);
        updateMap.put("targetBean", task.getJobBean());
        updateMap.put("targetMethod", task.getJobMethod());
        updateMap.put("cronExpression", jobCron);
        String url = task.getJobServerUrl() + updateMethod;
        log.debug("调用job服务，修改轮询时间：" + url);
        return HttpServiceUtil.sendPost(url, updateMap, Charset.forName("UTF-8"));
    }

    @Override
    public long getLastTriggerTime(String jobName) {
        if (StringUtils.isEmpty(jobName)) {
            return 0;
        }
        // "after" holds the cached next trigger time and "before" the last one, both as
        // millisecond strings.
        String nextTimeString = redisUtilService.getElementValue(jobName, "after");
        // The cache is used only while its next trigger is still ahead; for example, after=1000
        // with a current time of 1500 means a trigger has passed, so both values are recomputed.
        if (nextTimeString != null && Long.parseLong(nextTimeString) > System.currentTimeMillis()) {
            String lastTimeString = redisUtilService.getElementValue(jobName, "before");
            if (lastTimeString != null) {
                return Long.parseLong(lastTimeString);
            }
        }
        // Looks the task up by name, not by id; a missing task or an empty cron yields 0.
        List<TimerTask> list = timerTaskDao.getTimerTaskList(null, jobName);
        if (CollectionUtils.isEmpty(list) || list.get(0) == null || StringUtils.isEmpty(list.get(0).getJobCron())) {
            return 0;
        }
        String cronExpression = list.get(0).getJobCron();
        long lastTriggerTime = DateUtil.getCronLastTriggerTime(cronExpression);
        long nextTriggerTime = DateUtil.getCronNextTriggerTime(cronExpression);
        // Refills all three fields so that later calls are served from Redis until nextTriggerTime
        // passes.
        redisUtilService.putMapElement(jobName, "before", Long.toString(lastTriggerTime));
        redisUtilService.putMapElement(jobName, "after", Long.toString(nextTriggerTime));
        redisUtilService.putMapElement(jobName, "cron", cronExpression);
        return lastTriggerTime;
    }
}
