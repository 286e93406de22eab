/*
 * Checks the app crash and ANR statistics service against event documents written as JSON files
 * into the configured data directory, and against app, version and timer-task rows inserted before
 * each test. Each event lies some minutes after firstHour: minutes 0–59 fall in the first hour and
 * 60–119 in the second. Every request ends at the last second of the second hour. The expected
 * totals, hourly series and rates follow from counting the event tables by hour, version and
 * device.
 */
package com.ai.ipu.server.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ai.ipu.server.JobTestBase;
import com.ai.ipu.server.model.requestbean.AppCountRequest;
import com.ai.ipu.server.service.AppCountService;
import com.ai.ipu.server.service.TimerTaskService;
import com.ai.ipu.server.util.DateUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Two versions of app 1 over two hours H0 and H1 (starts, crashes and ANRs as version, device,
 * minutes after H0); app 2 has crashes only; app 3 has no appId.
 */
class AppCountServiceImplTest extends JobTestBase {

    /**
     * The first hour has four starts on d1, d2 and d3: three of 1.2 and one of 1.10. The second
     * hour has two 1.10 starts on d3 and d4, giving six starts on four devices.
     */
    private static final Object[][] STARTS = {{"1.2", "d1", 5}, {"1.2", "d2", 10}, {"1.10", "d3", 15}, {"1.2", "d1", 20},
            {"1.10", "d3", 65}, {"1.10", "d4", 70}};
    /**
     * One 1.2 crash in the first hour and three 1.10 crashes on d3 and d4 in the second, four
     * crashes on three devices in all.
     */
    private static final Object[][] CRASHES = {{"1.2", "d1", 6}, {"1.10", "d3", 66}, {"1.10", "d3", 67}, {"1.10", "d4", 71}};
    /**
     * Three ANRs on three devices in the first hour and four on d3 and d4 in the second, seven
     * ANRs on four devices in all.
     */
    private static final Object[][] ANRS = {{"1.2", "d1", 7}, {"1.2", "d2", 11}, {"1.10", "d3", 16}, {"1.10", "d3", 68},
            {"1.10", "d4", 72}, {"1.10", "d4", 73}, {"1.10", "d4", 74}};

    @Autowired
    private AppCountService appCountService;
    @Autowired
    private TimerTaskService timerTaskService;

    @Value("${stub.es.data.dir}")
    private String esDataDir;
    @Value("${stub.job.server.port}")
    private int jobServerPort;

    /**
     * Three hours before the current hour, so both test hours end at least an hour before now.
     */
    private final Date firstHour = DateUtils.addHours(DateUtil.getSystemHourOfToday(), -3);

    AppCountServiceImplTest() throws Exception {
    }

    @BeforeEach
    void writeEvents() throws Exception {
        // The base class restarts identities for each test, so these apps get ids 1, 2 and 3. The
        // versions get ids 1 (1.2) and 2 (1.10), both of app 1.
        jdbc.update("insert into app_info (app_id, app_type) values ('demo-app', 'A'), ('crash-app', 'A'), (null, 'A')");
        jdbc.update("insert into app_version_info (app_rec_id, version_name) values (1, '1.2'), (1, '1.10')");
        // The contact task fires every minute, so its last trigger time falls after every event
        // and does not cut the counts off.
        jdbc.update("insert into timer_task (job_name, job_bean, job_method, job_server_url, job_cron)"
                + " values ('appContactTask', 'contactJob', 'refresh', ?, '0 * * * * ?')", "http://localhost:" + jobServerPort + "/");
        Path dir = Files.createDirectories(Paths.get(esDataDir));
        Files.writeString(dir.resolve("app_start_data.json"), documents("demo-app", STARTS));
        // Merges two JSON arrays into one. The first array's closing bracket becomes a comma and
        // the second array loses its opening bracket, which adds app 2's two 2.0 crashes on d9.
        Files.writeString(dir.resolve("app_crash_data.json"), documents("demo-app", CRASHES)
                .replace("]", "," + documents("crash-app", new Object[][]{{"2.0", "d9", 30}, {"2.0", "d9", 31}}).substring(1)));
        Files.writeString(dir.resolve("app_anr_data.json"), documents("demo-app", ANRS));
    }

