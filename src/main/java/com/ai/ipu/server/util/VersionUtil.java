/*
 * Compares two version values by splitting their string forms on dots and comparing segment by
 * segment. When all shared segments are equal, the version with fewer segments is smaller, so
 * "1.2" is below "1.2.0".
 */
package com.ai.ipu.server.util;

import java.math.BigInteger;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 版本号工具
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * 按点分隔的各段比较版本号，数字段按数值，其他按文本
     *
     * @param version1 版本号
     * @param version2 版本号
     * @return 负数、0、正数分别为小于、等于、大于
     */
    public static int compareVersion(Object version1, Object version2) {
        String[] parts1 = String.valueOf(version1).split("\\.");
        String[] parts2 = String.valueOf(version2).split("\\.");
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            // If both segments are all digits they compare as numbers, so "1.10" is above "1.2"
            // (10 > 2). BigInteger allows digit runs of any length. Otherwise the segments compare
            // as text, as in "1.a" before "1.b".
            int result = NumberUtils.isDigits(parts1[i]) && NumberUtils.isDigits(parts2[i])
                    ? new BigInteger(parts1[i]).compareTo(new BigInteger(parts2[i])) : parts1[i].compareTo(parts2[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(parts1.length, parts2.length);
    }
}
