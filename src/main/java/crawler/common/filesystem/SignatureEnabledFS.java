package crawler.common.filesystem;

/**
 * A file system that gives each file a signature that changes when the file does.
 */
public interface SignatureEnabledFS extends FS {

  /**
   * A changed file must give a different signature than before.
   */
  String getSignature(String path) throws FSException;
}