    /**
     * Every document carries the event time both as epoch milliseconds and as formatted text. All
     * documents from one call share the given appId.
     */
    private String documents(String appId, Object[][] events) {
        List<JSONObject> docs = new ArrayList<>();
        for (Object[] event : events) {
            Date storeTime = DateUtils.addMinutes(firstHour, (Integer) event[2]);
            docs.add(new JSONObject().fluentPut("appId", appId).fluentPut("appVersion", event[0]).fluentPut("deviceId", event[1])
                    .fluentPut("storeTime", storeTime.getTime()).fluentPut("storeTimeFormat", DateUtil.formatDate(storeTime)));
        }
        return JSON.toJSONString(docs);
    }

    private AppCountRequest request(long appRecId, Date begin) {
        AppCountRequest request = new AppCountRequest();
        request.setAppRecId(appRecId);
        request.setBeginTime(begin == null ? null : DateUtil.formatDate(begin));
        // The end is the last second of the second hour, for example 10:59:59 when firstHour is
        // 09:00.
        request.setEndTime(DateUtil.formatDate(DateUtils.addSeconds(firstHour, 2 * 3600 - 1)));
        return request;
    }

    @Test
    void countsTotals() {
        Map<String, Object> total = appCountService.countTotalCrsh(request(1, firstHour));

        // Rates are percentages to two decimals: 4 crashes over 6 starts is 66.67, and 7 ANRs over
        // 6 starts is 116.67. A rate can therefore exceed 100.
        assertEquals(List.of(6, 4, 4, 3, 66.67f, 7, 4, 116.67f), List.of(total.get("startTime"), total.get("startDevTime"),
                total.get("crshTime"), total.get("crshDevTime"), total.get("crashRate"), total.get("anrTime"),
                total.get("anrDevTime"), total.get("anrRate")));
    }

    @Test
    void countsCrashesByHour() {
        Map<String, List> hours = appCountService.countAggregateHourCrshList(request(1, firstHour));

        SimpleDateFormat label = new SimpleDateFormat("yyyy/MM/dd HH");
        assertEquals(List.of(label.format(firstHour), label.format(DateUtils.addHours(firstHour, 1))), hours.get("hour"));
        assertEquals(List.of(4, 2), hours.get("startTime"));
        assertEquals(List.of(3, 2), hours.get("startDevTime"));
        assertEquals(List.of(1, 3), hours.get("crshTimeList"));
        assertEquals(List.of(1, 2), hours.get("crshDevTimeList"));
        // 25 is 1 crash over 4 starts in the first hour.
        assertEquals(List.of(25f, 100f), hours.get("crashTimeRateList"));
        // 33.33 is 1 crash device over 3 start devices in the first hour.
        assertEquals(List.of(33.33f, 100f), hours.get("crashDevRateList"));
    }

    @Test
    void countsAnrsByHour() {
        Map<String, List> hours = appCountService.countAggregateHourAnrList(request(1, firstHour));

        assertEquals(List.of(3, 4), hours.get("anrTimeList"));
        assertEquals(List.of(3, 2), hours.get("anrDevTimeList"));
        // 75 is 3 ANRs over 4 starts in the first hour.
        assertEquals(List.of(75f, 100f), hours.get("anrTimeRateList"));
        assertEquals(List.of(100f, 100f), hours.get("anrDevRateList"));
    }

    @Test
    void countsCrashesByHourForEachVersion() {
        Map<String, List> hours = appCountService.countHourCrshList(request(1, firstHour));

        // Each version has its own series: 1.2 has 3 starts and then none, and 1.10 has 1 start
        // and then 2.
        assertEquals(List.of(Map.of("version", "1.2", "data", List.of(3, 0)), Map.of("version", "1.10", "data", List.of(1, 2))),
                hours.get("startTime"));
        assertEquals(List.of(Map.of("version", "1.2", "data", List.of(1, 0)), Map.of("version", "1.10", "data", List.of(0, 3))),
                hours.get("crshTimeList"));
        // 33.33 is 1.2's single crash over its 3 first-hour starts. With no starts in the second
        // hour, 1.2's rate there is 0.
        assertEquals(List.of(Map.of("version", "1.2", "data", List.of(33.33f, 0f)), Map.of("version", "1.10", "data", List.of(0f, 100f))),
                hours.get("crashTimeRateList"));
    }

