/*
 * Builds storeTime range parameters, as epoch-millisecond strings, for a search service query, and
 * cuts a stack trace down to its first non-blank line. The range end is capped by a given last
 * trigger time when that time is known and earlier.
 */
package com.ai.ipu.server.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * ES管理服务查询工具
 */
public final class ElasticsearchQueryUtil {

    /**
     * 总数及去重数
     */
    public static final String ELASTICSEARCH_METHODS_DISTINCT = "distinct";
    /**
     * 文档列表
     */
    public static final String ELASTICSEARCH_METHODS_LIST = "list";
    /**
     * 分组计数
     */
    public static final String ELASTICSEARCH_METHODS_COUNT = "count";
    /**
     * 按小时按版本聚合
     */
    public static final String ELASTICSEARCH_METHODS_AGGREGATIONVERSION = "aggregationVersion";

    private ElasticsearchQueryUtil() {
    }

    /**
     * 构建storeTime的时间范围条件，结束时间不晚于上次db刷新时间
     *
     * @param beginTime       开始时间，为空时不限
     * @param endTime         结束时间，为空时不限
     * @param lastTriggerTime 上次db刷新时间（毫秒），0为未知
     * @return 查询参数
     */
    public static Map<String, String> appendTimeCondition(String beginTime, String endTime, long lastTriggerTime) {
        Map<String, String> data = new HashMap<>();
        // rangeField is always set, so the map is never empty even with no bounds.
        data.put("rangeField", "storeTime");
        Date begin = DateUtil.parseDate(beginTime);
        if (begin != null) {
            data.put("rangeBegin", String.valueOf(begin.getTime()));
        }
        Date end = DateUtil.parseDate(endTime);
        // The earlier of end and lastTriggerTime wins, and a known lastTriggerTime also caps an
        // open end. End 12:00 with 11:00 gives 11:00, and with 13:00 gives 12:00; 0 leaves end as
        // given.
        if (lastTriggerTime > 0 && (end == null || lastTriggerTime < end.getTime())) {
            data.put("rangeEnd", String.valueOf(lastTriggerTime));
        } else if (end != null) {
            data.put("rangeEnd", String.valueOf(end.getTime()));
        }
        return data;
    }

    /**
     * 堆栈的第一个非空行
     *
     * @param stackMsg 堆栈
     * @return 去掉首尾空白的第一行
     */
    public static String subFirstLineForStackMsg(String stackMsg) {
        // Null becomes empty, both \n and \r\n endings split, leading blank lines are skipped, and
        // input with no text returns empty.
        for (String line : StringUtils.defaultString(stackMsg).split("\\r?\\n")) {
            if (StringUtils.isNotBlank(line)) {
                return line.trim();
            }
        }
        return StringUtils.EMPTY;
    }
}
