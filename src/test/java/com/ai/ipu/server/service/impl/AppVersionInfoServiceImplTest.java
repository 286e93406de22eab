/*
 * Exercises the app version service. Uploading a mapping stores the file in the configured SFTP
 * directory, creates or reuses the version row, caches the version name in Redis and restores the
 * stored crash and ANR stacks of an Android app. The tests also cover looking up, paging and
 * deleting version rows, and starting the service bean alone in a minimal context. Each test
 * begins with an Android app (id 1, type A) and an iOS app (id 2, type I).
 */
package com.ai.ipu.server.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.server.JobTestBase;
import com.ai.ipu.server.model.requestbean.MobileDataRequest;
import com.ai.ipu.server.model.responsebean.AppVersionInfo;
import com.ai.ipu.server.service.AnrInfoService;
import com.ai.ipu.server.service.AppVersionInfoService;
import com.ai.ipu.server.service.CrashInfoService;
import com.ai.ipu.server.service.RedisService;
import com.github.pagehelper.Page;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockMultipartFile;

class AppVersionInfoServiceImplTest extends JobTestBase {

    /**
     * A Java exception with two frames that the mapping.txt resource maps back to MainActivity
     * methods.
     */
    private static final String CRASH = "java.lang.IllegalStateException: boom\n\tat a.a.a.b(SourceFile:21)\n\tat a.a.a.a(SourceFile:13)";
    /**
     * An ANR dump with four lines: a thread header, a mapped frame, a lock line whose class is
     * also mapped, and a native frame that must pass through unchanged.
     */
    private static final String ANR = "\"main\" prio=5 tid=1 Blocked\n  at a.a.a.b(SourceFile:21)\n"
            + "  - locked <0x0a1b2c3e> (a a.a.b)\n  at android.os.MessageQueue.nativePollOnce(Native method)";

    @Autowired
    private AppVersionInfoService appVersionInfoService;

    /**
     * The remote upload directory as a local path, so the test can read the stored file back.
     */
    @Value("${stub.sftp.root.dir}/${sftp.remote.directory}")
    private String sftpDirectory;

    AppVersionInfoServiceImplTest() throws Exception {
    }

    @BeforeEach
    void insertApps() {
        jdbc.update("insert into app_info (app_id, app_type) values ('android-app', 'A'), ('ios-app', 'I')");
    }

    private static MobileDataRequest<Object> request(Long appRecId, String appVersion) {
        MobileDataRequest<Object> request = new MobileDataRequest<>();
        request.setAppRecId(appRecId);
        request.setAppVersion(appVersion);
        return request;
    }

    private Long insertVersion(long appRecId, String versionName, String dsymUrl) {
        AppVersionInfo info = new AppVersionInfo();
        info.setAppRecId(appRecId);
        info.setVersionName(versionName);
        info.setDsymUrl(dsymUrl);
        return appVersionInfoService.insertAppVersionInfo(info);
    }

    @Test
    void uploadStoresMappingAndRetracesStacksOfThatVersion() throws Exception {
        byte[] mapping = new MockMultipartFile("f", getClass().getResourceAsStream("/mapping.txt")).getBytes();
        // The second row's frame is not in the mapping. The test expects only the first row to
        // receive a restored stack.
        jdbc.update("insert into crash_info (app_rec_id, first_version_id, crsh_stack_msg) values (1, 1, ?), (1, 1, 'at x.Y.z(Y.java:1)')", CRASH);
        jdbc.update("insert into anr_info (app_rec_id, first_version_id, anr_stack_msg) values (1, 1, ?)", ANR);

        // Version 2.0 does not exist yet, so the upload creates it as version id 1.
        AppVersionInfo info = appVersionInfoService.uploadAppDysm(new MockMultipartFile("file", "mapping.txt", null, mapping), 1L, "2.0");

        assertEquals(1L, info.getAppVersionId());
        // dsymUrl is the stored file's name relative to the SFTP directory, and the bytes must
        // match the upload exactly.
        assertArrayEquals(mapping, Files.readAllBytes(Paths.get(sftpDirectory, info.getDsymUrl())));
        assertEquals("2.0", redis.opsForHash().get("appVersion:1", "versionName"));
        assertEquals(List.of("java.lang.IllegalStateException: boom\n\tat com.example.app.MainActivity.crash(MainActivity.java:21)\n"
                + "\tat com.example.app.MainActivity.onCreate(MainActivity.java:13)"), jdbc.queryForList(
                "select crsh_stack_real_msg from crash_info where crsh_stack_real_msg is not null", String.class));
        Map<String, Object> anr = jdbc.queryForMap("select * from anr_info");
        assertEquals("\"main\" prio=5 tid=1 Blocked\n  at com.example.app.MainActivity.crash(MainActivity.java:21)\n"
                + "  - locked <0x0a1b2c3e> (a com.example.app.Worker)\n  at android.os.MessageQueue.nativePollOnce(Native method)",
                anr.get("anr_stack_real_msg"));
        // The dump's first line is expected as both the ANR message and the ANR name.
        assertEquals(List.of("\"main\" prio=5 tid=1 Blocked", "\"main\" prio=5 tid=1 Blocked"), List.of(anr.get("anr_message"), anr.get("anr_name")));

        // Uploading the same version again reuses row 1 and leaves exactly one dsym_url, the new
        // one.
        AppVersionInfo again = appVersionInfoService.uploadAppDysm(new MockMultipartFile("file", "mapping.txt", null, mapping), 1L, "2.0");
        assertEquals(1L, again.getAppVersionId());
        assertEquals(List.of(again.getDsymUrl()), jdbc.queryForList("select dsym_url from app_version_info", String.class));
    }

