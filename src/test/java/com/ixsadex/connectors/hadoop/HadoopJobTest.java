/*
 * Runs the hortonworks data source through service.main.run with a hadoop_home whose bin/hadoop is
 * copied from stubs/hadoop, then checks how the job was launched. The launch's arguments are read
 * from a .args file under the home's jobs folder and its configuration from a .xml file of the
 * same name. The job settings, input folder and mapper arguments all come from run, so a test
 * varies only the home and the realm properties.
 */
package com.ixsadex.connectors.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.manager.ServiceFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;

/**
 * Hadoop data sources run from the start against the stand-in hadoop command of stubs/hadoop.
 */
public class HadoopJobTest {

  private final TemporaryFolder folder = new TemporaryFolder();
  private final ServiceFixture service = new ServiceFixture(folder);
  private Path home;
  private Path input;
  private File jar;

  @Rule
  public RuleChain rules = RuleChain.outerRule(folder).around(service);

  @Before
  public void hadoop() throws Exception {
    home = folder.newFolder("hadoop").toPath();
    Files.createDirectories(home.resolve("bin"));
    // The source path is relative, so the tests must run from the folder that holds stubs.
    Files.copy(Paths.get("stubs/hadoop/bin/hadoop"), home.resolve("bin/hadoop"));
    input = folder.newFolder("input").toPath();
    Files.writeString(input.resolve("a.csv"), "id,name\n1,apple\n");
    // Two input files, which the job status later counts as two new documents.
    Files.writeString(input.resolve("b.csv"), "id,name\n2,pear\n");
    // An empty file: only its path reaches the arguments.
    jar = folder.newFile("ingest-job.jar");
  }

  /**
   * realmProperties is pasted in with no leading comma, so it must be whole JSON members, e.g.
   * "fusion_password": "secret"; the two mapper_args become -con csvDelimiter[,];idField[id]; in
   * the expected list.
   */
  private boolean run(String id, String hadoopHome, String realmProperties) throws Exception {
    return service.main.run(service.dataSource(id, "lucid.hadoop-hortonworks", "hortonworks", "{\"hadoop_home\": \""
        + hadoopHome + "\", \"job_jar\": \"" + jar + "\", \"hadoop_input\": \"" + input + "\", \"hadoop_mapper\": \"CSV\", "
        + "\"fusion_endpoints\": [\"http://127.0.0.1:8764\"], \"fusion_user\": \"admin\", " + realmProperties + ", "
        + "\"mapper_args\": [{\"arg_name\": \"csvDelimiter\", \"arg_value\": \",\"}, {\"arg_name\": \"idField\", \"arg_value\": \"id\"}]}"));
  }

  @Test
  public void theJobIsLaunchedWithTheSettingsAndFollowedToItsEnd() throws Exception {
    boolean ok = run("ingest", home.toString(), "\"fusion_password\": \"secret\"");
    assertTrue(service.out.toString(), ok);
    Path args;
    try (Stream<Path> jobs = Files.list(home.resolve("jobs"))) {
      args = jobs.filter(file -> file.toString().endsWith(".args")).findFirst().get();
    }
    List<String> expected = List.of(jar.getAbsolutePath(), "com.ixsadex.hadoop.ingest.IngestJob",
        "-Ddatasource.pipeline=default", "-Ddatasource=ingest", "-Ddatasource.type=lucid.hadoop-hortonworks/hortonworks",
        "-Dfusion.user=admin",
        "-Dfusion.endpoints=http://127.0.0.1:8764/api/apollo/index-pipelines/default/collections/docs/index",
        "-conf", "<password file>", "-Dfusion.fail.on.error=false", "-Dfusion.batchSize=500",
        "-Dfusion.buffer.timeoutms=1000", "-c", "docs", "-of", "com.ixsadex.hadoop.io.FusionOutputFormat", "-i",
        input.toString(), "-cls", "com.ixsadex.hadoop.ingest.CSVIngestMapper", "--quiet", "-con", "csvDelimiter[,];idField[id];");
    List<String> launched = Files.readAllLines(args);
    // The batch id changes from run to run, so it is dropped before the comparison.
    launched.removeIf(arg -> arg.startsWith("-Dbatchid="));
    // the password is not among the arguments, which every local user may list, but in a file
    // that the job reads, only while it is launched
    Path conf = Paths.get(launched.set(launched.indexOf("-conf") + 1, "<password file>"));
    assertEquals(expected, launched);
    // The password file is deleted by the time the run returns.
    assertFalse(Files.exists(conf));
    assertEquals("<configuration><property><name>fusion.pass</name><value>secret</value></property></configuration>",
        Files.readString(Paths.get(args.toString().replace(".args", ".xml"))));
    // the stand-in reports the input's two files as added once the job is complete
    assertEquals(2, service.main.manager().getConnector("lucid.hadoop-hortonworks").getJobStatus("ingest").getCounter("new"));
  }

  @Test
  public void aMissingHadoopCommandOrPasswordIsRefused() throws Exception {
    // The temporary root holds no bin/hadoop, so this home is refused.
    assertFalse(run("nohome", folder.getRoot().toString(), "\"fusion_password\": \"secret\""));
    assertTrue(service.out.toString(), service.out.toString().contains("Hadoop Home not found"));
    // A NATIVE realm with no fusion_password is refused before any launch.
    assertFalse(run("nopassword", home.toString(), "\"fusion_realm\": \"NATIVE\""));
    assertTrue(service.out.toString(), service.out.toString().contains("Password is required when NATIVE Realm is selected"));
  }
}
