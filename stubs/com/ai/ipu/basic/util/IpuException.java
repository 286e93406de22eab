// Stand-in for the outside framework's checked business exception.
package com.ai.ipu.basic.util;

/**
 * 业务异常
 */
public class IpuException extends Exception {

    /**
     * @param message 异常信息
     */
    public IpuException(String message) {
        super(message);
    }
}
