/*
 * Resolves an app's id and type, and a version's name, by reading a Redis hash first. On a miss it
 * queries the database and caches any non-null result, so later reads hit Redis. App attributes
 * share a hash at appInfo: plus the app key, and version names sit in the versionName field at
 * appVersion: plus the version key. A null key returns null without touching either store.
 */
package com.ai.ipu.server.service.impl;

import com.ai.ipu.database.dao.IpuDaoManager;
import com.ai.ipu.server.config.redis.DisplayRedisUtilService;
import com.ai.ipu.server.dao.AppInfoDao;
import com.ai.ipu.server.dao.AppVersionInfoDao;
import com.ai.ipu.server.model.responsebean.AppVersionInfo;
import com.ai.ipu.server.service.RedisService;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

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
        // Both fields share one hash per app but are loaded and cached separately, so a miss on
        // appType reruns the query even when appId is cached. App 7, for example, uses key
        // appInfo:7.
        return getCachedValue(APP_KEY + appRecId, field, () -> {
            Map<String, Object> appInfo = appInfoDao.queryAppInfo(appRecId);
            return appInfo == null || appInfo.get(field) == null ? null : appInfo.get(field).toString();
        });
    }

    @Override
    public String getVersionNameById(Long appVersionId) {
        if (appVersionId == null) {
            return null;
        }
        return getCachedValue(VERSION_KEY + appVersionId, "versionName", () -> {
            // A null name makes queryOneAppVersion filter by key alone.
            List<AppVersionInfo> list = appVersionInfoDao.queryOneAppVersion(appVersionId, null);
            return CollectionUtils.isEmpty(list) ? null : list.get(0).getVersionName();
        });
    }

    /**
     * 取缓存中的值，没有时从数据库读取并缓存
     *
     * @param key    缓存键
     * @param field  哈希字段
     * @param loader 从数据库读取，不存在时为null
     * @return 值
     */
    private String getCachedValue(String key, String field, Supplier<String> loader) {
        // Null results are not cached, so a key with no database row is queried again on every
        // call.
        String value = redisUtilService.getElementValue(key, field);
        if (value == null) {
            value = loader.get();
            if (value != null) {
                redisUtilService.putMapElement(key, field, value);
            }
        }
        return value;
    }

    @Override
    public void updateVersionInfoById(Long appRecId, Long appVersionId) {
        // Deleting first forces the read that follows to miss and reload from the database. If the
        // row is gone, the hash simply stays absent.
        redisUtilService.delete(VERSION_KEY + appVersionId);
        getVersionNameById(appVersionId);
    }
}
