/*
 * Reads the crash_info rows first seen in one app version and batch-writes their resolved stacks
 * back by crsh_id, through a JdbcTemplate built from the given DataSource.
 */
package com.ai.ipu.server.dao;

import com.ai.ipu.server.model.responsebean.CrashInfo;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 崩溃信息 数据访问
 */
public class CrashInfoDao {

    private final JdbcTemplate jdbcTemplate;

    public CrashInfoDao(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 查询app在某版本首次出现的崩溃
     *
     * @param appRecId     app主键
     * @param appVersionId 版本主键
     * @return 崩溃列表
     */
    public List<CrashInfo> getCrashInfoListByFirstVersion(Long appRecId, Long appVersionId) {
        // Columns map to CrashInfo properties by name, for example crsh_stack_real_msg to
        // crshStackRealMsg, and the crsh_id order keeps results stable.
        return jdbcTemplate.query("select * from crash_info where app_rec_id = ? and first_version_id = ? order by crsh_id",
                BeanPropertyRowMapper.newInstance(CrashInfo.class), appRecId, appVersionId);
    }

    /**
     * 更新崩溃的实际堆栈
     *
     * @param crashInfoList 崩溃列表
     */
    public void updateCrashInfoList(List<CrashInfo> crashInfoList) {
        // Only the resolved stack is written, with each array holding the stack first and then the
        // id. A null list throws from stream().
        jdbcTemplate.batchUpdate("update crash_info set crsh_stack_real_msg = ? where crsh_id = ?", crashInfoList.stream()
                .map(crashInfo -> new Object[]{crashInfo.getCrshStackRealMsg(), crashInfo.getCrshId()})
                .collect(Collectors.toList()));
    }
}
