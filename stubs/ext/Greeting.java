// Stand-in for the application that the loader starts: the class of its
// extension, which goes in a jar of its own.

/**
 * Greeting of the stand-in application's extension.
 */
public class Greeting {

  /**
   * Return a short greeting.
   */
  public static String text() {
    return "Hello from the extension:";
  }
}
