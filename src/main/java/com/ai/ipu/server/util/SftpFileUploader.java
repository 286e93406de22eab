/*
 * Uploads one multipart file over SFTP with a password login, creating any missing directories of
 * the remote path on the way. Every call opens and closes its own SSH client, session, SFTP
 * channel and input stream in nested try-with-resources, so calls share no state. Connecting and
 * authenticating each wait at most 30 seconds.
 */
package com.ai.ipu.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;
import org.springframework.web.multipart.MultipartFile;

/**
 * SFTP上传工具
 */
public final class SftpFileUploader {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private SftpFileUploader() {
    }

    /**
     * 上传文件到远程目录，目录不存在时创建
     *
     * @param host            主机
     * @param port            端口
     * @param username        用户名
     * @param password        密码
     * @param fileName        远程文件名
     * @param multipartFile   上传文件
     * @param remoteDirectory 远程目录
     * @throws IOException 连接、认证或写入失败
     */
    public static void uploadSftp(String host, int port, String username, String password, String fileName,
                                  MultipartFile multipartFile, String remoteDirectory) throws IOException {
        try (SshClient client = SshClient.setUpDefaultClient()) {
            client.start();
            // verify blocks until the connection is set up or the timeout passes. The password is
            // added before auth() because authentication uses the identities already on the
            // session.
            try (ClientSession session = client.connect(username, host, port).verify(TIMEOUT).getSession()) {
                session.addPasswordIdentity(password);
                session.auth().verify(TIMEOUT);
                try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session);
                     InputStream in = multipartFile.getInputStream()) {
                    // A leading slash is kept so absolute paths stay absolute. StringUtils.split
                    // drops empty segments, so "/a//b/" visits "/a" and then "/a/b".
                    StringBuilder path = new StringBuilder(remoteDirectory.startsWith("/") ? "/" : "");
                    for (String directory : StringUtils.split(remoteDirectory, '/')) {
                        path.append(directory);
                        try {
                            // Any SftpException from stat is taken to mean the path is missing,
                            // and a mkdir is tried for it.
                            sftp.stat(path.toString());
                        } catch (SftpException e) {
                            sftp.mkdir(path.toString());
                        }
                        path.append('/');
                    }
                    // After the loop the path ends with a slash unless the directory had no
                    // segments, so "upload" with "a.apk" gives "upload/a.apk".
                    try (OutputStream out = sftp.write(path + fileName)) {
                        in.transferTo(out);
                    }
                }
            }
        }
    }
}
