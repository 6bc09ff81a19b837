/*
 * Launches a Java application described by a JNLP document. It parses the leading options,
 * prepares a cache directory, and then either downloads the JNLP (following its extension
 * references) or, when offline, rebuilds the same state from a catalog file. When downloading, it
 * fetches each listed jar into the cache and records the main class and jar names in the catalog.
 * The static fields jarList and mainclass carry state between steps: the catalog fills them first,
 * the first remote document to parse clears them, and run consumes them by loading the jars in a
 * new class loader and invoking main with the arguments left after the options. Most failures
 * print a message and exit the process.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * U-Compare Loader.
 */
public class UCLoader {

  public static final String SYSTEM_STARTING = "System starting.";

  /**
   * Copy buffer for downloads, 64 KiB.
   */
  static final int BUFFER_SIZE = 65536;

  /**
   * Catalog file in the cache directory, one line per application: the JNLP URL, the main class,
   * then jar file names relative to the directory.
   */
  static final String MAIN_CLASS_FILE = "jar.list";

  /**
   * Replaced by --jnlp, and after a catalog read by the full catalog URL that contains it.
   */
  static String jnlpURL = "http://loader.example/lib/app.jnlp";

  /**
   * Ends in a slash once main has set it, because cache paths are built by plain string
   * concatenation.
   */
  static String directory = null;

  static String[] runArgs;

  static String mainclass = null;

  static ArrayList<File> jarList;

  /**
   * Stays true until the first JNLP document parses; while true, a failed download falls back to
   * the cached copy instead of exiting.
   */
  static boolean first = true;

  /**
   * Cleared by --nocache: downloads then ignore existing files, and runLocalCopy refuses to run.
   */
  static boolean cache = true;

  static boolean net = true;

  /**
   * Modes for lookUpCatalog: print entries, load the matching entry, or replace it with the
   * current state.
   */
  static final int MODE_LIST = 0;

  static final int MODE_READ = 1;

  static final int MODE_REWRITE = 2;

  public static void main(String args[]) {
    jarList = new ArrayList<File>();

    int optlimit = 0;
    boolean list = false;
    // Options are taken only from the front; the first unrecognised token ends the scan, and it
    // and all later tokens become the application's arguments. For example, "--offline --dir
    // /tmp/x foo" sets net to false, directory to "/tmp/x/" and runArgs to {"foo"}.
    for (boolean loop = true; loop;) {
      if (args.length >= optlimit + 2 && args[optlimit].equals("--dir")) {
        directory = args[optlimit + 1];
        if (!directory.endsWith("/")) {
          directory += "/";
        }
        optlimit += 2;
      } else if (args.length >= optlimit + 2 && args[optlimit].equals("--jnlp")) {
        jnlpURL = args[optlimit + 1];
        optlimit += 2;
      } else if (args.length >= optlimit + 1 && args[optlimit].equals("--nocache")) {
        cache = false;
        optlimit += 1;
      } else if (args.length >= optlimit + 1 && args[optlimit].equals("--offline")) {
        net = false;
        optlimit += 1;
      } else if (args.length >= optlimit + 1 && args[optlimit].equals("--list")) {
        list = true;
        optlimit += 1;
      } else if (args.length >= optlimit + 1 && args[optlimit].equals("--help")) {
        System.out
                .println("Usage: java UCLoader [--jnlp <JNLP_URL>] [--dir <directory>] [--nocache]\n"
                        + "         [--offline] arguments...\n"
                        + "       java UCLoader --list [--dir <directory>]\n"
                        + "       java UCLoader --help");
        System.exit(0);
      } else {
        loop = false;
      }
    }
    runArgs = new String[args.length - optlimit];
    System.arraycopy(args, optlimit, runArgs, 0, runArgs.length);

    if (directory == null) {
      directory = System.getProperty("user.home") + "/.U-Compare/jars/";
      
      // An older cache location is moved to the new parent only when the new one does not exist
      // yet.
      String oldDirectory = System.getProperty("user.home") + "/U-Compare";
      File oldDir = new File(oldDirectory);
      if (oldDir.exists() && oldDir.isDirectory()) {
        File newDir = new File(System.getProperty("user.home") + "/.U-Compare");
        if (!newDir.exists())
          oldDir.renameTo(newDir);
      }
    }
    File dir = new File(directory);
    if (dir.exists()) {
      if (!dir.isDirectory()) {
        System.err.println("Error: " + directory + " is not a directory");
        System.exit(1);
      }
    } else if (!dir.mkdirs()) {
      System.err.println("Error: cannot create " + directory);
      System.exit(1);
    }

    if (list) {
      lookUpCatalog(MODE_LIST);
    } else {
      // Reading the catalog first gives runLocalCopy a main class and jars to use if the network
      // fails; downloadXML discards this state once a remote document parses.
      lookUpCatalog(MODE_READ);
      if (net) {
        // loadURL returns false only after the first download failed and runLocalCopy has already
        // run, so run is not called a second time.
        if (loadURL(jnlpURL)) {
          run();
        }
      } else {
        runLocalCopy();
      }
    }
  }

