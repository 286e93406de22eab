/*
 * Starts the Spring Boot application context from this class, then logs the names of every bean
 * annotated with Service, as a startup check of which service beans were registered.
 */
package com.ai.ipu.server;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 后端启动
 */
@SpringBootApplication
public class Application {

    private static final ILogger log = IpuLoggerFactory.createLogger(Application.class);

    /**
     * 启动Spring上下文
     *
     * @param args 启动参数
     */
    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(Application.class, args);
        // Arrays.toString prints the names as one bracketed, comma-separated list.
        log.info("已创建的服务：" + Arrays.toString(context.getBeanNamesForAnnotation(Service.class)));
    }
}
