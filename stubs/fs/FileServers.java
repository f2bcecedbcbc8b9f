package stubs.fs;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Stand-ins for the file servers that the FTP and S3 connectors crawl, each a real server from
 * Maven serving one folder on 127.0.0.1 to one user: FTP (Apache FtpServer, the folder is the
 * user's home), SFTP (Apache MINA SSHD, the folder is "/", and commands such as "id -u" run as
 * on a shell of this machine) and S3 (S3Proxy over the folder's
 * parent, the folder being the bucket of its name; the user and password are the access and
 * secret keys). Usage: FileServers folder user password ftpPort sftpPort s3Port; it prints the
 * known_hosts line of the SFTP server's host key, which SFTP clients check.
 */
public class FileServers implements AutoCloseable {

  private final FtpServer ftp;
  private final Listener ftpListener;
  private final SshServer sftp;
  private final S3Proxy s3;

  public FileServers(Path folder, String user, String password, int ftpPort, int sftpPort, int s3Port) throws Exception {
    FtpServerFactory ftpFactory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(ftpPort);
    ftpListener = listener.createListener();
    ftpFactory.addListener("default", ftpListener);
    BaseUser ftpUser = new BaseUser();
    ftpUser.setName(user);
    ftpUser.setPassword(password);
    ftpUser.setHomeDirectory(folder.toString());
    ftpUser.setAuthorities(List.<Authority>of(new WritePermission()));
    ftpFactory.getUserManager().save(ftpUser);
    ftp = ftpFactory.createServer();
    ftp.start();

    sftp = SshServer.setUpDefaultServer();
    sftp.setHost("127.0.0.1");
    sftp.setPort(sftpPort);
    sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    sftp.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
    sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    sftp.setFileSystemFactory(new VirtualFileSystemFactory(folder));
    sftp.setCommandFactory(new ProcessShellCommandFactory());
    sftp.start();

    Properties blobs = new Properties();
    blobs.setProperty("jclouds.filesystem.basedir", folder.toAbsolutePath().getParent().toString());
    BlobStoreContext context = ContextBuilder.newBuilder("filesystem").credentials(user, password).overrides(blobs)
        .build(BlobStoreContext.class);
    s3 = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:" + s3Port))
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, user, password).build();
    s3.start();
    while (!"STARTED".equals(s3.getState())) {
      Thread.sleep(10);
    }
  }

  public int getFtpPort() {
    return ftpListener.getPort();
  }

  public int getSftpPort() {
    return sftp.getPort();
  }

  /**
   * The line of a known_hosts file that names the SFTP server by its host key.
   */
  public String getSftpKnownHost() throws Exception {
    KeyPair key = sftp.getKeyPairProvider().loadKeys(null).iterator().next();
    return "[127.0.0.1]:" + getSftpPort() + " " + PublicKeyEntry.toString(key.getPublic());
  }

  public int getS3Port() {
    return s3.getPort();
  }

  @Override
  public void close() throws Exception {
    s3.stop();
    sftp.stop();
    ftp.stop();
  }

  public static void main(String[] args) throws Exception {
    Path folder = Paths.get(args[0]).toAbsolutePath();
    FileServers servers = new FileServers(folder, args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]),
        Integer.parseInt(args[5]));
    System.out.println("ftp://127.0.0.1:" + servers.getFtpPort() + "/ sftp://127.0.0.1:" + servers.getSftpPort()
        + "/ and S3 at http://127.0.0.1:" + servers.getS3Port() + " (bucket " + folder.getFileName() + ")");
    System.out.println(servers.getSftpKnownHost());
    Thread.currentThread().join();
  }
}