  /**
   * Look up main class list. If find jnlpURL, assign mainclass and jar-lists
   * -based on the look-up mode
   * 
   * @param mode
   *          look-up mode
   */
  static void lookUpCatalog(int mode) {
    File origFile = null;
    BufferedReader reader = null;

    File tempFile = null;
    PrintWriter writer = null;

    // Built with a leading space per jar so the appended catalog line has the same format as the
    // lines read.
    String jarString = "";
    try {
      if (mode == MODE_REWRITE) {
        for (File jar : jarList) {
          jarString += " " + jar.getName();
        }
        // Rewrites go to a temporary file that replaces the catalog in the finally block.
        tempFile = new File(directory + MAIN_CLASS_FILE + ".tmp");
        writer = new PrintWriter(new FileWriter(tempFile));
      }

      origFile = new File(directory + MAIN_CLASS_FILE);
      reader = new BufferedReader(new FileReader(origFile));

      String line;
      while ((line = reader.readLine()) != null) {
        StringTokenizer strtok = new StringTokenizer(line);
        if (strtok.hasMoreTokens()) {
          String urlString = strtok.nextToken();
          if (mode == MODE_LIST) {
            System.out.println(urlString);
          } else if (-1 != urlString.indexOf(jnlpURL)) {
            jnlpURL = urlString;
            // the matching entry is dropped on rewrite and appended anew below
            if (mode != MODE_READ || !strtok.hasMoreTokens()) {
              continue;
            }
            // In read mode the second token is the main class and the remaining tokens are jar
            // names resolved against the directory.
            mainclass = strtok.nextToken();
            while (strtok.hasMoreTokens()) {
              jarListAdd(new File(directory + strtok.nextToken()));
            }
          }
        }
        if (mode == MODE_REWRITE) {
          writer.println(line);
        }
      }
      if (mode == MODE_REWRITE) {
        // The current entry goes last, after all other lines have been copied unchanged.
        writer.println(jnlpURL + " " + mainclass + jarString);
      }
    } catch (FileNotFoundException x) {
      // With no catalog yet, a rewrite still writes the new entry because the writer was opened
      // before the read; read and list modes do nothing.
      if (mode == MODE_REWRITE) {
        writer.println(jnlpURL + " " + mainclass + jarString);
      }
    } catch (IOException x) {
      System.err.println("Error: Can't read the main class list");
      System.exit(1);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException x) {
        System.err.println("Error trying to close stream");
        System.exit(1);
      }

      if (writer != null) {
        writer.close();
        // Deleting first lets the rename succeed on platforms where renameTo will not overwrite an
        // existing file.
        origFile.delete();
        tempFile.renameTo(origFile);
      }
    }
  }

  /**
   * Run local version with local jar files.
   */
  static void runLocalCopy() {
    // With --nocache there is no cached state to fall back on.
    if (!cache) {
      System.err.println("Error: Can't access either remote or local copy");
      System.exit(1);
    }
    System.err.println("Running local copy...");
    // A null main class means the catalog held no entry matching jnlpURL.
    if (mainclass == null) {
      System.err.println("Error: Not cached yet.");
      System.exit(1);
    }
    run();
  }

  /**
   * Parse a URL, exiting on malformed input.
   */
  static URL newURL(String urlString) {
    try {
      return new URL(urlString);
    } catch (MalformedURLException x) {
      System.err.println("Error: Bad URL: " + urlString);
      System.exit(1);
      // Not reached after exit, but the compiler requires a return.
      return null;
    }
  }

  /**
   * Load URL
   */
  static boolean loadURL(String urlString) {
    URL url = newURL(urlString);
    Document doc = downloadXML(url);
    if (doc == null) {
      return false;
    }

    // First, parse XML to look for extensions
    String codebase = "";
    Element jnlp = doc.getDocumentElement();
    // The codebase is joined to each href by string concatenation, so when it is empty the hrefs
    // must be absolute URLs.
    if (jnlp != null) {
      codebase = jnlp.getAttribute("codebase");
    }

    NodeList list = doc.getElementsByTagName("extension");
    int len = list.getLength();
    // Extensions load recursively before this document's jars, so their jars come first in
    // jarList; a failed nested download exits, because first is already false by then.
    for (int i = 0; i < len; i++) {
      Element element = (Element) list.item(i);
      loadURL(codebase + element.getAttribute("href"));
    }

    // Now, parse for other requested JAR files
    list = doc.getElementsByTagName("jar");
    len = list.getLength();
    for (int i = 0; i < len; i++) {
      Element element = (Element) list.item(i);
      File file = downloadFile(newURL(codebase + element.getAttribute("href")));
      // jarListAdd skips a file already in the list, so a jar shared by several documents is added
      // once.
      jarListAdd(file);
    }

    // Last, parse for application-desc
    list = doc.getElementsByTagName("application-desc");
    len = list.getLength();
    for (int i = 0; i < len; i++) {
      Element element = (Element) list.item(i);
      String mc = element.getAttribute("main-class");
      // A second application-desc, in any loaded document, ends the run; each one rewrites the
      // catalog with the jars gathered so far.
      if (mc != null && mainclass != null) {
        System.err.println("Error: Main class declared more than once");
        System.exit(1);
      }
      mainclass = mc;
      lookUpCatalog(MODE_REWRITE);
    }
    return true;
  }

  /**
   * add file if not exist in the jar list
   * 
   * @param file
   */
  static void jarListAdd(File file) {
    if (jarList.contains(file)) {
      return;
    }
    jarList.add(file);
  }

  /**
   * Download XML File
   */
  static Document downloadXML(URL url) {
    try {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      int status = conn.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        // On a first-request failure the cached application runs here, and null tells loadURL to
        // stop without calling run.
        if (first) {
          runLocalCopy();
          return null;
        }
        System.err.println("Error downloading " + url + ": " + status + " "
                + conn.getResponseMessage());
        System.exit(1);
        return null;
      }
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External entities and external DTD loading are turned off, so parsing reads only the
        // downloaded stream.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(conn.getInputStream());
        // On the first successful parse, the state loaded from the catalog is dropped so that the
        // network document alone defines the jars and main class.
        if (first) {
          first = false;
          jarList.clear();
          mainclass = null;
        }
        return doc;
      } catch (ParserConfigurationException x) {
        throw new Error("ERROR: Should not happen, please contact developers!\n", x);
      } catch (SAXException x) {
        System.err.println("Error parsing " + url);
        System.err.println(x.getMessage());
        System.exit(1);
        return null;
      }
    } catch (IOException x) {
      if (first) {
        runLocalCopy();
        return null;
      }
      System.err.println("Error reading " + url + ": " + x.getMessage());
      System.exit(1);
      return null;
    }
  }

  /**
   * Download a jar into the directory, keeping the cached copy when the server
   * reports it unmodified.
   */
  static File downloadFile(URL url) {
    byte buffer[] = new byte[BUFFER_SIZE];
    FileOutputStream writer = null;
    InputStream reader = null;
    File file = null;
    try {
      // The cache name is only the last path segment, so jars with the same name from different
      // paths share one cache file.
      String fileName = directory + new File(url.getPath()).getName();
      file = new File(fileName);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (file.exists() && cache) {
        // Sends the cached file's modification time; a 304 reply keeps the existing file, which is
        // returned unchanged.
        conn.setIfModifiedSince(file.lastModified());
      }
      conn.setRequestMethod("GET");
      int status = conn.getResponseCode();
      if (status == HttpURLConnection.HTTP_OK) {
        System.out.print("Fetching " + url + " ... ");
        // The download goes to a temporary file and replaces the cached jar only after the whole
        // body has been copied.
        File tempFile = new File(fileName + ".tmp");
        writer = new FileOutputStream(tempFile);
        reader = conn.getInputStream();
        int bytes;
        while (-1 != (bytes = reader.read(buffer, 0, BUFFER_SIZE))) {
          writer.write(buffer, 0, bytes);
        }
        writer.close();
        file.delete();
        tempFile.renameTo(file);
      } else if (status != HttpURLConnection.HTTP_NOT_MODIFIED) {
        System.err.println("Error downloading " + url + ": " + status + " "
                + conn.getResponseMessage());
        System.exit(1);
      }
    } catch (IOException x) {
      System.err.println("Error saving " + url + ": " + x.getMessage());
      System.exit(1);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException x) {
        System.err.println("Error trying to close stream");
        System.exit(1);
      }

      try {
        // The writer is non-null only after a 200, so the size is reported only for a fresh
        // download.
        if (writer != null) {
          writer.close();
          System.out.println("saved to " + file.getAbsolutePath() + " (" + file.length()
                  + " bytes)");
        }
      } catch (IOException x) {
        System.err.println("Error trying to close stream");
        System.exit(1);
      }
    }
    return file;
  }

  /**
   * Start running the jar
   */
  static void run() {
    try {
      // The order of jarList becomes the class path search order of the new loader.
      URL[] jars = new URL[jarList.size()];
      int i = 0;
      for (File jar : jarList) {
        jars[i++] = jar.toURI().toURL();
      }
      URLClassLoader cloader = URLClassLoader.newInstance(jars);
      Class<?> klass = cloader.loadClass(mainclass);
      // runArgs.getClass() is String[].class, so this looks up main(String[]).
      Method method = klass.getMethod("main", runArgs.getClass());
      method.setAccessible(true);
      int mods = method.getModifiers();
      // Only a public static void main is accepted; anything else is reported as a missing main
      // method.
      if (method.getReturnType() == void.class && Modifier.isStatic(mods) && Modifier.isPublic(mods)) {
        System.out.println(SYSTEM_STARTING);
        // Wrapping runArgs in an Object array passes it as the single argument instead of
        // spreading it across varargs.
        method.invoke(null, new Object[] { runArgs });
      } else {
        throw new NoSuchMethodException("main");
      }
    } catch (ClassNotFoundException x) {
      System.err.println("Error: cannot find class " + mainclass);
      System.exit(1);
    } catch (NoSuchMethodException x) {
      System.err.println("Error: cannot find \"void main(String[])\" method on " + mainclass);
      System.exit(1);
    } catch (IllegalAccessException x) {
      System.err
              .println("Error: cannot access \"void main(String[])\" method on " + mainclass);
      System.exit(1);
    } catch (InvocationTargetException x) {
      // An exception thrown by the application's main is printed with its stack trace and ends the
      // process with status 1.
      x.printStackTrace(System.err);
      System.exit(1);
    } catch (MalformedURLException x) {
      throw new Error("ERROR: Should not happen, please contact developers!\n", x);
    }
  }
}
