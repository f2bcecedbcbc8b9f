package stubs.smb;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for a Windows file server: Debian's Samba (smbd, which runs as root) serving a folder as
 * one share on 127.0.0.1 and the given port, to a user of this machine whose Samba password it
 * sets. The Windows ACLs that clients set on its entries are kept as they are (in extended
 * attributes); an entry without one has the ACL that Samba makes of its owner, group and mode.
 * Its configuration, password database and logs are kept in a work folder.
 * Usage: SambaShare workFolder share folder user password port
 */
public class SambaShare implements AutoCloseable {

  private final Process smbd;

  public SambaShare(Path work, String share, Path folder, String user, String password, int port) throws Exception {
    Files.createDirectories(work);
    Path conf = work.resolve("smb.conf");
    // The share listens only on the given port, where a Windows file server uses port 445, so
    // clients must be told the port.
    Files.writeString(conf, String.join("\n", "[global]",
        "smb ports = " + port,
        "interfaces = 127.0.0.1",
        "bind interfaces only = yes",
        "disable netbios = yes",
        "private dir = " + work,
        "state directory = " + work,
        "lock directory = " + work,
        "cache directory = " + work,
        "pid directory = " + work,
        "ncalrpc dir = " + work.resolve("ncalrpc"),
        "passdb backend = tdbsam:" + work.resolve("passdb.tdb"),
        "log file = " + work.resolve("smbd.log"),
        "[" + share + "]",
        "path = " + folder.toAbsolutePath(),
        "read only = no",
        "vfs objects = acl_xattr",
        "acl_xattr:ignore system acls = yes", ""));
    Process smbpasswd = new ProcessBuilder("smbpasswd", "-c", conf.toString(), "-s", "-a", user)
        .redirectErrorStream(true).redirectOutput(work.resolve("smbpasswd.log").toFile()).start();
    try (OutputStream in = smbpasswd.getOutputStream()) {
      in.write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
    }
    if (smbpasswd.waitFor() != 0) {
      throw new IOException("smbpasswd failed: " + Files.readString(work.resolve("smbpasswd.log")));
    }
    smbd = new ProcessBuilder("smbd", "--foreground", "--configfile=" + conf)
        .redirectErrorStream(true).redirectOutput(work.resolve("smbd.out").toFile()).start();
    for (long deadline = System.currentTimeMillis() + 30_000; ; Thread.sleep(100)) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException e) {
        if (!smbd.isAlive() || System.currentTimeMillis() > deadline) {
          close();
          throw new IOException("smbd did not start: " + Files.readString(work.resolve("smbd.out")), e);
        }
      }
    }
  }

  @Override
  public void close() throws InterruptedException {
    smbd.descendants().forEach(ProcessHandle::destroy);
    smbd.destroy();
    smbd.waitFor();
  }

  public static void main(String[] args) throws Exception {
    try (SambaShare share = new SambaShare(Paths.get(args[0]), args[1], Paths.get(args[2]), args[3], args[4],
        Integer.parseInt(args[5]))) {
      share.smbd.waitFor();
    }
  }
}