    @Test
    void countsAnrsByHourForEachVersion() {
        AppCountRequest request = request(1, firstHour);
        // Version id 2 is 1.10, so only that version's series comes back.
        request.setAppVersionId(2L);
        Map<String, List> hours = appCountService.countHourAnrList(request);

        assertEquals(List.of("1.10"), hours.get("versionList"));
        assertEquals(List.of(Map.of("version", "1.10", "data", List.of(1, 4))), hours.get("anrTimeList"));
        // 200 is four second-hour ANRs over two starts, and 100 is one ANR over one start in the
        // first hour.
        assertEquals(List.of(Map.of("version", "1.10", "data", List.of(100f, 200f))), hours.get("anrTimeRateList"));
        assertEquals(List.of(Map.of("version", "1.10", "data", List.of(100f, 100f))), hours.get("anrDevRateList"));
    }

    @Test
    void versionWithEventsButNoStartsInAnHourKeepsTheOtherVersions() throws Exception {
        Path dir = Paths.get(esDataDir);
        // Replaces the event files so that each version has crashes and ANRs only in the second
        // hour, while version 1.0 has its only start in the first hour.
        Files.writeString(dir.resolve("app_start_data.json"), documents("demo-app", new Object[][]{{"1.0", "d1", 5}, {"1.1", "d2", 65}}));
        String events = documents("demo-app", new Object[][]{{"1.0", "d1", 66}, {"1.1", "d2", 67}});
        Files.writeString(dir.resolve("app_crash_data.json"), events);
        Files.writeString(dir.resolve("app_anr_data.json"), events);

        List<Map<String, Object>> counts = List.of(Map.of("version", "1.0", "data", List.of(0, 1)), Map.of("version", "1.1", "data", List.of(0, 1)));
        // Version 1.0's second-hour event has no start in that hour and gives a rate of 0. Version
        // 1.1 still gets 100, one event over one start.
        List<Map<String, Object>> rates = List.of(Map.of("version", "1.0", "data", List.of(0f, 0f)), Map.of("version", "1.1", "data", List.of(0f, 100f)));
        Map<String, List> crashes = appCountService.countHourCrshList(request(1, firstHour));
        assertEquals(List.of(counts, rates), List.of(crashes.get("crshTimeList"), crashes.get("crashTimeRateList")));
        Map<String, List> anrs = appCountService.countHourAnrList(request(1, firstHour));
        assertEquals(List.of(counts, rates), List.of(anrs.get("anrTimeList"), anrs.get("anrTimeRateList")));
    }

    @Test
    void blankBeginStartsAtEarliestStart() {
        // With no begin time the series starts at the hour of the earliest start, minute 5 of the
        // first hour. The counts therefore match those of an explicit begin.
        Map<String, List> hours = appCountService.countAggregateHourCrshList(request(1, null));

        assertEquals(List.of(4, 2), hours.get("startTime"));
    }

    @Test
    void appWithoutStartsOrAppIdOrEventsGivesZerosAndEmptySeries() {
        Map<String, Object> crashOnly = appCountService.countTotalCrsh(request(2, firstHour));
        // App 2 has two crashes on d9 and no starts. Its expected start figures equal its crash
        // figures, which gives a rate of 100.
        assertEquals(List.of(2, 1, 100f), List.of(crashOnly.get("startTime"), crashOnly.get("startDevTime"), crashOnly.get("crashRate")));
        assertEquals(List.of(0, 0), appCountService.countAggregateHourCrshList(request(2, firstHour)).get("crashTimeRateList"));
        // App 3 has a null app_id, so it matches no documents.
        assertEquals(0, appCountService.countTotalCrsh(request(3, firstHour)).get("startTime"));
        assertEquals(List.of(), appCountService.countHourAnrList(request(3, firstHour)).get("anrTimeList"));
        // A begin time after the end yields no hours at all.
        assertEquals(List.of(), appCountService.countAggregateHourAnrList(request(1, DateUtils.addHours(firstHour, 3))).get("hour"));

        // counts stop at the last trigger time of the contact task, here the first of January
        timerTaskService.modifyTaskCron(1L, "0 0 0 1 1 ?");
        assertEquals(0, appCountService.countTotalCrsh(request(1, firstHour)).get("startTime"));
    }
}
