package com.ai.ipu.server.config.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis哈希缓存操作
 */
@Service
public class DisplayRedisUtilService {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 删除缓存
     *
     * @param key 键
     */
    public void delete(String key) {
        // Removes the whole hash, so every field stored under the key goes at once.
        stringRedisTemplate.delete(key);
    }

    /**
     * 取哈希中的值
     *
     * @param key   键
     * @param field 哈希字段
     * @return 值，不存在时为null
     */
    public String getElementValue(String key, String field) {
        // opsForHash returns Object; a missing key or field gives null, which is passed on as null
        // rather than turned into a string.
        Object value = stringRedisTemplate.opsForHash().get(key, field);
        return value == null ? null : value.toString();
    }

    /**
     * 存哈希中的值
     *
     * @param key   键
     * @param field 哈希字段
     * @param value 值
     */
    public void putMapElement(String key, String field, String value) {
        stringRedisTemplate.opsForHash().put(key, field, value);
    }
}
