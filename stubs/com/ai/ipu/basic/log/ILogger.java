// Stand-in for the outside framework's logger interface: only the members this project calls.
package com.ai.ipu.basic.log;

/**
 * 日志接口
 */
public interface ILogger {

    /**
     * 调试日志
     *
     * @param message 日志内容
     */
    void debug(String message);

    /**
     * 信息日志
     *
     * @param message 日志内容
     */
    void info(String message);

    /**
     * 错误日志
     *
     * @param message 日志内容
     */
    void error(String message);
}
