/*
 * Formats and parses the yyyy-MM-dd HH:mm:ss pattern, expands a time window into whole hours, and
 * gives the previous trigger, next trigger and period of a Spring cron expression. Each call
 * builds its own SimpleDateFormat, a class not safe to share across threads, and the cron helpers
 * measure from the current time.
 */
package com.ai.ipu.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.scheduling.support.CronExpression;

/**
 * 日期及cron工具
 */
public final class DateUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 向前查找上次触发时间的最长范围（秒），约120年
     */
    private static final long MAX_LOOK_BACK_SECONDS = 4_000_000_000L;

    private DateUtil() {
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss
     *
     * @param date 日期
     * @return 日期字符串
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss
     *
     * @param date 日期字符串
     * @return 日期，为空或格式不对时为null
     */
    public static Date parseDate(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, so month 13 rolls into the next year instead
            // of failing.
            return new SimpleDateFormat(DATE_PATTERN).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 当前整点
     *
     * @return 截到小时的当前时间
     */
    public static Date getSystemHourOfToday() {
        return DateUtils.truncate(new Date(), Calendar.HOUR_OF_DAY);
    }

    /**
     * 24小时前的整点
     *
     * @return 截到小时的24小时前
     */
    public static Date getSystemHourOfYesterday() {
        return DateUtils.truncate(DateUtils.addHours(new Date(), -24), Calendar.HOUR_OF_DAY);
    }

    /**
     * 开始时间所在小时到结束时间所在小时的每个整点，包含两端
     *
     * @param beginTime 开始时间
     * @param endTime   结束时间
     * @return 整点列表，结束早于开始或时间格式不对时为空
     */
    public static List<Date> getHourDateList(String beginTime, String endTime) {
        List<Date> hourDateList = new ArrayList<>();
        Date begin = parseDate(beginTime);
        Date end = parseDate(endTime);
        if (begin == null || end == null || end.before(begin)) {
            return hourDateList;
        }
        // Starting at the truncated begin hour counts the partial first hour: 10:30 to 12:00 gives
        // 10:00, 11:00 and 12:00, while 10:30 to 11:59 stops at 11:00.
        for (Date hour = DateUtils.truncate(begin, Calendar.HOUR_OF_DAY); !hour.after(end); hour = DateUtils.addHours(hour, 1)) {
            hourDateList.add(hour);
        }
        return hourDateList;
    }

    /**
     * cron在当前时间及之前的最近一次触发时间
     *
     * @param cron cron表达式
     * @return 毫秒时间戳，约120年内未触发时为0
     */
    public static long getCronLastTriggerTime(String cron) {
        CronExpression expression = CronExpression.parse(cron);
        ZonedDateTime now = ZonedDateTime.now();
        // 逐步扩大向前查找的范围，找到范围内的首次触发后向后推到当前时间
        for (long seconds = 60; seconds < MAX_LOOK_BACK_SECONDS; seconds *= 2) {
            // next() returns the first trigger strictly after its argument, so windows of 60, 120,
            // 240 seconds and so on are tried until one holds a trigger not after now.
            ZonedDateTime last = expression.next(now.minusSeconds(seconds));
            if (last != null && !last.isAfter(now)) {
                for (ZonedDateTime next = expression.next(last); next != null && !next.isAfter(now); next = expression.next(last)) {
                    last = next;
                }
                return last.toInstant().toEpochMilli();
            }
        }
        // The widest window tried is 60·2^25 = 2,013,265,920 seconds, about 64 years, because the
        // next doubling passes the limit.
        return 0;
    }

    /**
     * cron在当前时间之后的下一次触发时间
     *
     * @param cron cron表达式
     * @return 毫秒时间戳
     */
    public static long getCronNextTriggerTime(String cron) {
        return CronExpression.parse(cron).next(ZonedDateTime.now()).toInstant().toEpochMilli();
    }

    /**
     * cron相邻两次触发的时间间隔
     *
     * @param cron cron表达式
     * @return 毫秒数
     */
    public static long getCronTriggerTimeDistance(String cron) {
        CronExpression expression = CronExpression.parse(cron);
        ZonedDateTime next = expression.next(ZonedDateTime.now());
        // Only the next two triggers are measured, so for 0 0 9,17 * * * the result is 8 hours
        // when the next trigger is 09:00 and 16 hours when it is 17:00.
        return expression.next(next).toInstant().toEpochMilli() - next.toInstant().toEpochMilli();
    }
}
