// Stand-in for the application that the loader starts: its main class, which
// needs the extension's jar on the class path.

/**
 * Main class of the stand-in application.
 */
public class Hello {

  /**
   * Print the extension's greeting followed by the arguments.
   */
  public static void main(String[] args) {
    System.out.println(Greeting.text() + " " + String.join(" ", args));
  }
}
