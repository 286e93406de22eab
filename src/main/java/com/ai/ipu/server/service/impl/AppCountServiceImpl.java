/*
 * Computes crash and ANR statistics for an app from Elasticsearch data reached through an HTTP
 * management service: overall totals, hourly series, and hourly series split by version. Each
 * query helper resolves the app id and an optional version name through RedisService and posts a
 * UTF-8 form whose JSON reply holds its payload under x_RESULDATA. Each public method reads the
 * contact job's last trigger time once from TimerTaskService and passes it to all of its queries.
 * The hourly methods first fill any missing begin or end time on the request itself, so the hour
 * list and every later query see the same range. Counts are matched to hour buckets by parsed
 * time, rates come from getPercentage, and per-version series are kept in zero-filled lists keyed
 * by version and turned into version-sorted lists at the end.
 */
package com.ai.ipu.server.service.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.model.requestbean.AppCountRequest;
import com.ai.ipu.server.service.AppCountService;
import com.ai.ipu.server.service.RedisService;
import com.ai.ipu.server.service.TimerTaskService;
import com.ai.ipu.server.util.DateUtil;
import com.ai.ipu.server.util.ElasticsearchQueryUtil;
import com.ai.ipu.server.util.HttpServiceUtil;
import com.ai.ipu.server.util.VersionUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 崩溃及ANR统计 业务处理实现
 *
 */
@Service
public class AppCountServiceImpl implements AppCountService {

    private static final ILogger logger = IpuLoggerFactory.createLogger(AppCountServiceImpl.class);

    /**
     * Turns the request's record id into an app id and its version id into a version name; every
     * ES helper calls it first and gives up when no app id comes back.
     */
    @Autowired
    private RedisService redisService;

    /**
     * Supplies the last trigger time of the job named by contactJobName; each public method
     * fetches it once and hands the same value to all its ES queries so they share one time
     * condition.
     */
    @Autowired
    private TimerTaskService timerTaskService;

    //启动tableName
    @Value("${ipu.app.data.es.index.start:Empty}")
    private String appStartDataEsIndex;

    //crash tableName
    @Value("${ipu.app.data.es.index.crash:Empty}")
    private String appCrashDataEsIndex;

    //anr tableName
    @Value("${ipu.app.data.es.index.anr:Empty}")
    private String appAnrDataEsIndex;

    //es管理服务
    @Value("${es.manage.service:Empty}")
    private String esManageService;

    //es查询条数
    @Value("${elastic.search.limit.count:10000}")
    private String limitCount;

    //刷新db任务名称
    @Value("${app.job.name.contact:appContactTask}")
    private String contactJobName;


    /**
     * 总次数 总设备统计
     *
     * @param request 统计参数
     * @return
     */
    @Override
    public Map<String, Object> countTotalCrsh(AppCountRequest request) {
        // All six counters start at zero, so a failed or empty query for any one index leaves its
        // figures at zero instead of aborting the totals.
        int startTime = 0;
        int startDevTime = 0;
        int crshTime = 0;
        int crshDevTime = 0;
        int anrTime = 0;
        int anrDevTime = 0;

        //上次更新db的触发时间
        long lastTriggerTime = timerTaskService.getLastTriggerTime(contactJobName);

        // Each call runs a distinct-count query over one index: allCount is the number of matching
        // records and distinctCount the number of different deviceId values. Any of the three can
        // come back null on its own.
        JSONObject startJsonObject = queryDevTimeByEs(request, appStartDataEsIndex, lastTriggerTime);
        JSONObject crshJsonObject = queryDevTimeByEs(request, appCrashDataEsIndex, lastTriggerTime);
        JSONObject anrJsonObject = queryDevTimeByEs(request, appAnrDataEsIndex, lastTriggerTime);
        if (startJsonObject != null) {
            //启动次数
            startTime = startJsonObject.getIntValue("allCount");
            //启动设备数
            startDevTime = startJsonObject.getIntValue("distinctCount");
        }
        if (crshJsonObject != null) {
            //crash数量
            crshTime = crshJsonObject.getIntValue("allCount");
            //crash影响设备数量
            crshDevTime = crshJsonObject.getIntValue("distinctCount");
            // The start count is raised to at least the crash count; e.g. 80 starts and 95 crashes
            // give startTime 95 and a crash rate of 100. ANR counts do not raise it.
            startTime = crshTime > startTime ? crshTime : startTime;
        }

        if (anrJsonObject != null) {
            //anr数量
            anrTime = anrJsonObject.getIntValue("allCount");
            //anr影响设备数量
            anrDevTime = anrJsonObject.getIntValue("distinctCount");
        }

        // The device total is likewise lifted to the larger of the crash and ANR device counts
        // when either exceeds it, e.g. start 40, crash 55, anr 50 gives 55.
        if (crshDevTime > startDevTime || anrDevTime > startDevTime) {
            startDevTime = Math.max(crshDevTime, anrDevTime);
        }

        // Only the crash rate is capped at 100; the ANR rate is passed isMaxHundred false, so 30
        // ANRs over 20 starts yields 150.0.
        float crashRate = getPercentage(crshTime, startTime, true);
        float anrRate = getPercentage(anrTime, startTime, false);

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("startTime", startTime);
        resultMap.put("startDevTime", startDevTime);
        resultMap.put("crshTime", crshTime);
        resultMap.put("crshDevTime", crshDevTime);

        resultMap.put("crashRate", crashRate);

        resultMap.put("anrTime", anrTime);
        resultMap.put("anrDevTime", anrDevTime);
        resultMap.put("anrRate", anrRate);

        return resultMap;
    }

