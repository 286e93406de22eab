package com.ai.ipu.server;

import com.ai.ipu.database.dao.IpuDaoManager;

import java.net.BindException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.StandInHosts;

/**
 * Runs a test on the started Spring context, with the stand-in hosts up and the "contact"
 * database and Redis emptied before each test.
 */
@SpringBootTest(classes = Application.class)
public abstract class JobTestBase {

    /**
     * Static, so the hosts are started at most once per JVM even though every test class runs this
     * callback.
     */
    private static boolean standInsStarted;

    protected final JdbcTemplate jdbc = IpuDaoManager.takeDao(JdbcTemplate.class, "contact");

    @Autowired
    protected StringRedisTemplate redis;

    protected JobTestBase() throws Exception {
    }

    @BeforeAll
    static synchronized void startStandIns() throws Exception {
        if (!standInsStarted) {
            try {
                // A BindException means the ports are already taken by a separate running
                // instance; that counts as started.
                StandInHosts.main(new String[0]);
            } catch (BindException e) {
                // already started with the README command
            }
            standInsStarted = true;
        }
    }

    @BeforeEach
    void emptyStores() {
        // restart identity resets ids to 1. Tests rely on this: the first app inserted is
        // app_rec_id 1, and the first version is version id 1.
        jdbc.execute("truncate timer_task, app_info, app_version_info, crash_info, anr_info restart identity");
        // Empties the whole selected Redis database, not only keys written by the tests.
        redis.getRequiredConnectionFactory().getConnection().serverCommands().flushDb();
    }
}
