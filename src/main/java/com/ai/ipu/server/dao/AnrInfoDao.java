/*
 * Reads the anr_info rows first seen in one app version and batch-writes their resolved stack,
 * message and name back by anr_id, through a JdbcTemplate built from the given DataSource.
 */
package com.ai.ipu.server.dao;

import com.ai.ipu.server.model.responsebean.AnrInfo;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ANR信息 数据访问
 */
public class AnrInfoDao {

    private final JdbcTemplate jdbcTemplate;

    public AnrInfoDao(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 查询app在某版本首次出现的ANR
     *
     * @param appRecId     app主键
     * @param appVersionId 版本主键
     * @return ANR列表
     */
    public List<AnrInfo> getAnrInfoListByFirstVersion(Long appRecId, Long appVersionId) {
        // Columns map to AnrInfo properties by name, for example anr_stack_real_msg to
        // anrStackRealMsg, and ordering by anr_id keeps the list stable.
        return jdbcTemplate.query("select * from anr_info where app_rec_id = ? and first_version_id = ? order by anr_id",
                BeanPropertyRowMapper.newInstance(AnrInfo.class), appRecId, appVersionId);
    }

    /**
     * 更新ANR的实际堆栈、消息及名称
     *
     * @param anrInfoList ANR列表
     */
    public void updateAnrInfoList(List<AnrInfo> anrInfoList) {
        // Each ANR becomes one argument array in placeholder order, and a null list throws from
        // stream().
        jdbcTemplate.batchUpdate("update anr_info set anr_stack_real_msg = ?, anr_message = ?, anr_name = ? where anr_id = ?",
                anrInfoList.stream().map(anrInfo -> new Object[]{anrInfo.getAnrStackRealMsg(), anrInfo.getAnrMessage(),
                        anrInfo.getAnrName(), anrInfo.getAnrId()}).collect(Collectors.toList()));
    }
}