    /**
     * 从ES中统计次数及去重设备数
     *
     * @param request         参数
     * @param esIndex         ES索引名称
     * @param lastTriggerTime 触发时间
     * @return
     */
    private JSONObject queryDevTimeByEs(AppCountRequest request, String esIndex, long lastTriggerTime) {
        // Every failure path, including exceptions from Redis, the HTTP call or JSON parsing, ends
        // in null, which countTotalCrsh treats as zero counts.
        try {
            String appId = redisService.getAppIdByRecId(request.getAppRecId());
            if (StringUtils.isEmpty(appId)) {
                return null;
            }
            // The entity filter always carries appId; appVersion is added only when the version id
            // resolves to a name, otherwise all versions of the app are counted.
            Map<String, Object> queryEntityMap = new HashMap<>();
            queryEntityMap.put("appId", appId);
            String versionName = redisService.getVersionNameById(request.getAppVersionId());
            if (StringUtils.isNotEmpty(versionName)) {
                queryEntityMap.put("appVersion", versionName);
            }

            // appendTimeCondition builds the base form map from the requested range and the last
            // trigger time; the fields added after it pick the index, the distinct-count method,
            // the result size limit and deviceId as the field to deduplicate.
            Map<String, String> data = ElasticsearchQueryUtil.appendTimeCondition(request.getBeginTime(), request.getEndTime(), lastTriggerTime);
            data.put("tableName", esIndex);
            data.put("methods", ElasticsearchQueryUtil.ELASTICSEARCH_METHODS_DISTINCT);
            data.put("searchSize", limitCount);
            data.put("entity", JSONObject.toJSONString(queryEntityMap));
            data.put("distinctField", "deviceId");
            // The form goes as a UTF-8 POST to the configured management service; an empty reply
            // is handled as a failed call.
            String resultStr = HttpServiceUtil.sendPost(esManageService, data, Charset.forName("UTF-8"));
            if (StringUtils.isEmpty(resultStr)) {
                logger.error("从ES中统计设备数量失败");
                return null;
            }
            // A reply that parses but lacks x_RESULDATA is treated the same as a failed call.
            JSONObject dataJson = JSONObject.parseObject(resultStr);
            if (dataJson == null || dataJson.get("x_RESULDATA") == null) {
                logger.error("从ES中统计设备数量失败");
                return null;
            }
            return dataJson.getJSONObject("x_RESULDATA");
        } catch (Exception e) {
            logger.error("从ES中统计设备数量失败:" + e.getMessage());
            return null;
        }


    }

