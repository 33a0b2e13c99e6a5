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

/** The web app in-process: run.zul on the example run directory and on directories it refuses. */
public class RunViewTest {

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

  static String page(File dir) throws Exception {
    try(InputStream in = new URL(base + "/run.zul?dir=" + URLEncoder.encode(dir.getAbsolutePath(), "UTF-8")).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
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
}
