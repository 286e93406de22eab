// Stand-in for the SFTP file server of the symbol files: an Apache MINA SSHD SFTP server on
// localhost that accepts one user and password and keeps the files under a folder.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public final class SftpServerStandIn {

    private SftpServerStandIn() {
    }

    public static SshServer start(int port, String username, String password, Path rootDir) throws IOException {
        Path root = Files.createDirectories(rootDir).toAbsolutePath();
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling("stub-sftp-hostkey.ser")));
        server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        return server;
    }
}
