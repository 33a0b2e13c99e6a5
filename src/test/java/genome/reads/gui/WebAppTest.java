package genome.reads.gui;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The web app in-process: run.zul and viewer.zul on the example data, and what they refuse. */
public class WebAppTest {

  static Server server;
  static String base;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    server = new Server(0);
    WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
    ctx.setParentLoaderPriority(true);
    server.setHandler(ctx);
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static String get(String path) throws Exception {
    try(InputStream in = new URL(base + path).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static String page(File dir) throws Exception {
    return get("/run.zul?dir=" + URLEncoder.encode(dir.getAbsolutePath(), "UTF-8"));
  }

  @Test
  public void exampleRun() throws Exception {
    String html = page(new File("example/run1"));
    assertTrue(html, html.contains("run1 org: example 1.23 Mio reads (fw length: 101 rw length: 101)"));
    assertTrue(html.contains("fastqc (rw)"));
    assertTrue(html.contains("star (untrimmed): unique"));
  }

  @Test
  public void refusedDirs() throws Exception {
    assertTrue(page(new File(tmp.getRoot(), "none")).contains("invalid run dir"));
    assertTrue(page(tmp.getRoot()).contains("cannot find rnaseq.info"));
    java.nio.file.Files.writeString(tmp.newFile("rnaseq.info").toPath(), "taxid\t4711\n");
    assertTrue(page(tmp.getRoot()).contains("unknown organism with taxid: 4711"));
  }

  @Test
  public void viewer() throws Exception {
    String html = get("/viewer.zul?where=G2");
    assertTrue(html, html.contains("beta: G2 chr1(-) 3201-5200 type: protein_coding"));
    assertTrue(html.contains("beta T2.1 (-)") && html.contains("reads.bam") && html.contains("polyline"));
    assertTrue(get("/viewer.zul?where=NOPE").contains("gene NOPE unknown in  example"));
    assertTrue(get("/viewer.zul?org=nope").contains("unknown organism nope"));
  }
}
