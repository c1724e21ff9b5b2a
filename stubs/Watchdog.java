import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Stand-in for a Resin watchdog: starts the stand-in Resin server as its child process, with the
 * arguments it was given, and starts it again after a pause whenever it dies.
 */
public class Watchdog {
    public static void main(String[] args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "Resin"));
        command.addAll(Arrays.asList(args));
        while (true) {
            new ProcessBuilder(command).inheritIO().start().waitFor();
            Thread.sleep(3000);
        }
    }
}
