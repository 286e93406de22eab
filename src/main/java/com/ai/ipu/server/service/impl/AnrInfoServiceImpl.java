/*
 * Spring service that hands ANR reads and batch updates straight to an AnrInfoDao.
 */
package com.ai.ipu.server.service.impl;

import com.ai.ipu.database.dao.IpuDaoManager;
import com.ai.ipu.server.dao.AnrInfoDao;
import com.ai.ipu.server.model.responsebean.AnrInfo;
import com.ai.ipu.server.service.AnrInfoService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * ANR信息 业务处理实现
 */
@Service
public class AnrInfoServiceImpl implements AnrInfoService {

    /**
     * The DAO is taken from IpuDaoManager under the contact name when the instance is built, not
     * injected by Spring. The constructor declares throws Exception, so a failure here stops bean
     * creation.
     */
    private AnrInfoDao anrInfoDao = IpuDaoManager.takeDao(AnrInfoDao.class, "contact");

    AnrInfoServiceImpl() throws Exception {
    }

    @Override
    public List<AnrInfo> getAnrInfoListByFirstVersion(Long appRecId, Long appVersionId) {
        return anrInfoDao.getAnrInfoListByFirstVersion(appRecId, appVersionId);
    }

    @Override
    public void updateAnrInfoList(List<AnrInfo> anrInfoList) {
        anrInfoDao.updateAnrInfoList(anrInfoList);
    }
}
