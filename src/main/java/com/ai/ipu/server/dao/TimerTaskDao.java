/*
 * Reads timer_task rows, optionally narrowed by key or name, and rewrites one task's cron and
 * interval.
 */
package com.ai.ipu.server.dao;

import com.ai.ipu.server.model.responsebean.TimerTask;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 定时任务 数据访问
 */
public class TimerTaskDao {

    private final JdbcTemplate jdbcTemplate;

    public TimerTaskDao(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 按主键及名称查询定时任务，为null的条件不参与查询
     *
     * @param jobId   任务主键
     * @param jobName 任务名称
     * @return 定时任务列表
     */
    public List<TimerTask> getTimerTaskList(Long jobId, String jobName) {
        // A null argument passes its cast(? as ...) is null test and disables that filter, so each
        // value is bound twice. Two nulls list every task.
        return jdbcTemplate.query("select * from timer_task where (cast(? as bigint) is null or job_id = ?)"
                        + " and (cast(? as varchar) is null or job_name = ?) order by job_id",
                BeanPropertyRowMapper.newInstance(TimerTask.class), jobId, jobId, jobName, jobName);
    }

    /**
     * 修改定时任务的cron及时间间隔
     *
     * @param jobId    任务主键
     * @param jobCron  cron表达式
     * @param jobParam length：时间间隔（毫秒）
     * @return 修改的记录数
     */
    public int modifyTaskCron(Long jobId, String jobCron, Map<String, Object> jobParam) {
        // The interval comes from the length entry, so a map without it writes null to job_length
        // and a null map throws. An unknown key updates 0 rows.
        return jdbcTemplate.update("update timer_task set job_cron = ?, job_length = ? where job_id = ?",
                jobCron, jobParam.get("length"), jobId);
    }
}
