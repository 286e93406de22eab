// Stand-in for the outside framework's logger factory: hands each call on to SLF4J.
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工厂
 */
public final class IpuLoggerFactory {

    private IpuLoggerFactory() {
    }

    /**
     * 创建类的日志
     *
     * @param clazz 使用日志的类
     * @return 日志
     */
    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.debug(message);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }
        };
    }
}
