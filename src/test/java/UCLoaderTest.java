/*
 * Checks the loader end to end by running it as a separate Java process whose home folder is a
 * fresh temporary folder per test. Before any test runs, the sample classes in stubs/ are compiled
 * into a shared folder. Before each test, a loopback HTTP server is started over a www folder, and
 * the jars and JNLP files are written there. Each test then drives the loader through run or
 * launch and checks the exit code, the merged console output and the files left in the cache. The
 * cut field is shared with the server's handler, and tests set it to make a chosen download fail
 * partway through.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the loader as its users do, in a child process, against a web server on
 * loopback that hosts the stand-in application from stubs/.
 */
public class UCLoaderTest {

  /**
   * Must match the text returned by Greeting.text(), because tests search the child's output for
   * it.
   */
  static final String GREETING = "Hello from the extension:";

  @TempDir
  static Path classes;

  /**
   * A new folder for each test, so the www folder, the cache and any default hidden folder start
   * out empty.
   */
  @TempDir
  Path home;

  Path www;

  String cache;

  HttpServer server;

  /**
   * File name that the server sends only partly before failing; null serves every file whole.
   */
  String cut;

  record Result(int code, String out) {
  }

  /**
   * Run the loader with the home folder in the test's temporary folder.
   */
  Result run(String... args) throws Exception {
    // Uses the same JDK as the test run, and resolves target/classes against the working
    // directory. Setting user.home sends the loader's default folder into the temporary home.
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + home, "-cp", "target/classes", "UCLoader"));
    command.addAll(List.of(args));
    // Merging stderr into stdout makes error messages visible in out. Reading the whole output
    // before waitFor keeps the child from blocking on a full pipe.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    return new Result(process.waitFor(), out);
  }

  /**
   * Address of a file on the test server.
   */
  String url(String name) {
    // The server binds port 0, so the real port is read back from the running server.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /**
   * Launch a JNLP file of the test server with the given arguments.
   */
  Result launch(String name, String... args) throws Exception {
    List<String> all = new ArrayList<>(List.of("--dir", cache, "--jnlp", url(name)));
    all.addAll(List.of(args));
    return run(all.toArray(new String[0]));
  }

  /**
   * Copy a JNLP file from stubs/ to the server, replacing text in it.
   */
  void jnlp(String name, String from, String... replace) throws IOException {
    // The files in stubs/ name localhost:8000, which is rewritten to the bound port. replace holds
    // old/new pairs, for example "\"Hello\"", "\"Missing\"" changes the main class.
    String text = Files.readString(Path.of("stubs", from))
        .replace("localhost:8000", "127.0.0.1:" + server.getAddress().getPort());
    for (int i = 0; i < replace.length; i += 2) {
      text = text.replace(replace[i], replace[i + 1]);
    }
    Files.writeString(www.resolve(name), text);
  }

  /**
   * Put one class file into a jar on the server.
   */
  void jar(String name, Path classFile) throws IOException {
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(www.resolve(name)))) {
      // The classes are in the default package, so the entry sits at the jar root under the class
      // file's name.
      out.putNextEntry(new JarEntry(classFile.getFileName().toString()));
      Files.copy(classFile, out);
    }
  }

  /**
   * Compile the stand-in application's classes once for all tests.
   */
  @BeforeAll
  static void compile() {
    // The compiler returns 0 on success; the null arguments make it use the standard streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
        classes.toString(), "stubs/app/Hello.java", "stubs/ext/Greeting.java"));
  }

  /**
   * Serve a folder like a static web server, answering If-Modified-Since, with
   * the stand-in application's jars and JNLP files in it.
   */
  @BeforeEach
  void serve() throws IOException {
    www = Files.createDirectory(home.resolve("www"));
    cache = home.resolve("cache").toString();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Drops the leading slash of the request path, so /hello.jar maps to www/hello.jar.
      Path file = www.resolve(exchange.getRequestURI().getPath().substring(1));
      String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
      if (!Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else if (since != null && Files.getLastModifiedTime(file).toMillis() / 1000
          <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
        exchange.sendResponseHeaders(304, -1);
      } else if (file.getFileName().toString().equals(cut)) {
        // A length of 0 means a chunked body. After 100 bytes the handler throws, so the response
        // never ends and the client sees a broken transfer.
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(Files.readAllBytes(file), 0, 100);
        exchange.getResponseBody().flush();
        throw new IOException("cut midway");
      } else {
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      // Ends the exchange after a 404, a 304 or a full 200.
      exchange.close();
    });
    server.start();

    // Rebuilt for every test, because www lives in that test's home.
    jar("hello.jar", classes.resolve("Hello.class"));
    jar("greeting.jar", classes.resolve("Greeting.class"));
    jnlp("app.jnlp", "app.jnlp");
    jnlp("ext.jnlp", "ext.jnlp");
  }

  /**
   * Stop the test server.
   */
  @AfterEach
  void stop() {
    server.stop(0);
  }

  @Test
  void helpPrintsUsage() throws Exception {
    Result result = run("--help");
    assertEquals(0, result.code());
    assertTrue(result.out().startsWith("Usage: java UCLoader [--jnlp <JNLP_URL>]"), result.out());
  }

  @Test
  void cacheFolderIsCreatedOrRefused() throws Exception {
    Path nested = home.resolve("a/b");
    assertEquals(0, run("--dir", nested.toString(), "--list").code());
    assertTrue(Files.isDirectory(nested));

    Path file = Files.writeString(home.resolve("file"), "x");
    Result result = run("--dir", file.toString(), "--list");
    assertEquals(1, result.code());
    // The expected message puts a slash after the path.
    assertTrue(result.out().contains("Error: " + file + "/ is not a directory"), result.out());

    // without --dir a hidden folder in the home is used, and an unhidden one moved there
    assertEquals(0, run("--list").code());
    // Only the default folder the loader created has a name starting with a dot, so it is the
    // first dotted entry found.
    Path hidden;
    try (Stream<Path> files = Files.list(home)) {
      hidden = files.filter(path -> path.getFileName().toString().startsWith(".")).findFirst()
          .orElseThrow();
    }
    // Removing the dot gives the unhidden name; the next run must move the folder back to the
    // hidden name.
    Path old = home.resolve(hidden.getFileName().toString().substring(1));
    Files.move(hidden, old);
    assertEquals(0, run("--list").code());
    assertTrue(Files.isDirectory(hidden.resolve("jars")));
    assertFalse(Files.exists(old));
  }

  @Test
  void launchFetchesJarsAndRunsMainClass() throws Exception {
    Result result = launch("app.jnlp", "one", "two");
    assertEquals(0, result.code(), result.out());
    assertTrue(result.out().contains("Fetching " + url("greeting.jar") + " ... saved to "));
    assertTrue(result.out().contains("System starting.\n" + GREETING + " one two\n"), result.out());
    assertTrue(Files.isRegularFile(Path.of(cache, "hello.jar")));
    assertTrue(Files.isRegularFile(Path.of(cache, "greeting.jar")));
    // jar.list is expected to hold the JNLP URL, then the main class, then the jar names, on one
    // line.
    assertEquals(url("app.jnlp") + " Hello greeting.jar hello.jar\n",
        Files.readString(Path.of(cache, "jar.list")));
  }

  @Test
  void cacheIsReusedUntilJarChanges() throws Exception {
    launch("app.jnlp");
    Result result = launch("app.jnlp", "again");
    assertFalse(result.out().contains("Fetching"), result.out());
    assertTrue(result.out().contains(GREETING + " again"), result.out());

    // Moving the server copy 5 s past the cached time makes only hello.jar newer, so greeting.jar
    // is not fetched.
    long cached = Path.of(cache, "hello.jar").toFile().lastModified();
    Files.setLastModifiedTime(www.resolve("hello.jar"), FileTime.fromMillis(cached + 5000));
    result = launch("app.jnlp");
    assertTrue(result.out().contains("Fetching " + url("hello.jar")), result.out());
    assertFalse(result.out().contains("greeting.jar"), result.out());

    // a download cut midway keeps the cached jar as it was, so the next run fetches it again
    Path.of(cache, "hello.jar").toFile().setLastModified(cached - 20000);
    Files.setLastModifiedTime(www.resolve("hello.jar"), FileTime.fromMillis(cached - 10000));
    cut = "hello.jar";
    result = launch("app.jnlp");
    assertTrue(result.out().contains("Error saving " + url("hello.jar")), result.out());
    cut = null;
    // The failed save left the cached time old, so this run fetches the jar again and succeeds.
    result = launch("app.jnlp", "whole");
    assertTrue(result.out().contains(GREETING + " whole"), result.out());

    // --nocache refetches both jars even though the cached copies are current.
    result = run("--nocache", "--dir", cache, "--jnlp", url("app.jnlp"));
    assertTrue(result.out().contains("Fetching " + url("hello.jar")), result.out());
    assertTrue(result.out().contains("Fetching " + url("greeting.jar")), result.out());
  }

  @Test
  void offlineRunsCachedCopy() throws Exception {
    launch("app.jnlp");
    // Offline mode is given a bare name rather than a URL, and it still finds the cached
    // application.
    Result result = run("--offline", "--dir", cache, "--jnlp", "app.jnlp", "three");
    assertEquals(0, result.code(), result.out());
    assertTrue(result.out().contains(GREETING + " three"), result.out());

    result = run("--offline", "--dir", cache, "--jnlp", "other.jnlp");
    assertEquals(1, result.code());
    assertTrue(result.out().contains("Error: Not cached yet."), result.out());

    result = run("--offline", "--nocache", "--dir", cache, "--jnlp", "app.jnlp");
    assertEquals(1, result.code());
    assertTrue(result.out().contains("Error: Can't access either remote or local copy"));
  }

  @Test
  void unreachableServerFallsBackToCache() throws Exception {
    launch("app.jnlp");
    // The JNLP now returns 404 while the server is still up, which is the first fallback case.
    Files.delete(www.resolve("app.jnlp"));
    Result result = launch("app.jnlp", "four");
    assertEquals(0, result.code(), result.out());
    assertTrue(result.out().contains("Running local copy..."), result.out());
    assertTrue(result.out().contains(GREETING + " four"), result.out());

    String url = url("app.jnlp");
    // With the server stopped, connections are refused, which is the second fallback case.
    server.stop(0);
    result = run("--dir", cache, "--jnlp", url, "five");
    assertEquals(0, result.code(), result.out());
    assertTrue(result.out().contains("Running local copy..."), result.out());
    assertTrue(result.out().contains(GREETING + " five"), result.out());
  }

  @Test
  void listPrintsEachCachedUrlOnce() throws Exception {
    // An empty cache lists nothing and prints no blank line.
    assertEquals("", run("--dir", cache, "--list").out());
    jnlp("other.jnlp", "app.jnlp");
    launch("app.jnlp");
    launch("other.jnlp");
    launch("app.jnlp");
    Result result = run("--dir", cache, "--list");
    assertEquals(0, result.code());
    // app.jnlp is listed once, after other.jnlp, in line with its most recent launch.
    assertEquals(url("other.jnlp") + "\n" + url("app.jnlp") + "\n", result.out());
  }

  @Test
  void errorsExitWithMessage() throws Exception {
    Files.writeString(www.resolve("text.jnlp"), "not XML");
    // Renaming the main class to a class that exists in no jar triggers the lookup error.
    jnlp("missing.jnlp", "app.jnlp", "\"Hello\"", "\"Missing\"");
    // Greeting exists but has no main method.
    jnlp("nomain.jnlp", "app.jnlp", "\"Hello\"", "\"Greeting\"");
    String[][] cases = {
        { "nowhere", "Error: Bad URL: nowhere" },
        { url("text.jnlp"), "Error parsing " + url("text.jnlp") },
        { url("missing.jnlp"), "Error: cannot find class Missing" },
        { url("nomain.jnlp"), "Error: cannot find \"void main(String[])\" method on Greeting" },
    };
    for (String[] c : cases) {
      Result result = run("--dir", cache, "--jnlp", c[0]);
      assertEquals(1, result.code(), result.out());
      assertTrue(result.out().contains(c[1]), result.out());
    }

    // The extension now also declares a main class, giving two main-class declarations in total.
    jnlp("ext.jnlp", "ext.jnlp", "<component-desc/>", "<application-desc main-class=\"Hello\"/>");
    Result result = launch("app.jnlp");
    assertEquals(1, result.code());
    assertTrue(result.out().contains("Error: Main class declared more than once"), result.out());

    // With the jar gone, the server answers 404, and the loader reports that status.
    Files.delete(www.resolve("greeting.jar"));
    result = launch("app.jnlp");
    assertEquals(1, result.code());
    assertTrue(result.out().contains("Error downloading " + url("greeting.jar") + ": 404"));
  }
}
