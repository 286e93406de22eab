/*
 * Spring service that hands crash reads and batch updates straight to a CrashInfoDao.
 */
package com.ai.ipu.server.service.impl;

import com.ai.ipu.database.dao.IpuDaoManager;
import com.ai.ipu.server.dao.CrashInfoDao;
import com.ai.ipu.server.model.responsebean.CrashInfo;
import com.ai.ipu.server.service.CrashInfoService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 崩溃信息 业务处理实现
 */
@Service
public class CrashInfoServiceImpl implements CrashInfoService {

    /**
     * The DAO is taken from IpuDaoManager under the contact name when the instance is built, not
     * injected by Spring. The constructor declares throws Exception, so a failure here stops bean
     * creation.
     */
    private CrashInfoDao crashInfoDao = IpuDaoManager.takeDao(CrashInfoDao.class, "contact");

    CrashInfoServiceImpl() throws Exception {
    }

    @Override
    public List<CrashInfo> getCrashInfoListByFirstVersion(Long appRecId, Long appVersionId) {
        return crashInfoDao.getCrashInfoListByFirstVersion(appRecId, appVersionId);
    }

    @Override
    public void updateCrashInfoList(List<CrashInfo> crashInfoList) {
        crashInfoDao.updateCrashInfoList(crashInfoList);
    }
}