    /**
     * 按小时统计崩溃次数率
     *
     * @param request 统计参数
     * @return
     */
    @Override
    public Map<String, List> countAggregateHourCrshList(AppCountRequest request) {
        // Builds one entry per hour of the range for six series (start count, start devices, crash
        // count, crash devices, crash-count rate, crash-device rate) plus the hour labels.
        Map<String, List> resultMap = new HashMap<>();
        //开始时间为空时取最早启动数据时间，查不到则取昨天此时
        if (StringUtils.isEmpty(request.getBeginTime())) {
            // Defaults are written back into the request, so the hour list and both aggregations
            // below read the same begin and end; this must run before getHourDateList. The
            // fallback begin is the storeTimeFormat of the earliest start record.
            JSONObject startRecentData = queryDuringRecentStartDataByEs(request);
            if (startRecentData != null) {
                request.setBeginTime(startRecentData.getString("storeTimeFormat"));
            } else {
                request.setBeginTime(DateUtil.formatDate(DateUtil.getSystemHourOfYesterday()));
            }
        }
        if (StringUtils.isEmpty(request.getEndTime())) {
            request.setEndTime(DateUtil.formatDate(DateUtil.getSystemHourOfToday()));
        }

        // An empty hour list returns at once with all seven keys present but empty, so the result
        // always has the same keys.
        List<Date> hourDateList = DateUtil.getHourDateList(request.getBeginTime(), request.getEndTime());
        if (CollectionUtils.isEmpty(hourDateList)) {
            resultMap.put("hour", new ArrayList<>());
            resultMap.put("startTime", new ArrayList<>());
            resultMap.put("startDevTime", new ArrayList<>());
            resultMap.put("crashTimeRateList", new ArrayList<>());
            resultMap.put("crashDevRateList", new ArrayList<>());
            resultMap.put("crshTimeList", new ArrayList<>());
            resultMap.put("crshDevTimeList", new ArrayList<>());
            return resultMap;
        }

        //构建小时列表
        List<String> hourList = new ArrayList<>(hourDateList.size());
        // Labels keep only the hour, e.g. the 14:00 hour renders with 14 as its last field.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH");
        for (Date hourDate : hourDateList) {
            hourList.add(formatter.format(hourDate));
        }
        resultMap.put("hour", hourList);

        // A boxed list with one zero per hour; the same instance is put under every series key
        // when there is no start data.
        List<Integer> zeroList = Arrays.stream(new int[hourDateList.size()]).boxed().collect(Collectors.toList());

        //上次更新db的触发时间
        long lastTriggerTime = timerTaskService.getLastTriggerTime(contactJobName);

        // Each call returns an array of hour buckets and never null, so the loops below iterate
        // without checks; an empty crash array just leaves every crash figure at zero.
        JSONArray startList = getAggregationHourByES(request, appStartDataEsIndex, lastTriggerTime);
        JSONArray crashList = getAggregationHourByES(request, appCrashDataEsIndex, lastTriggerTime);

        // If the start aggregation returns nothing, every series is reported as all zeros with
        // one entry per hour. No rates are computed in that case.
        if (CollectionUtils.isEmpty(startList)) {
            resultMap.put("startTime", zeroList);
            resultMap.put("startDevTime", zeroList);
            resultMap.put("crashTimeRateList", zeroList);
            resultMap.put("crashDevRateList", zeroList);
            resultMap.put("crshTimeList", zeroList);
            resultMap.put("crshDevTimeList", zeroList);
            return resultMap;
        }
        // The six lists are filled in hour order, so index i of each refers to
        // hourDateList.get(i).
        List<Integer> startTimeList = new ArrayList<>(hourDateList.size());
        List<Integer> crshTimeList = new ArrayList<>(hourDateList.size());
        List<Float> crashTimeRateList = new ArrayList<>(hourDateList.size());

        List<Integer> startDevTimeList = new ArrayList<>(hourDateList.size());
        List<Integer> crshDevTimeList = new ArrayList<>(hourDateList.size());
        List<Float> crashDevRateList = new ArrayList<>(hourDateList.size());


        for (Date hourDate : hourDateList) {
            // Hours with no matching bucket keep zero counts and therefore zero rates.
            int startTime = 0;
            int startDevTime = 0;
            int crshTime = 0;
            int crshDevTime = 0;
            // Bucket hour strings are parsed with this pattern and compared to the hour with
            // Date.equals, so a bucket matches only when it parses to exactly the same instant:
            // one ending 14:00:00 on that day matches the 14:00 hour, one ending 14:30:00 matches
            // none.
            SimpleDateFormat bucketHourFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Object obj : startList) {
                JSONObject jsonObject = (JSONObject) obj;
                try {
                    // Only the first matching bucket is used; a bucket whose hour is missing or
                    // fails to parse throws inside the try and is skipped while the scan goes on.
                    if (hourDate.equals(bucketHourFormatter.parse(jsonObject.getString("hour")))) {
                        startTime = jsonObject.getIntValue("allCount");
                        startDevTime = jsonObject.getIntValue("versionDeviceSize");
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            for (Object obj : crashList) {
                JSONObject jsonObject = (JSONObject) obj;
                try {
                    if (hourDate.equals(bucketHourFormatter.parse(jsonObject.getString("hour")))) {
                        crshTime = jsonObject.getIntValue("allCount");
                        crshDevTime = jsonObject.getIntValue("versionDeviceSize");
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            startTimeList.add(startTime);
            crshTimeList.add(crshTime);
            // The crash-count rate is capped, so 3 crashes against 2 starts report 100.
            crashTimeRateList.add(getPercentage(crshTime, startTime, true));

            startDevTimeList.add(startDevTime);
            crshDevTimeList.add(crshDevTime);
            // The crash-device rate is not capped: 2 crash devices against 1 start device give
            // 200.0.
            crashDevRateList.add(getPercentage(crshDevTime, startDevTime, false));
        }

        // The computed lists go under the same keys as the zero and empty branches; hour was set
        // earlier.
        resultMap.put("startTime", startTimeList);
        resultMap.put("startDevTime", startDevTimeList);
        resultMap.put("crashTimeRateList", crashTimeRateList);
        resultMap.put("crashDevRateList", crashDevRateList);
        resultMap.put("crshTimeList", crshTimeList);
        resultMap.put("crshDevTimeList", crshDevTimeList);

        return resultMap;
    }

    /**
     * 按小时统计anr次数率
     *
     * @param request 参数
     * @return
     */
    @Override
    public Map<String, List> countAggregateHourAnrList(AppCountRequest request) {
        // Mirrors countAggregateHourCrshList over the ANR index, giving the same hourly shape
        // under anr-named keys.
        Map<String, List> resultMap = new HashMap<>();
        //开始时间为空时取最早启动数据时间，查不到则取昨天此时
        if (StringUtils.isEmpty(request.getBeginTime())) {
            // Same defaulting as the crash variant, written back into the request before the hour
            // list is built.
            JSONObject startRecentData = queryDuringRecentStartDataByEs(request);
            if (startRecentData != null) {
                request.setBeginTime(startRecentData.getString("storeTimeFormat"));
            } else {
                request.setBeginTime(DateUtil.formatDate(DateUtil.getSystemHourOfYesterday()));
            }
        }
        if (StringUtils.isEmpty(request.getEndTime())) {
            request.setEndTime(DateUtil.formatDate(DateUtil.getSystemHourOfToday()));
        }

        List<Date> hourDateList = DateUtil.getHourDateList(request.getBeginTime(), request.getEndTime());
        if (CollectionUtils.isEmpty(hourDateList)) {
            resultMap.put("hour", new ArrayList<>());
            resultMap.put("startTime", new ArrayList<>());
            resultMap.put("startDevTime", new ArrayList<>());
            resultMap.put("anrTimeRateList", new ArrayList<>());
            resultMap.put("anrDevRateList", new ArrayList<>());
            resultMap.put("anrTimeList", new ArrayList<>());
            resultMap.put("anrDevTimeList", new ArrayList<>());
            return resultMap;
        }

        //构建小时列表
        List<String> hourList = new ArrayList<>(hourDateList.size());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH");
        for (Date hourDate : hourDateList) {
            hourList.add(formatter.format(hourDate));
        }
        resultMap.put("hour", hourList);

        // One zero per hour, shared by all six series in the no-start branch.
        List<Integer> zeroList = Arrays.stream(new int[hourDateList.size()]).boxed().collect(Collectors.toList());

        // Read once so both aggregations use the same time condition.
        long lastTriggerTime = timerTaskService.getLastTriggerTime(contactJobName);

        JSONArray startList = getAggregationHourByES(request, appStartDataEsIndex, lastTriggerTime);
        JSONArray anrList = getAggregationHourByES(request, appAnrDataEsIndex, lastTriggerTime);

        // If the start aggregation returns nothing, all series come back as zeros of hour-list
        // length.
        if (CollectionUtils.isEmpty(startList)) {
            resultMap.put("startTime", zeroList);
            resultMap.put("startDevTime", zeroList);
            resultMap.put("anrTimeRateList", zeroList);
            resultMap.put("anrDevRateList", zeroList);
            resultMap.put("anrTimeList", zeroList);
            resultMap.put("anrDevTimeList", zeroList);
            return resultMap;
        }
        List<Integer> startTimeList = new ArrayList<>(hourDateList.size());
        List<Integer> anrTimeList = new ArrayList<>(hourDateList.size());
        List<Float> anrTimeRateList = new ArrayList<>(hourDateList.size());

        List<Integer> startDevTimeList = new ArrayList<>(hourDateList.size());
        List<Integer> anrDevTimeList = new ArrayList<>(hourDateList.size());
        List<Float> anrDevRateList = new ArrayList<>(hourDateList.size());

        for (Date hourDate : hourDateList) {
            int startTime = 0;
            int startDevTime = 0;
            int anrTime = 0;
            int anrDevTime = 0;
            // Same exact-instant match as the crash variant: the bucket string must parse to
            // precisely the hour's Date.
            SimpleDateFormat bucketHourFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Object obj : startList) {
                JSONObject jsonObject = (JSONObject) obj;

                try {
                    // A match takes the bucket's allCount and versionDeviceSize; a failed parse
                    // skips only that bucket.
                    if (hourDate.equals(bucketHourFormatter.parse(jsonObject.getString("hour")))) {
                        startTime = jsonObject.getIntValue("allCount");
                        startDevTime = jsonObject.getIntValue("versionDeviceSize");
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            for (Object obj : anrList) {
                JSONObject jsonObject = (JSONObject) obj;

                try {
                    if (hourDate.equals(bucketHourFormatter.parse(jsonObject.getString("hour")))) {
                        anrTime = jsonObject.getIntValue("allCount");
                        anrDevTime = jsonObject.getIntValue("versionDeviceSize");
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            startTimeList.add(startTime);
            anrTimeList.add(anrTime);
            // Here the count rate is capped, e.g. 5 ANRs over 4 starts give 100, while the device
            // rate below is not: 3 ANR devices over 2 start devices give 150.0.
            anrTimeRateList.add(getPercentage(anrTime, startTime, true));

            startDevTimeList.add(startDevTime);
            anrDevTimeList.add(anrDevTime);
            anrDevRateList.add(getPercentage(anrDevTime, startDevTime, false));
        }

        resultMap.put("startTime", startTimeList);
        resultMap.put("startDevTime", startDevTimeList);
        resultMap.put("anrTimeRateList", anrTimeRateList);
        resultMap.put("anrDevRateList", anrDevRateList);
        resultMap.put("anrTimeList", anrTimeList);
        resultMap.put("anrDevTimeList", anrDevTimeList);

        return resultMap;
    }

    /**
     * 按小时分版本统计 崩溃率
     *
     * @param request 统计参数
     * @return
     */
    @Override
    public Map<String, List> countHourCrshList(AppCountRequest request) {
        // Produces per-version hourly crash series: for each version, one list per metric with an
        // entry per hour, returned as version-sorted lists of version and data maps.
        Map<String, List> resultMap = new HashMap<>();
        //开始时间为空时取最早启动数据时间，查不到则取昨天此时
        if (StringUtils.isEmpty(request.getBeginTime())) {
            // Defaulting is written back into the request so the version lookup and both
            // aggregations use the same range.
            JSONObject startRecentData = queryDuringRecentStartDataByEs(request);
            if (startRecentData != null) {
                request.setBeginTime(startRecentData.getString("storeTimeFormat"));
            } else {
                request.setBeginTime(DateUtil.formatDate(DateUtil.getSystemHourOfYesterday()));
            }
        }
        if (StringUtils.isEmpty(request.getEndTime())) {
            request.setEndTime(DateUtil.formatDate(DateUtil.getSystemHourOfToday()));
        }

        List<Date> hourDateList = DateUtil.getHourDateList(request.getBeginTime(), request.getEndTime());
        if (CollectionUtils.isEmpty(hourDateList)) {
            resultMap.put("hour", new ArrayList<>());
            resultMap.put("startTime", new ArrayList<>());
            resultMap.put("startDevTime", new ArrayList<>());
            resultMap.put("crashTimeRateList", new ArrayList<>());
            resultMap.put("crashDevRateList", new ArrayList<>());
            resultMap.put("crshTimeList", new ArrayList<>());
            resultMap.put("crshDevTimeList", new ArrayList<>());
            return resultMap;
        }

        //构建小时列表
        List<String> hourList = new ArrayList<>(hourDateList.size());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH");
        for (Date hourDate : hourDateList) {
            hourList.add(formatter.format(hourDate));
        }
        // hour is set before the version lookup, so it is present even when no versions are found.
        resultMap.put("hour", hourList);

        long lastTriggerTime = timerTaskService.getLastTriggerTime(contactJobName);

        // When the request's version id resolves, this is just that version; otherwise it is every
        // version with start records in the range.
        List<String> versionList = getVersionListByES(request, lastTriggerTime);
        // With no versions the series come back as empty lists and versionList is absent from the
        // result, unlike the aggregate methods, which fall back to zero lists.
        if (CollectionUtils.isEmpty(versionList)) {

            resultMap.put("startTime", new ArrayList<>());
            resultMap.put("startDevTime", new ArrayList<>());
            resultMap.put("crashTimeRateList", new ArrayList<>());
            resultMap.put("crashDevRateList", new ArrayList<>());
            resultMap.put("crshTimeList", new ArrayList<>());
            resultMap.put("crshDevTimeList", new ArrayList<>());
            return resultMap;
        }
        resultMap.put("versionList", versionList);

        JSONArray startList = getAggregationHourByES(request, appStartDataEsIndex, lastTriggerTime);
        JSONArray crashList = getAggregationHourByES(request, appCrashDataEsIndex, lastTriggerTime);

        // Every version gets its own zero list of hour-list length, so set(i, ...) can write any
        // hour directly.
        Map<String, List<Integer>> startTimeVersionMap = createMapListIntegerForVersion(versionList, hourList.size());

        Map<String, List<Integer>> startDevTimeVersionMap = createMapListIntegerForVersion(versionList, hourList.size());
        Map<String, List<Integer>> crshTimeVersionMap = createMapListIntegerForVersion(versionList, hourList.size());
        Map<String, List<Integer>> crshDevTimeVersionMap = createMapListIntegerForVersion(versionList, hourList.size());

        // Rates start at 0f, which stays the value for any hour where the version had no crash
        // entry.
        Map<String, List<Float>> crashTimeRateVersionMap = createMapListFloatForVersion(versionList, hourList.size());
        Map<String, List<Float>> crashDevRateVersionMap = createMapListFloatForVersion(versionList, hourList.size());

        // Index i ties this hour to the slot written in every per-version list.
        for (int i = 0; i < hourDateList.size(); i++) {
            Date hourDate = hourDateList.get(i);
            SimpleDateFormat bucketHourFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The try covers the whole hour: any exception, such as a bucket hour that fails to
            // parse or a version in a start bucket with no entry in the maps, ends this hour's
            // work and leaves its unwritten slots at zero; later hours still run.
            try {
                // Collects this hour's count and device figures per version so the crash loop can
                // compute rates against the same hour's starts.
                Map<String, Integer[]> startMap = new HashMap<>();
                for (Object obj : startList) {
                    JSONObject jsonObject = (JSONObject) obj;

                    if (hourDate.equals(bucketHourFormatter.parse(jsonObject.getString("hour")))) {
                        // Each hour bucket carries a versionList array whose entries give
                        // versionName, versionCount and deviceSize.
                        JSONArray versionArray = jsonObject.getJSONArray("versionList");
                        for (Object version : versionArray) {
                            JSONObject versionJson = (JSONObject) version;
                            String versionName = versionJson.getString("versionName");
                            int time = versionJson.getIntValue("versionCount");
                            int deviceTime = versionJson.getIntValue("deviceSize");
                            startTimeVersionMap.get(versionName).set(i, time);
                            startDevTimeVersionMap.get(versionName).set(i, deviceTime);
                            startMap.put(versionName, new Integer[]{time, deviceTime});
                        }
                        // Only the first bucket matching this hour is read.
                        break;
                    }
                }

                // Rates are computed only in this loop, so an hour with starts but no crash entry
                // keeps rate 0.
                for (Object obj : crashList) {
                    JSONObject jsonObject = (JSONObject) obj;
                    if (hourDate.equals(bucketHourFormatter.parse(jsonObject.getString("hour")))) {
                        JSONArray versionArray = jsonObject.getJSONArray("versionList");
                        for (Object version : versionArray) {
                            JSONObject versionJson = (JSONObject) version;
                            String versionName = versionJson.getString("versionName");
                            int time = versionJson.getIntValue("versionCount");
                            int deviceTime = versionJson.getIntValue("deviceSize");
                            // A version without starts in the range has no series and is skipped.
                            if (!crshTimeVersionMap.containsKey(versionName)) {
                                continue;
                            }
                            crshTimeVersionMap.get(versionName).set(i, time);
                            crshDevTimeVersionMap.get(versionName).set(i, deviceTime);

                            // This reads the start figures recorded for the same version in this
                            // hour, or none when the version has no starts in this hour.
                            Integer[] startIntegers = startMap.getOrDefault(versionName, new Integer[]{0, 0});
                            // Both crash rates are capped at 100; e.g. 4 crashes on 3 devices
                            // against 10 starts on 5 devices give 40.0 and 60.0.
                            float crashTimeRate = getPercentage(time, startIntegers[0], true);
                            crashTimeRateVersionMap.get(versionName).set(i, crashTimeRate);
                            float crashDevRate = getPercentage(deviceTime, startIntegers[1], true);
                            crashDevRateVersionMap.get(versionName).set(i, crashDevRate);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("countHourCrshList is error: " + e.getMessage());
            }
        }
        // Each map becomes a list ordered by VersionUtil.compareVersion, so all six series list
        // their versions in the same order.
        resultMap.put("startTime", transformMapIntegerToList(startTimeVersionMap));
        resultMap.put("startDevTime", transformMapIntegerToList(startDevTimeVersionMap));
        resultMap.put("crshTimeList", transformMapIntegerToList(crshTimeVersionMap));
        resultMap.put("crshDevTimeList", transformMapIntegerToList(crshDevTimeVersionMap));

        resultMap.put("crashTimeRateList", transformMapFloatToList(crashTimeRateVersionMap));
        resultMap.put("crashDevRateList", transformMapFloatToList(crashDevRateVersionMap));

        return resultMap;
    }

    /**
     * 按小时分版本统计 anr率
     *
     * @param request 参数
     * @return
     */
    @Override
    public Map<String, List> countHourAnrList(AppCountRequest request) {
        // Same per-version hourly procedure as countHourCrshList, applied to the ANR index.
        Map<String, List> resultMap = new HashMap<>();
        //开始时间为空时取最早启动数据时间，查不到则取昨天此时
        if (StringUtils.isEmpty(request.getBeginTime())) {
            JSONObject startRecentData = queryDuringRecentStartDataByEs(request);
            if (startRecentData != null) {
                request.setBeginTime(startRecentData.getString("storeTimeFormat"));
            } else {
                request.setBeginTime(DateUtil.formatDate(DateUtil.getSystemHourOfYesterday()));
            }
        }
        if (StringUtils.isEmpty(request.getEndTime())) {
            request.setEndTime(DateUtil.formatDate(DateUtil.getSystemHourOfToday()));
        }

        List<Date> hourDateList = DateUtil.getHourDateList(request.getBeginTime(), request.getEndTime());
        if (CollectionUtils.isEmpty(hourDateList)) {
            resultMap.put("hour", new ArrayList<>());
            resultMap.put("startTime", new ArrayList<>());
            resultMap.put("startDevTime", new ArrayList<>());
            resultMap.put("anrTimeRateList", new ArrayList<>());
            resultMap.put("anrDevRateList", new ArrayList<>());
            resultMap.put("anrTimeList", new ArrayList<>());
            resultMap.put("anrDevTimeList", new ArrayList<>());

            return resultMap;
        }

        //构建小时列表
        List<String> hourList = new ArrayList<>(hourDateList.size());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH");
        for (Date hourDate : hourDateList) {
            hourList.add(formatter.format(hourDate));
        }
        resultMap.put("hour", hourList);

        long lastTriggerTime = timerTaskService.getLastTriggerTime(contactJobName);

        // A single resolved version, or the versions found in start records within the range; null
        // or empty ends the method with empty series.
        List<String> versionList = getVersionListByES(request, lastTriggerTime);
        if (CollectionUtils.isEmpty(versionList)) {
            resultMap.put("startTime", new ArrayList<>());
            resultMap.put("startDevTime", new ArrayList<>());
            resultMap.put("anrTimeRateList", new ArrayList<>());
            resultMap.put("anrDevRateList", new ArrayList<>());
            resultMap.put("anrTimeList", new ArrayList<>());
            resultMap.put("anrDevTimeList", new ArrayList<>());
            return resultMap;
        }
        resultMap.put("versionList", versionList);

        JSONArray startList = getAggregationHourByES(request, appStartDataEsIndex, lastTriggerTime);
        JSONArray anrList = getAggregationHourByES(request, appAnrDataEsIndex, lastTriggerTime);

        // One zero list per version per metric, each of hour-list length.
        Map<String, List<Integer>> startTimeVersionMap = createMapListIntegerForVersion(versionList, hourList.size());

        Map<String, List<Integer>> startDevTimeVersionMap = createMapListIntegerForVersion(versionList, hourList.size());
        Map<String, List<Integer>> anrTimeVersionMap = createMapListIntegerForVersion(versionList, hourList.size());
        Map<String, List<Integer>> anrDevTimeVersionMap = createMapListIntegerForVersion(versionList, hourList.size());

        Map<String, List<Float>> anrTimeRateVersionMap = createMapListFloatForVersion(versionList, hourList.size());
        Map<String, List<Float>> anrDevRateVersionMap = createMapListFloatForVersion(versionList, hourList.size());

        for (int i = 0; i < hourDateList.size(); i++) {
            Date hourDate = hourDateList.get(i);
            SimpleDateFormat bucketHourFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // Holds this hour's start count and devices per version for the rate calculation
                // in the ANR loop.
                Map<String, Integer[]> startMap = new HashMap<>();
                for (Object obj : startList) {
                    JSONObject jsonObject = (JSONObject) obj;

                    if (hourDate.equals(bucketHourFormatter.parse(jsonObject.getString("hour")))) {
                        JSONArray versionArray = jsonObject.getJSONArray("versionList");
                        for (Object version : versionArray) {
                            JSONObject versionJson = (JSONObject) version;
                            String versionName = versionJson.getString("versionName");
                            int time = versionJson.getIntValue("versionCount");
                            int deviceTime = versionJson.getIntValue("deviceSize");
                            startTimeVersionMap.get(versionName).set(i, time);
                            startDevTimeVersionMap.get(versionName).set(i, deviceTime);
                            startMap.put(versionName, new Integer[]{time, deviceTime});
                        }
                        break;
                    }
                }

                // ANR entries for versions outside the version list are skipped, since no series
                // exists for them.
                for (Object obj : anrList) {
                    JSONObject jsonObject = (JSONObject) obj;
                    if (hourDate.equals(bucketHourFormatter.parse(jsonObject.getString("hour")))) {
                        JSONArray versionArray = jsonObject.getJSONArray("versionList");
                        for (Object version : versionArray) {
                            JSONObject versionJson = (JSONObject) version;
                            String versionName = versionJson.getString("versionName");
                            int time = versionJson.getIntValue("versionCount");
                            int deviceTime = versionJson.getIntValue("deviceSize");
                            if (!anrTimeVersionMap.containsKey(versionName)) {
                                continue;
                            }
                            anrTimeVersionMap.get(versionName).set(i, time);
                            anrDevTimeVersionMap.get(versionName).set(i, deviceTime);

                            // A version with no starts in this hour gets zeros, which makes both
                            // rates 0.
                            Integer[] startIntegers = startMap.getOrDefault(versionName, new Integer[]{0, 0});
                            // The ANR count rate is uncapped while the device rate is capped, the
                            // reverse of countAggregateHourAnrList: 6 ANRs over 4 starts give
                            // 150.0, 3 devices over 2 give 100.
                            float anrTimeRate = getPercentage(time, startIntegers[0], false);
                            anrTimeRateVersionMap.get(versionName).set(i, anrTimeRate);

                            float anrDevRate = getPercentage(deviceTime, startIntegers[1], true);
                            anrDevRateVersionMap.get(versionName).set(i, anrDevRate);

                        }
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("countHourAnrList is error: " + e.getMessage());
            }
        }
        // Sorted by VersionUtil.compareVersion so every series lists versions in the same order.
        resultMap.put("startTime", transformMapIntegerToList(startTimeVersionMap));
        resultMap.put("startDevTime", transformMapIntegerToList(startDevTimeVersionMap));
        resultMap.put("anrTimeList", transformMapIntegerToList(anrTimeVersionMap));
        resultMap.put("anrDevTimeList", transformMapIntegerToList(anrDevTimeVersionMap));

        resultMap.put("anrTimeRateList", transformMapFloatToList(anrTimeRateVersionMap));
        resultMap.put("anrDevRateList", transformMapFloatToList(anrDevRateVersionMap));

        return resultMap;
    }

    /***
     * 查询最早的一条启动数据
     * @param request 请求参数
     * @return
     */
    private JSONObject queryDuringRecentStartDataByEs(AppCountRequest request) {
        // Asks the start index for a single record sorted by storeTime ascending, which is the
        // earliest stored start for the app and, when one resolves, the version; no time condition
        // is added.
        try {
            String appId = redisService.getAppIdByRecId(request.getAppRecId());
            if (StringUtils.isEmpty(appId)) {
                return null;
            }
            Map<String, Object> crashInfoQueryMap = new HashMap<>();
            crashInfoQueryMap.put("appId", appId);
            String versionName = redisService.getVersionNameById(request.getAppVersionId());
            if (StringUtils.isNotEmpty(versionName)) {
                crashInfoQueryMap.put("appVersion", versionName);
            }

            // Capacity six matches the six fields put below.
            Map<String, String> data = new HashMap<>(6);
            data.put("tableName", appStartDataEsIndex);
            data.put("entity", JSONObject.toJSONString(crashInfoQueryMap));
            data.put("methods", ElasticsearchQueryUtil.ELASTICSEARCH_METHODS_LIST);
            data.put("searchSize", "1");
            data.put("sortFieldName", "storeTime");
            data.put("sortType", "asc");
            String resultStr = HttpServiceUtil.sendPost(esManageService, data, Charset.forName("UTF-8"));
            if (StringUtils.isEmpty(resultStr)) {
                logger.error("从ES中查询最新数据失败");
                return null;
            }
            JSONObject dataJson = JSONObject.parseObject(resultStr);
            if (dataJson == null || dataJson.get("x_RESULDATA") == null) {
                logger.error("从ES中查询最新数据失败");
                return null;
            }
            // Here x_RESULDATA is an array of records; only the first is returned, and callers
            // read its storeTimeFormat.
            JSONArray jsonArray = dataJson.getJSONArray("x_RESULDATA");
            if (CollectionUtils.isEmpty(jsonArray)) {
                logger.error("从ES中查询最新数据为空");
                return null;
            }
            return (JSONObject) jsonArray.get(0);
        } catch (Exception e) {
            logger.error("从ES中查询最新数据失败:" + e.getMessage());
            return null;
        }
    }


    /**
     * 从ES中查询版本号列表
     *
     * @param request         请求参数
     * @param lastTriggerTime 上次db刷新时间
     * @return 版本号列表
     */
    private List<String> getVersionListByES(AppCountRequest request, long lastTriggerTime) {
        // Returns null rather than an empty list on every failure; both callers treat null and
        // empty alike through CollectionUtils.isEmpty.
        try {
            String appId = redisService.getAppIdByRecId(request.getAppRecId());
            if (StringUtils.isEmpty(appId)) {
                return null;
            }
            Map<String, Object> crashInfoQueryMap = new HashMap<>();
            crashInfoQueryMap.put("appId", appId);
            String versionName = redisService.getVersionNameById(request.getAppVersionId());
            if (StringUtils.isNotEmpty(versionName)) {
                // A resolved version name short-circuits the ES query, so the per-version methods
                // then chart only that version.
                return Lists.newArrayList(versionName);
            }
            // Counts start records grouped by appVersion within the time condition; each group's
            // key is a version name.
            Map<String, String> data = ElasticsearchQueryUtil.appendTimeCondition(request.getBeginTime(), request.getEndTime(), lastTriggerTime);
            data.put("entity", JSONObject.toJSONString(crashInfoQueryMap));
            data.put("tableName", appStartDataEsIndex);
            data.put("methods", ElasticsearchQueryUtil.ELASTICSEARCH_METHODS_COUNT);
            data.put("searchSize", limitCount);
            data.put("groupField", "appVersion");
            String resultStr = HttpServiceUtil.sendPost(esManageService, data, Charset.forName("UTF-8"));
            if (StringUtils.isEmpty(resultStr)) {
                logger.error("从ES中获取版本号列表失败");
                return null;
            }
            // A reply that does not parse to an object makes getJSONArray throw, which the catch
            // turns into null.
            JSONObject dataJson = JSONObject.parseObject(resultStr);
            JSONArray jsonArray = dataJson.getJSONArray("x_RESULDATA");
            if (CollectionUtils.isEmpty(jsonArray)) {
                logger.error("从ES中获取版本号为空");
                return null;
            }
            List<String> resultList = new ArrayList<>();
            for (Object obj : jsonArray) {
                JSONObject jsonObject = (JSONObject) obj;
                // Order follows the reply; the final series are re-sorted by version anyway.
                resultList.add(jsonObject.getString("key"));
            }
            return resultList;
        } catch (Exception e) {
            logger.error("从ES中获取版本号列表失败:" + e.getMessage());
            return null;
        }
    }


    /**
     * 按小时按版本号统计es数据
     *
     * @param request  请求参数
     * @param esIndex  ES索引名称
     * @param lastTriggerTime 触发时间
     * @return 统计结果
     */
    private JSONArray getAggregationHourByES(AppCountRequest request, String esIndex, long lastTriggerTime) {
        // Every failure returns an empty JSONArray instead of null, which lets callers loop over
        // the result directly and is what their empty-start checks test.
        try {
            String appId = redisService.getAppIdByRecId(request.getAppRecId());
            if (StringUtils.isEmpty(appId)) {
                return new JSONArray();
            }
            Map<String, Object> crashInfoQueryMap = new HashMap<>();
            crashInfoQueryMap.put("appId", appId);
            String versionName = redisService.getVersionNameById(request.getAppVersionId());
            if (StringUtils.isNotEmpty(versionName)) {
                crashInfoQueryMap.put("appVersion", versionName);
            }
            // The aggregation-by-version method groups matching records into hour buckets; callers
            // read hour, allCount, versionDeviceSize and versionList from each bucket.
            Map<String, String> data = ElasticsearchQueryUtil.appendTimeCondition(request.getBeginTime(), request.getEndTime(), lastTriggerTime);
            data.put("entity", JSONObject.toJSONString(crashInfoQueryMap));
            data.put("tableName", esIndex);
            data.put("methods", ElasticsearchQueryUtil.ELASTICSEARCH_METHODS_AGGREGATIONVERSION);
            data.put("searchSize", limitCount);
            String resultStr = HttpServiceUtil.sendPost(esManageService, data, Charset.forName("UTF-8"));
            if (StringUtils.isEmpty(resultStr)) {
                logger.error("从ES中按小时统计失败");
                return new JSONArray();
            }
            // A null parse result throws on getJSONArray and lands in the catch, giving an empty
            // array.
            JSONObject dataJson = JSONObject.parseObject(resultStr);
            JSONArray jsonArray = dataJson.getJSONArray("x_RESULDATA");
            return jsonArray == null ? new JSONArray() : jsonArray;
        } catch (Exception e) {
            logger.error("从ES中按小时统计失败:" + e.getMessage());
            return new JSONArray();
        }

    }


    /**
     * Four decimal places of the raw ratio, which become two decimal places once scaled to a
     * percentage.
     */
    private static final int PERCENTAGE_SCALE = 4;

    /**
     * 相除结果是否浮点数，当num1>=num2,是否返回100
     *
     * @param num1
     * @param num2
     * @return
     */
    private static float getPercentage(int num1, int num2, boolean isMaxHundred) {
        // Zero or negative inputs give 0, which also avoids dividing by zero when there are no
        // starts.
        if (num1 < 1 || num2 < 1) {
            return 0;
        }
        // With the cap on, a numerator at or above the denominator reports exactly 100, e.g. 7
        // over 5 gives 100 rather than 140.
        if (isMaxHundred && num1 >= num2) {
            return 100;
        }

        BigDecimal dividend = new BigDecimal(num1);
        BigDecimal divisor = new BigDecimal(num2);

        // E.g. 3 over 7: 0.428571... rounds HALF_UP to 0.4286, then scaling by ten squared gives
        // 42.86.
        BigDecimal valueBigDecimal = dividend.divide(divisor, PERCENTAGE_SCALE, RoundingMode.HALF_UP).scaleByPowerOfTen(2);

        // floatValue gives the nearest float, so a value like 42.86 is held approximately.
        return valueBigDecimal.floatValue();
    }

    /**
     * 根据版本列表 创建初始map数据
     *
     * @param versionList 版本列表
     * @param listSize    数据集合大小
     * @return
     */
    private Map<String, List<Integer>> createMapListIntegerForVersion(List<String> versionList, int listSize) {

        // Keys come from versionList and each value is a separate zero list, so writing one
        // version's slot never touches another's; a duplicate version makes Collectors.toMap throw
        // IllegalStateException.
        return versionList.stream().collect(Collectors.toMap(key -> key, value -> createZeroIntegerList(listSize)));
    }

    /**
     * 根据版本列表 创建初始map数据
     *
     * @param versionList 版本列表
     * @param listSize    数据集合大小
     * @return
     */
    private Map<String, List<Float>> createMapListFloatForVersion(List<String> versionList, int listSize) {
        // Float counterpart of the integer map, with the same one-list-per-version rule and
        // duplicate-key behaviour.
        return versionList.stream().collect(Collectors.toMap(key -> key, value -> createZeroFloatList(listSize)));
    }

    /***
     * 生成指定大小的0集合
     * @param listSize  集合大小
     * @return
     */
    private static List<Integer> createZeroIntegerList(int listSize) {
        // new int[listSize] is all zeros; boxing yields listSize Integer zeros, and a size of 0
        // yields an empty list.
        return Arrays.stream(new int[listSize]).boxed().collect(Collectors.toList());
    }

    /***
     * 生成指定大小的0集合
     * @param listSize  集合大小
     * @return
     */
    private static List<Float> createZeroFloatList(int listSize) {

        // Yields listSize Float zeros, one per hour.
        return IntStream.range(0, listSize).mapToObj(i -> 0f).collect(Collectors.toList());
    }

    /***
     * 把Map中数据迁移到List中
     * @param sourceMap 源数据
     * @return
     */
    private static List<Map<String, Object>> transformMapIntegerToList(Map<String, List<Integer>> sourceMap) {
        // One version and data map per entry; data is the very list held by the source map.
        List<Map<String, Object>> transformList = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : sourceMap.entrySet()) {
            String version = entry.getKey();
            List<Integer> data = entry.getValue();
            Map<String, Object> map = new HashMap<>();
            map.put("version", version);
            map.put("data", data);
            transformList.add(map);
        }
        // HashMap order is arbitrary, so this sort by VersionUtil.compareVersion is what fixes the
        // order of versions in the output.
        return transformList.stream()
                .sorted((m1, m2) -> VersionUtil.compareVersion(m1.get("version"), m2.get("version")))
                .collect(Collectors.toList());
    }

    /***
     * 把Map中数据迁移到List中
     * @param sourceMap 源数据
     * @return
     */
    private static List<Map<String, Object>> transformMapFloatToList(Map<String, List<Float>> sourceMap) {
        // Same conversion as the integer variant, one version and data map per entry.
        List<Map<String, Object>> transformList = new ArrayList<>();
        for (Map.Entry<String, List<Float>> entry : sourceMap.entrySet()) {
            String version = entry.getKey();
            List<Float> data = entry.getValue();
            Map<String, Object> map = new HashMap<>();
            map.put("version", version);
            map.put("data", data);
            transformList.add(map);
        }

        // Sorted with the same comparator as the integer lists, so rate and count series line up
        // version by version.
        return transformList.stream()
                .sorted((m1, m2) -> VersionUtil.compareVersion(m1.get("version"), m2.get("version")))
                .collect(Collectors.toList());
    }

}
