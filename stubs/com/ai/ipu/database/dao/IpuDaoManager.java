// Stand-in for the outside framework's DAO manager: creates a DAO bound to a named connection,
// whose JDBC settings come from ipu-database.properties (<connName>.url, .user, .password).
package com.ai.ipu.database.dao;

import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * DAO管理
 */
public final class IpuDaoManager {

    private IpuDaoManager() {
    }

    /**
     * 创建绑定到指定连接的DAO，连接在使用时才打开
     *
     * @param clazz    DAO类，需有以DataSource为参数的构造方法
     * @param connName 连接名称
     * @return DAO实例
     */
    public static <T> T takeDao(Class<T> clazz, String connName) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = IpuDaoManager.class.getResourceAsStream("/ipu-database.properties")) {
            properties.load(in);
        }
        DataSource dataSource = new DriverManagerDataSource(properties.getProperty(connName + ".url"),
                properties.getProperty(connName + ".user"), properties.getProperty(connName + ".password"));
        return clazz.getConstructor(DataSource.class).newInstance(dataSource);
    }
}
