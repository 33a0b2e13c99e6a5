/*
 * Starts the web app in an embedded Jetty server on a free port and drives it over HTTP. It loads
 * run.zul and viewer.zul and then sends ZK AU requests to the desktop of a loaded page. Those
 * requests click menus, change text boxes and save run info. The tests check the returned markup
 * for the expected labels and values, and for the error messages of refused directories and
 * unknown genes or organisms.
 */
package genome.reads.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    // The shared cookie manager keeps the session cookie, so AU requests reach the desktop created
    // by the page request.
    CookieHandler.setDefault(new CookieManager());
    // Port 0 lets the system pick a free port, which is read back below to build base.
    server = new Server(0);
    WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
    // The app's classes are loaded from the test classpath instead of its own lib folder.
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

  /** the uuid of the nth (from 0) widget of html whose properties hold prop */
  static String uuid(String html, String prop, int nth) {
    // It matches a quoted widget uuid followed, within the same property block, by prop; find is
    // called nth + 1 times to skip the earlier matches.
    Matcher m = Pattern.compile("'(\\w+)',\\{[^}]*" + prop).matcher(html);
    for(int i = 0; i <= nth; i++) m.find();
    return m.group(1);
  }

  static int sid = 0;

  /** posts ZK AU commands to the desktop of html as triples command, uuid, data; returns the answer */
  static String au(String html, String... cmds) throws Exception {
    // The desktop id is cut from the page's dt:'...' entry, and its escaped hyphens \x2D are
    // turned back into '-'.
    String body = "dtid=" + html.split("dt:'")[1].split("'")[0].replace("\\x2D", "-");
    for(int i = 0; i < cmds.length / 3; i++) {
      body += "&cmd_" + i + "=" + cmds[3 * i] + "&uuid_" + i + "=" + cmds[3 * i + 1] + "&data_" + i + "=" + URLEncoder.encode(cmds[3 * i + 2], "UTF-8");
    }
    HttpURLConnection c = (HttpURLConnection) new URL(base + "/zkau").openConnection();
    c.setDoOutput(true);
    // Each AU request carries a new, increasing sequence id.
    c.setRequestProperty("ZK-SID", "" + ++sid);
    c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void menusAndSave() throws Exception {
    File run2 = tmp.newFolder("run2");
    // The run is copied into a temporary folder so that saving changes does not alter the example
    // files.
    for(File f : new File("example/run1").listFiles()) if ( f.isFile() ) Files.copy(f.toPath(), new File(run2, f.getName()).toPath());
    String html = page(run2), click = "{\"pageX\":0,\"pageY\":0,\"which\":1,\"x\":0,\"y\":0}";
    // gene table > star and intergenic > star (the 3rd and 4th item "star") show their rows
    String r = au(html, "onClick", uuid(html, "label:'star'", 2), click, "onClick", uuid(html, "label:'star'", 3), click);
    assertTrue(r, r.contains("value:'G1'") && r.contains("value:'800000'") && r.contains("value:'chr1:1-100'"));
    // trimmed > hisat and untrimmed > star, then another directory: it has these classes too
    r = au(html, "onClick", uuid(html, "label:'hisat'", 1), click, "onClick", uuid(html, "label:'star'", 0), click,
        "onChange", uuid(html, "id:'dirbox'", 0), "{\"value\":\"example/run1\"}", "onClick", uuid(html, "id:'openbt'", 0), click);
    assertTrue(r, r.contains("run1 org: example") && r.contains("label:'hisat: unique'") && r.contains("label:'star (untrimmed): unique'"));
    html = page(run2);
    // This changes the run's description text box to "saved src" and presses save.
    au(html, "onChange", uuid(html, "_value:'simulated example run'", 0), "{\"value\":\"saved src\"}", "onClick", uuid(html, "label:'save changes'", 0), click);
    String info = Files.readString(new File(run2, "rnaseq.info").toPath());
    // The saved file must keep taxid, and a page freshly loaded for the folder must show the new
    // text.
    assertTrue(info, info.contains("src\tsaved src\n") && info.contains("taxid\t99999\n") && page(run2).contains("_value:'saved src'"));
  }

  @Test
  public void exampleRun() throws Exception {
    String html = page(new File("example/run1"));
    // opened before the window's onCreate: no error in the page's message label
    assertFalse(html, Pattern.compile("id:'msg'[^}]*value:").matcher(html).find());
    assertTrue(html, html.contains("run1 org: example 1.23 Mio reads (fw length: 101 rw length: 101)"));
    assertTrue(html.contains("fastqc (rw)"));
    assertTrue(html.contains("star (untrimmed): unique"));
  }

  @Test
  public void refusedDirs() throws Exception {
    // A missing folder, a folder without rnaseq.info and an unknown taxid each give their own
    // message.
    assertTrue(page(new File(tmp.getRoot(), "none")).contains("invalid run dir"));
    assertTrue(page(tmp.getRoot()).contains("cannot find rnaseq.info"));
    java.nio.file.Files.writeString(tmp.newFile("rnaseq.info").toPath(), "taxid\t4711\n");
    assertTrue(page(tmp.getRoot()).contains("unknown organism with taxid: 4711"));
  }

  @Test
  public void viewer() throws Exception {
    String html = get("/viewer.zul?where=G2");
    // G2 is looked up by name, and the page shows the gene line, its transcript, the BAM track and
    // a drawn coverage polyline.
    assertTrue(html, html.contains("beta: G2 chr1(-) 3201-5200 type: protein_coding"));
    assertTrue(html.contains("beta T2.1 (-)") && html.contains("reads.bam") && html.contains("polyline"));
    assertTrue(get("/viewer.zul?where=NOPE").contains("gene NOPE unknown in  example"));
    assertTrue(get("/viewer.zul?org=nope").contains("unknown organism nope"));
  }
}
