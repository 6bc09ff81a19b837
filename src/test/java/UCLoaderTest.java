import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the loader as its users do, in a child process.
 */
public class UCLoaderTest {

  @TempDir
  Path home;

  record Result(int code, String out) {
  }

  /**
   * Run the loader with the home folder in the test's temporary folder.
   */
  Result run(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + home, "-cp", "target/classes", "UCLoader"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    return new Result(process.waitFor(), out);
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
    assertTrue(result.out().contains("Error: " + file + "/ is not a directory"), result.out());

    // without --dir a hidden folder in the home is used, and an unhidden one moved there
    assertEquals(0, run("--list").code());
    Path hidden;
    try (Stream<Path> files = Files.list(home)) {
      hidden = files.filter(path -> path.getFileName().toString().startsWith(".")).findFirst()
          .orElseThrow();
    }
    Path old = home.resolve(hidden.getFileName().toString().substring(1));
    Files.move(hidden, old);
    assertEquals(0, run("--list").code());
    assertTrue(Files.isDirectory(hidden.resolve("jars")));
    assertFalse(Files.exists(old));
  }
}
