package crawler.common.filesystem;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamableFS extends FS {

  InputStream getInputStream(String path) throws FSException;

  OutputStream getOutputStream(String path) throws FSException;
}