    @Test
    void uploadForIosAppKeepsStacks() throws Exception {
        jdbc.update("insert into crash_info (app_rec_id, first_version_id, crsh_stack_msg) values (2, 1, ?)", CRASH);

        // App 2 is of type I, so its crash stack is expected to stay unrestored.
        appVersionInfoService.uploadAppDysm(new MockMultipartFile("file", getClass().getResourceAsStream("/mapping.txt")), 2L, "2.0");

        assertNull(jdbc.queryForObject("select crsh_stack_real_msg from crash_info", String.class));
    }

    @Test
    void startsWithoutSftpPortSetting() {
        // Starts only the service, with mocked Redis, crash and ANR services and no SFTP port
        // property, and expects no startup failure.
        new ApplicationContextRunner().withUserConfiguration(AppVersionInfoServiceImpl.class)
                .withBean(RedisService.class, () -> mock(RedisService.class))
                .withBean(CrashInfoService.class, () -> mock(CrashInfoService.class))
                .withBean(AnrInfoService.class, () -> mock(AnrInfoService.class))
                .run(context -> assertNull(context.getStartupFailure()));
    }

    @Test
    void storesAndLooksUpVersions() {
        Long id = insertVersion(1, "1.0", null);
        AppVersionInfo info = appVersionInfoService.queryAppDysm(request(1L, "1.0"));
        info.setDsymUrl("a.txt");
        appVersionInfoService.updateAppVersionInfo(info);

        assertEquals("a.txt", appVersionInfoService.queryOneAppVersion(id, null).getDsymUrl());
        assertEquals(id, appVersionInfoService.queryOneAppVersion(null, "1.0").getAppVersionId());
        // With neither an id nor a name, the lookup yields null.
        assertNull(appVersionInfoService.queryOneAppVersion(null, null));
        // Version 1.0 was inserted for app 1 only, so app 2 finds nothing.
        assertNull(appVersionInfoService.queryAppDysm(request(2L, "1.0")));
    }

    @Test
    void listsPageOfSymbolFilesWithRealTotal() {
        insertVersion(1, "1.0", "a.txt");
        insertVersion(1, "1.1", null);
        insertVersion(1, "1.2", "b.txt");
        insertVersion(1, "1.3", "c.txt");
        insertVersion(2, "1.0", "d.txt");

        // The total counts only app 1's three versions that have a dsymUrl and skips 1.1 and app
        // 2. The page lists them in descending order, 1.3 then 1.2.
        Page<AppVersionInfo> page = appVersionInfoService.queryAppDysmList(request(1L, null), 1, 2);
        assertEquals(3, page.getTotal());
        assertEquals(List.of("1.3", "1.2"), page.stream().map(AppVersionInfo::getVersionName).toList());
        assertEquals(List.of("1.0"), appVersionInfoService.queryAppDysmList(request(1L, null), 2, 2)
                .stream().map(AppVersionInfo::getVersionName).toList());
        // Filtering by version name narrows the total to one.
        assertEquals(1, appVersionInfoService.queryAppDysmList(request(1L, "1.2"), 1, 2).getTotal());
    }

    @Test
    void deletesExistingVersionOnly() throws Exception {
        insertVersion(1, "1.0", "a.txt");

        // An unknown version throws IpuException. A missing version name throws a plain Exception,
        // which the exact-class check separates from any subclass.
        assertThrows(IpuException.class, () -> appVersionInfoService.deleteAppDysm(request(1L, "9.9")));
        Exception missing = assertThrows(Exception.class, () -> appVersionInfoService.deleteAppDysm(request(1L, null)));
        assertEquals(Exception.class, missing.getClass());
        appVersionInfoService.deleteAppDysm(request(1L, "1.0"));
        assertNull(appVersionInfoService.queryAppDysm(request(1L, "1.0")));
    }
}
