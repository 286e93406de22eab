/*
 * Looks up one app_info row by key and returns its app id and type as a map.
 */
package com.ai.ipu.server.dao;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * app信息 数据访问
 */
public class AppInfoDao {

    private final JdbcTemplate jdbcTemplate;

    public AppInfoDao(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 查询app的标识及类型
     *
     * @param appRecId app主键
     * @return appId及appType，不存在时为null
     */
    public Map<String, Object> queryAppInfo(Long appRecId) {
        // The quoted aliases fix the map keys as appId and appType, the names callers read.
        List<Map<String, Object>> list = jdbcTemplate.queryForList(
                "select app_id as \"appId\", app_type as \"appType\" from app_info where app_rec_id = ?", appRecId);
        // Only the first row is returned, and an empty result means there is no such app.
        return list.isEmpty() ? null : list.get(0);
    }
}
