/*
 * Stores and queries app_version_info rows, one per app version with its symbol file URL, through
 * a JdbcTemplate. Reads map columns to AppVersionInfo with one shared row mapper. The paged
 * listing fills a PageHelper Page by hand from a count query and a limit/offset query built on the
 * same condition text, so the total and the page use the same filter.
 */
package com.ai.ipu.server.dao;

import com.ai.ipu.server.model.requestbean.MobileDataRequest;
import com.ai.ipu.server.model.responsebean.AppVersionInfo;
import com.github.pagehelper.Page;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * app版本及符号表 数据访问
 */
public class AppVersionInfoDao {

    private static final RowMapper<AppVersionInfo> ROW_MAPPER = BeanPropertyRowMapper.newInstance(AppVersionInfo.class);

    /**
     * app有符号表的版本，版本名称为null时不参与查询
     */
    private static final String DYSM_CONDITION = " from app_version_info where app_rec_id = ? and dsym_url <> ''"
            + " and (cast(? as varchar) is null or version_name = ?)";

    private final JdbcTemplate jdbcTemplate;

    public AppVersionInfoDao(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 新增版本
     *
     * @param appVersionInfo 版本信息
     * @return 版本主键
     */
    public Long insertAppVersionInfo(AppVersionInfo appVersionInfo) {
        // The returning clause makes the insert yield the new app_version_id as one value, which
        // queryForObject reads. The argument's own appVersionId is neither used nor set.
        return jdbcTemplate.queryForObject("insert into app_version_info (app_rec_id, version_name, version_status,"
                        + " dsym_url, status) values (?, ?, ?, ?, ?) returning app_version_id", Long.class,
                appVersionInfo.getAppRecId(), appVersionInfo.getVersionName(), appVersionInfo.getVersionStatus(),
                appVersionInfo.getDsymUrl(), appVersionInfo.getStatus());
    }

    /**
     * 按主键修改版本
     *
     * @param appVersionInfo 版本信息
     * @return 修改的记录数
     */
    public int modifyAppVersionInfo(AppVersionInfo appVersionInfo) {
        // Every column is overwritten, so unset int fields are written as 0 and unset strings as
        // null. The count is 0 when no row has that key.
        return jdbcTemplate.update("update app_version_info set app_rec_id = ?, version_name = ?, version_status = ?,"
                        + " dsym_url = ?, status = ? where app_version_id = ?",
                appVersionInfo.getAppRecId(), appVersionInfo.getVersionName(), appVersionInfo.getVersionStatus(),
                appVersionInfo.getDsymUrl(), appVersionInfo.getStatus(), appVersionInfo.getAppVersionId());
    }

    /**
     * 查询app某版本
     *
     * @param mobileDataRequest appRecId及appVersion
     * @return 版本信息，不存在时为null
     */
    public AppVersionInfo queryAppDysm(MobileDataRequest mobileDataRequest) {
        List<AppVersionInfo> list = jdbcTemplate.query("select * from app_version_info where app_rec_id = ?"
                + " and version_name = ?", ROW_MAPPER, mobileDataRequest.getAppRecId(), mobileDataRequest.getAppVersion());
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 分页查询app有符号表的版本，新版本在前
     *
     * @param mobileDataRequest appRecId，appVersion可选
     * @param pageNumber        页码
     * @param pageSize          每页条数
     * @return 一页版本信息及总条数
     */
    public Page<AppVersionInfo> queryAppDysmList(MobileDataRequest mobileDataRequest, int pageNumber, int pageSize) {
        // A null appVersion switches off the name filter, because the condition's cast(? as
        // varchar) is null test passes. That is why appVersion is bound twice below.
        Long appRecId = mobileDataRequest.getAppRecId();
        String appVersion = mobileDataRequest.getAppVersion();
        // Page derives the offset from the page number and size; for example, page 3 with size 20
        // gives startRow 40.
        Page<AppVersionInfo> page = new Page<>(pageNumber, pageSize);
        // The condition dsym_url <> '' drops rows whose URL is null as well as empty ones, since a
        // comparison with null is not true.
        page.setTotal(jdbcTemplate.queryForObject("select count(*)" + DYSM_CONDITION, Long.class,
                appRecId, appVersion, appVersion));
        // Newest versions come first, and the arguments follow the placeholders: app, version
        // twice, limit, offset.
        page.addAll(jdbcTemplate.query("select *" + DYSM_CONDITION + " order by app_version_id desc limit ? offset ?",
                ROW_MAPPER, appRecId, appVersion, appVersion, pageSize, page.getStartRow()));
        return page;
    }

    /**
     * 按主键或版本名称查询版本，为null的条件不参与查询
     *
     * @param appVersionId   版本主键
     * @param appVersionName 版本名称
     * @return 版本列表
     */
    public List<AppVersionInfo> queryOneAppVersion(Long appVersionId, String appVersionName) {
        // Each filter uses the same null-skipping pattern, so two nulls return every version and
        // an id alone returns at most that one row.
        return jdbcTemplate.query("select * from app_version_info where (cast(? as bigint) is null or app_version_id = ?)"
                        + " and (cast(? as varchar) is null or version_name = ?) order by app_version_id", ROW_MAPPER,
                appVersionId, appVersionId, appVersionName, appVersionName);
    }

    /**
     * 按主键删除版本
     *
     * @param appVersionId 版本主键
     * @return 删除的记录数
     */
    public int deleteAppVersionById(Long appVersionId) {
        // A null key matches no row, so the count is 0.
        return jdbcTemplate.update("delete from app_version_info where app_version_id = ?", appVersionId);
    }
}
