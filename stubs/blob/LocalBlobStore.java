package stubs.blob;

import com.google.common.base.Optional;
import com.ixsadex.apollo.blob.BlobConfiguration;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.common.models.ClassicConnectorsConstants;
import com.ixsadex.connectors.manager.ConnectorsMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrInputDocument;

/**
 * Stand-in for the blob store, a service of the larger program where users upload files (JDBC
 * drivers, documents to index). It keeps each blob as a file under the folder of the setting
 * {@value #BLOBS_DIR}, its id being its path there, and the blob's metadata in
 * ".meta/&lt;id&gt;.properties", and, given a Solr, the blob's manifest (type_s manifest) in the
 * collection of the {@link BlobConfiguration}, where the blob service keeps them. Its main stores a
 * file as a blob, with its manifest in the Solr of the setting connectors.solr.url:
 * LocalBlobStore file id [name=value ...], such as resourceType=driver:jdbc for a JDBC driver or
 * contentType=text/plain for a document.
 */
public class LocalBlobStore implements BlobStore {

  public static final String BLOBS_DIR = "connectors.blobs.dir";
  private static final String META = ".meta";

  private final Path root;
  private final SolrClientFactory solr;
  private final BlobConfiguration configuration;

  /**
   * @param solr the Solr of the manifests; none when null
   */
  @Inject
  public LocalBlobStore(@Nullable SolrClientFactory solr, BlobConfiguration configuration) {
    this.solr = solr;
    this.configuration = configuration;
    root = Paths.get(System.getProperty(BLOBS_DIR,
        ClassicConnectorsConstants.CONNECTORS_DATA_DIR + File.separator + "blobs"));
  }

  /**
   * Stores the stream's bytes as the blob of the id, with the metadata, in place of an older one.
   */
  public void put(String id, InputStream in, Map<String, String> metadata) throws IOException {
    Path file = root.resolve(id);
    Files.createDirectories(file.getParent());
    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    Properties properties = new Properties();
    properties.putAll(metadata);
    Path meta = metadataFile(id);
    Files.createDirectories(meta.getParent());
    try (Writer out = Files.newBufferedWriter(meta, StandardCharsets.UTF_8)) {
      properties.store(out, id);
    }
    if (solr != null) {
      SolrInputDocument manifest = new SolrInputDocument("id", id, "type_s", "manifest", "size_l",
          String.valueOf(Files.size(file)));
      metadata.forEach((name, value) -> manifest.addField(name + "_s", value));
      try {
        solr.getSolrServer(configuration.solrCollection).add(manifest);
        solr.getSolrServer(configuration.solrCollection).commit();
      } catch (SolrServerException e) {
        throw new IOException(e);
      }
    }
  }

  @Override
  public Optional<Blob> getBlob(String id) throws IOException {
    Path file = root.resolve(id);
    return Files.isRegularFile(file) ? Optional.of(new Blob(id, file.toFile(), metadata(id))) : Optional.absent();
  }

  @Override
  public Collection<Blob> findBlobs(String path, boolean recursive, boolean includeDirectories,
      Map<String, String> filters) throws IOException {
    Path folder = path == null ? root : root.resolve(path);
    List<Blob> blobs = new ArrayList<>();
    if (!Files.isDirectory(folder)) {
      return blobs;
    }
    try (Stream<Path> files = Files.walk(folder, recursive ? Integer.MAX_VALUE : 1)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        String id = root.relativize(file).toString().replace(File.separatorChar, '/');
        if (file.equals(folder) || id.startsWith(META) || (Files.isDirectory(file) && !includeDirectories)) {
          continue;
        }
        Map<String, String> metadata = metadata(id);
        if (metadata.entrySet().containsAll(filters.entrySet())) {
          blobs.add(new Blob(id, file.toFile(), metadata));
        }
      }
    }
    return blobs;
  }

  private Map<String, String> metadata(String id) throws IOException {
    Map<String, String> metadata = new HashMap<>();
    Path meta = metadataFile(id);
    if (Files.exists(meta)) {
      Properties properties = new Properties();
      try (Reader in = Files.newBufferedReader(meta, StandardCharsets.UTF_8)) {
        properties.load(in);
      }
      properties.stringPropertyNames().forEach(name -> metadata.put(name, properties.getProperty(name)));
    }
    return metadata;
  }

  private Path metadataFile(String id) {
    return root.resolve(META).resolve(id + ".properties");
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("Usage: LocalBlobStore file id [name=value ...]");
      System.exit(2);
    }
    Map<String, String> metadata = new HashMap<>();
    for (int i = 2; i < args.length; i++) {
      String[] entry = args[i].split("=", 2);
      metadata.put(entry[0], entry.length > 1 ? entry[1] : "");
    }
    try (InputStream in = new FileInputStream(args[0]);
        SolrClient client = new HttpSolrClient.Builder(System.getProperty(ConnectorsMain.SOLR_URL,
            "http://127.0.0.1:8983/solr")).build()) {
      new LocalBlobStore(new SolrClientFactory(client), new BlobConfiguration()).put(args[1], in, metadata);
    }
  }
}
