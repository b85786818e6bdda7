// Stand-in for the studio server (a sign-in service plus storage and an mp4 renderer),
// used for local runs and tests. This file: start/stop, the media SFTP host and main().
package studio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The studio server stand-in: HTTP calls of the sign-in service, the gallery, user files
 * and the mp4 renderer, plus the media SFTP host, both bound to 127.0.0.1.
 * Layout of the data directory: gallery/ (items), users/ (per-user files, audio, exports),
 * sftp/ (the SFTP root, with home/sftpuser) and hostkey.ser.
 */
public class StudioServer {

    static {
        // glyph outlines and ImageIO need no display
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final Path dataDir;
    private int accessSeconds = 300;
    private int refreshSeconds = 1800;
    private final String sftpPassword = System.getProperty("media.password", "<SFTP_PASSWORD>");
    private HttpServer http;
    private ExecutorService executor;
    private SshServer sftp;

    public StudioServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    /** Access token lifetime in seconds (default 300); set before start. */
    public StudioServer tokenSeconds(int seconds) {
        this.accessSeconds = seconds;
        return this;
    }

    /** Refresh token lifetime in seconds (default 1800); set before start. */
    public StudioServer refreshSeconds(int seconds) {
        this.refreshSeconds = seconds;
        return this;
    }

    public Path getDataDir() {
        return dataDir;
    }

    /** Starts HTTP and SFTP; a port of 0 takes any free port. */
    public void start(int httpPort, int sftpPort) throws IOException {
        Path sftpRoot = dataDir.resolve("sftp");
        Path sftpHome = Files.createDirectories(sftpRoot.resolve("home/sftpuser"));

        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(sftpPort);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dataDir.resolve("hostkey.ser")));
        sftp.setPasswordAuthenticator((user, password, session) -> "sftpuser".equals(user) && sftpPassword.equals(password));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        sftp.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", new Routes(dataDir, sftpHome, new Accounts(accessSeconds, refreshSeconds)));
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSftpPort() {
        return sftp.getPort();
    }

    /** The SFTP host's key as a line of ~/.ssh/known_hosts, which the program checks it against. */
    public String knownHostsLine() throws IOException, GeneralSecurityException {
        KeyPair key = sftp.getKeyPairProvider().loadKeys(null).iterator().next();
        return "[127.0.0.1]:" + getSftpPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n";
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        if (sftp != null) {
            try {
                sftp.stop(true);
            } catch (IOException e) {
                System.err.println("SFTP stop failed: " + e);
            }
            sftp = null;
        }
    }

    public static void main(String[] args) throws Exception {
        String dir = System.getProperty("studio.dir");
        Path dataDir = dir != null ? Paths.get(dir) : Files.createTempDirectory("studio");
        StudioServer server = new StudioServer(dataDir)
                .tokenSeconds(Integer.getInteger("studio.tokenSeconds", 300))
                .refreshSeconds(Integer.getInteger("studio.refreshSeconds", 1800));
        server.start(Integer.getInteger("studio.port", 8080), Integer.getInteger("media.port", 2222));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));

        System.out.println("studio server: http://localhost:" + server.getHttpPort() + "  (-Dstudio.host=http://localhost:" + server.getHttpPort() + ")");
        System.out.println("media SFTP:    sftp://sftpuser@127.0.0.1:" + server.getSftpPort() + "  (-Dmedia.port=" + server.getSftpPort() + ")");
        System.out.println("host key:      " + server.knownHostsLine().trim() + "  (add to ~/.ssh/known_hosts)");
        System.out.println("data dir:      " + server.getDataDir());
        Thread.currentThread().join();
    }
}
