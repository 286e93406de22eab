package com.ai.ipu.server.service.impl;

import com.ai.ipu.database.dao.IpuDaoManager;
import com.ai.ipu.server.config.redis.DisplayRedisUtilService;
import com.ai.ipu.server.dao.AppInfoDao;
import com.ai.ipu.server.dao.AppVersionInfoDao;
import com.ai.ipu.server.model.responsebean.AppVersionInfo;
import com.ai.ipu.server.service.RedisService;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * app及版本信息缓存，缓存中没有时从数据库读取
 */
@Service
public class RedisServiceImpl implements RedisService {

    private static final String APP_KEY = "appInfo:";
    private static final String VERSION_KEY = "appVersion:";

    @Autowired
    private DisplayRedisUtilService redisUtilService;

    private AppInfoDao appInfoDao = IpuDaoManager.takeDao(AppInfoDao.class, "contact");
    private AppVersionInfoDao appVersionInfoDao = IpuDaoManager.takeDao(AppVersionInfoDao.class, "contact");

    RedisServiceImpl() throws Exception {
    }

    @Override
    public String getAppIdByRecId(Long appRecId) {
        return getAppValue(appRecId, "appId");
    }

    @Override
    public String getAppTypeByRecId(Long appRecId) {
        return getAppValue(appRecId, "appType");
    }

    private String getAppValue(Long appRecId, String field) {
        if (appRecId == null) {
            return null;
        }
        String value = redisUtilService.getElementValue(APP_KEY + appRecId, field);
        if (value != null) {
            return value;
        }
        Map<String, Object> appInfo = appInfoDao.queryAppInfo(appRecId);
        if (appInfo == null || appInfo.get(field) == null) {
            return null;
        }
        value = appInfo.get(field).toString();
        redisUtilService.putMapElement(APP_KEY + appRecId, field, value);
        return value;
    }

    @Override
    public String getVersionNameById(Long appVersionId) {
        if (appVersionId == null) {
            return null;
        }
        String versionName = redisUtilService.getElementValue(VERSION_KEY + appVersionId, "versionName");
        if (versionName != null) {
            return versionName;
        }
        List<AppVersionInfo> list = appVersionInfoDao.queryOneAppVersion(appVersionId, null);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        versionName = list.get(0).getVersionName();
        redisUtilService.putMapElement(VERSION_KEY + appVersionId, "versionName", versionName);
        return versionName;
    }

    @Override
    public void updateVersionInfoById(Long appRecId, Long appVersionId) {
        redisUtilService.delete(VERSION_KEY + appVersionId);
        getVersionNameById(appVersionId);
    }
}
