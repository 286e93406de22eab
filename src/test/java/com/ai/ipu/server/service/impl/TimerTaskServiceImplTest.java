/*
 * Checks the timer task service against two task rows and one Redis hash per job name. The tests
 * cover listing, lookup by id, cron changes and their effect on the table and the cache, and the
 * last trigger time computed from the cron and cached in Redis.
 */
package com.ai.ipu.server.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.server.JobTestBase;
import com.ai.ipu.server.service.TimerTaskService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.support.CronExpression;

class TimerTaskServiceImplTest extends JobTestBase {

    @Autowired
    private TimerTaskService timerTaskService;

    @Value("${stub.job.server.port}")
    private int jobServerPort;

    TimerTaskServiceImplTest() throws Exception {
    }

    @BeforeEach
    void insertTasks() {
        String url = "http://localhost:" + jobServerPort + "/job/";
        // Task 1 fires at 9:00 and 18:00. Task 2 has no job bean, and the refusal test expects
        // changes to it to be rejected.
        jdbc.update("insert into timer_task (job_name, job_bean, job_method, job_server_url, job_cron) values"
                + " ('appContactTask', 'contactJob', 'refresh', ?, '0 0 9,18 * * ?'),"
                + " ('noBeanTask', null, 'refresh', ?, '0 0 * * * ?')", url, url);
        // A placeholder cache entry lets the tests see whether a change removes it.
        redis.opsForHash().put("appContactTask", "cron", "cached");
    }

    @Test
    void listsEveryTaskAndFindsOneById() {
        assertEquals(2, timerTaskService.getAllTaskList().size());
        assertEquals("appContactTask", timerTaskService.getOneTask(1L).getJobName());
        assertEquals("contactJob", timerTaskService.getOneTask(1L).getJobBean());
        assertNull(timerTaskService.getOneTask(99L));
    }

    @Test
    void modifiesCronOnJobServerDatabaseAndCache() {
        assertEquals(1, timerTaskService.modifyTaskCron(1L, "0 */30 * * * ?"));

        Map<String, Object> row = jdbc.queryForMap("select job_cron, job_length from timer_task where job_id = 1");
        assertEquals("0 */30 * * * ?", row.get("job_cron"));
        // A cron of every 30 minutes is expected to store a job_length of 1,800,000 milliseconds
        // and to remove the task's cache hash.
        assertEquals(30 * 60 * 1000L, row.get("job_length"));
        assertFalse(redis.hasKey("appContactTask"));
    }

    @Test
    void refusesInvalidCronIncompleteTaskAndUnknownTask() {
        // Zero means nothing changed: an unparsable cron, a task without a bean and an unknown id
        // each leave the row, job_length and cache as they were.
        assertEquals(0, timerTaskService.modifyTaskCron(1L, "every day"));
        assertEquals(0, timerTaskService.modifyTaskCron(2L, "0 0 8 * * ?"));
        assertEquals(0, timerTaskService.modifyTaskCron(99L, "0 0 8 * * ?"));

        assertEquals("0 0 9,18 * * ?", timerTaskService.getOneTask(1L).getJobCron());
        assertNull(jdbc.queryForObject("select job_length from timer_task where job_id = 1", Long.class));
        assertTrue(redis.hasKey("appContactTask"));
    }

    @Test
    void lastTriggerTimeOfIrregularCronIsCachedInRedis() {
        // Removing the hash forces the trigger time to be computed fresh.
        redis.delete("appContactTask");
        long now = System.currentTimeMillis();
        long last = timerTaskService.getLastTriggerTime("appContactTask");

        ZonedDateTime lastTime = Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault());
        // The result must be the latest 9:00 or 18:00 at or before now. The next firing after it
        // must lie in the future.
        assertTrue(last <= now && (lastTime.getHour() == 9 || lastTime.getHour() == 18));
        assertTrue(CronExpression.parse("0 0 9,18 * * ?").next(lastTime).toInstant().toEpochMilli() > now);
        // The computed time is cached as "before", the next firing as "after", and the cron it
        // came from as "cron".
        assertEquals(String.valueOf(last), redis.opsForHash().get("appContactTask", "before"));
        assertTrue(Long.parseLong((String) redis.opsForHash().get("appContactTask", "after")) > now);
        assertEquals("0 0 9,18 * * ?", redis.opsForHash().get("appContactTask", "cron"));

        jdbc.update("update timer_task set job_cron = '0 * * * * ?' where job_id = 1");
        // Changing the cron only in the table keeps the cached answer while its "after" time is
        // still ahead.
        assertEquals(last, timerTaskService.getLastTriggerTime("appContactTask"));
    }

    @Test
    void lastTriggerTimeOfUnknownOrEmptyJobIsZero() {
        // An unknown or empty job name gives 0.
        assertEquals(0, timerTaskService.getLastTriggerTime("unknownTask"));
        assertEquals(0, timerTaskService.getLastTriggerTime(""));
    }
}
