/*
 * Each test installs a fresh tree with stubs/install.sh under the temp directory, then runs
 * init-monitor.jar as its own JVM from the robot folder and checks what it left behind: the
 * monitorX.conf disable flags, the salt key in robot.properties, robot.log, and which JVMs `jcmd
 * -l` still lists. JVMs are found by matching " --root-directory <path>" in the jcmd lines, which
 * have the form "pid mainclass args". The install in @Before must finish before any test runs, and
 * @After kills every JVM still listed under DIR.
 */
package weaver.initmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs init-monitor.jar as an administrator does, from a robot folder of the stand-in install of stubs/. */
public class MainTest {
    private static final String DIR = System.getProperty("java.io.tmpdir") + "/weaver-test";
    private static final File ROBOT = new File(DIR, "monitor-robot");
    private static final File ROBOT_PROP = new File(ROBOT, "app/conf/robot.properties");
    private static final String JDK = System.getProperty("java.home");

    @Before
    public void install() throws Exception {
        // Deleting DIR first means no test sees files or keys left by an earlier run; the jar copy
        // below would also fail if the target already existed.
        run("rm", "-rf", DIR);
        ProcessBuilder install = new ProcessBuilder("bash", "stubs/install.sh", DIR).inheritIO();
        install.environment().put("JAVA_HOME", JDK);
        assertEquals(0, install.start().waitFor());
        Files.copy(new File("target/init-monitor.jar").toPath(), new File(ROBOT, "init-monitor.jar").toPath());
    }

    @After
    public void stopStandIns() throws Exception {
        // With the trailing slash, the path matches every root directory under DIR, including JVMs
        // a test started itself.
        stop(DIR + "/");
    }

    @Test
    public void initialisesTheNewMonitor() throws Exception {
        String out = runTool();

        // awaitUnlisted returns the lines still matching after about 10 s of polling, so an empty
        // string means the old monitor's JVMs are gone.
        assertEquals("", awaitUnlisted(DIR + "/monitor/"));
        assertTrue(jcmd().contains(" Resin --root-directory " + DIR + "/Resin/"));
        assertEquals("1", prop(new File(DIR, "Resin/monitorX.conf")).getProperty("disable"));
        assertEquals("1", prop(new File(DIR, "monitor_Scrap/Resin/monitorX.conf")).getProperty("disable"));
        assertFalse(new File(DIR, "monitor").exists());
        assertNewKey(out);
    }

    @Test
    public void exitsWhenAlreadyRegistered() throws Exception {
        String registered = "weaver.monitor.robot.salt.register=true\n";
        Files.write(ROBOT_PROP.toPath(), registered.getBytes("UTF-8"));

        // Register=true must make the tool stop before touching anything, so the checks below
        // expect the files, the missing log and the running monitor all unchanged.
        assertEquals("Has been initialized and registered, exit\n", runTool());

        assertEquals(registered, read(ROBOT_PROP));
        assertEquals("disable=0\n", read(new File(DIR, "Resin/monitorX.conf")));
        assertEquals("disable=0\n", read(new File(DIR, "monitor/Resin/monitorX.conf")));
        assertFalse(new File(ROBOT, "robot.log").exists());
        assertTrue(jcmd().contains(" Resin --root-directory " + DIR + "/monitor/Resin/"));
    }

    @Test
    public void writesTheKeyWithNoOldMonitorRunning() throws Exception {
        // Stopping the old monitor first covers the path where the tool finds nothing to kill.
        stop(DIR + "/monitor/");

        String out = runTool();

        assertTrue(out.startsWith("Waiting reload MONITOR_RENAME_SHELL...\n"));
        assertEquals("1", prop(new File(DIR, "Resin/monitorX.conf")).getProperty("disable"));
        assertTrue(new File(DIR, "monitor/Resin").isDirectory());
        String[] robotFiles = ROBOT.list();
        Arrays.sort(robotFiles);
        // The sorted listing shows the run adds only robot.log to the robot folder.
        assertEquals("[app, init-monitor.jar, jdk, robot.log, start.sh, stop.sh]", Arrays.toString(robotFiles));
        assertNewKey(out);
    }

    @Test
    public void initialisesTheNewMonitorAmongOtherProcesses() throws Exception {
        // a process listed before the monitor's Resin, with its pid in its arguments
        Process decoyParent = new ProcessBuilder("sh", "-c", "sh -c 'read pid; exec " + JDK + "/bin/java -cp " + DIR
                + "/stubs-classes Resin --root-directory " + DIR + "/monitor-robot/ $pid'; true").start();
        // The decoy's arguments name DIR/monitor-robot/, which listed(DIR + "/monitor/") does not
        // match. After the kill, the loop waits until a Resin with a new pid is listed under
        // monitor/. That pid is then fed to the decoy, so the decoy lists the monitor's live pid
        // among its arguments.
        String oldPid = resinPid(DIR + "/monitor/");
        run("kill", "-9", oldPid);
        String pid = resinPid(DIR + "/monitor/");
        for (; pid.isEmpty() || pid.equals(oldPid); pid = resinPid(DIR + "/monitor/")) {
            Thread.sleep(500);
        }
        decoyParent.getOutputStream().write((pid + "\n").getBytes("UTF-8"));
        decoyParent.getOutputStream().flush();
        // the EC Resin started without -conf, and a JVM that jcmd lists without a main class
        stop(DIR + "/Resin/");
        new ProcessBuilder(JDK + "/bin/java", "-cp", DIR + "/stubs-classes", "Resin", "--root-directory", DIR + "/Resin/").start();
        ProcessBuilder nameless = new ProcessBuilder(JDK + "/bin/java", "-cp", DIR + "/stubs-classes", "Resin");
        // Setting sun.java.command to empty makes jcmd list this JVM as a pid with nothing after
        // it. The loop below waits for such a line (" \n") and for the new EC Resin.
        nameless.environment().put("_JAVA_OPTIONS", "-Dsun.java.command=");
        Process namelessProcess = nameless.start();
        try {
            while (resinPid(DIR + "/Resin/").isEmpty() || !jcmd().contains(" \n")) {
                Thread.sleep(500);
            }
            String out = runTool();

            assertEquals("", awaitUnlisted(DIR + "/monitor/"));
            // The outer shell ends once the decoy JVM ends, so if it is still alive, the tool did
            // not kill the decoy.
            assertTrue(decoyParent.isAlive());
            assertEquals("1", prop(new File(DIR, "Resin/monitorX.conf")).getProperty("disable"));
            assertNewKey(out);
        } finally {
            // This JVM has no --root-directory argument, so stop() in @After would never find it.
            namelessProcess.destroy();
        }
    }

    @Test
    public void exitsWhenTheRobotSettingsCannotBeReadOrWritten() throws Exception {
        ROBOT_PROP.delete();
        assertEquals("Cannot read " + ROBOT_PROP + ", exit\n", runTool(1));

        // a file that can be read but not written, even by root
        Files.createSymbolicLink(ROBOT_PROP.toPath(), new File("/proc/version").toPath());
        String out = runTool(1);

        assertTrue(out, out.endsWith(", exit\n") && out.contains("Cannot write the key to " + ROBOT_PROP + ": "));
        // With no robot.log, the tool exited before stopping or starting the robot.
        assertFalse(new File(ROBOT, "robot.log").exists());
    }

    private static void assertNewKey(String out) throws Exception {
        String key = prop(ROBOT_PROP).getProperty("weaver.monitor.robot.salt");
        assertTrue(key, key.matches("[A-Za-z0-9]{16}"));
        // The key must show up inside the banner, padded into a bordered line.
        assertTrue(out, out.contains(Banner.blankLine + "\n=                            " + key + "                               =\n"));
        // Each of stop.sh and start.sh ran exactly once, stop first.
        assertEquals("stop\nstart\n", read(new File(ROBOT, "robot.log")));
    }

    private static String runTool() throws Exception {
        return runTool(0);
    }

    private static String runTool(int exitValue) throws Exception {
        File out = new File(DIR, "tool.out");
        Process tool = new ProcessBuilder(ROBOT + "/jdk/bin/java", "-jar", "init-monitor.jar")
                .directory(ROBOT).redirectErrorStream(true).redirectOutput(out).start();
        // After two minutes the tool is killed and reaped, so exitValue() below does not throw.
        if (!tool.waitFor(2, TimeUnit.MINUTES)) {
            tool.destroyForcibly().waitFor();
        }
        String text = read(out);
        // The output is the assertion message, so a wrong exit code shows what the tool printed.
        assertEquals(text, exitValue, tool.exitValue());
        return text;
    }

    /** Kills the watchdogs and Resins listed with the given path, until jcmd lists none. */
    private static void stop(String path) throws Exception {
        // A killed JVM may be started again, so listing and killing repeat until nothing matches.
        // The half-second sleep gives replacements time to appear.
        for (String line = listed(path); !line.isEmpty(); line = listed(path)) {
            StringBuilder kill = new StringBuilder("kill -9");
            for (String process : line.split("\n")) {
                // The pid is the text before the first space of each jcmd line.
                kill.append(' ').append(process.substring(0, process.indexOf(' ')));
            }
            run("sh", "-c", kill + "; sleep 0.5");
        }
    }

    private static String resinPid(String path) throws Exception {
        for (String line : listed(path).split("\n")) {
            // Only the line whose main class is Resin counts; other JVMs listed under the same
            // path are skipped.
            if (line.contains(" Resin --root-directory ")) {
                return line.substring(0, line.indexOf(' '));
            }
        }
        return "";
    }

    private static String awaitUnlisted(String path) throws Exception {
        String line = listed(path);
        for (int i = 0; i < 20 && !line.isEmpty(); i++) {
            Thread.sleep(500);
            line = listed(path);
        }
        return line;
    }

    private static String listed(String path) throws Exception {
        StringBuilder found = new StringBuilder();
        for (String line : jcmd().split("\n")) {
            // Matching is by prefix, so DIR/monitor/ does not match DIR/monitor-robot/ or
            // DIR/monitor_Scrap/.
            if (line.contains(" --root-directory " + path)) {
                found.append(line).append('\n');
            }
        }
        return found.toString();
    }

    private static String jcmd() throws Exception {
        return run(JDK + "/bin/jcmd", "-l");
    }

    private static String run(String... command) throws Exception {
        File out = File.createTempFile("run", ".out");
        // Output goes to a file rather than a pipe, so a chatty process cannot block. waitFor has
        // no timeout here.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        process.waitFor();
        String text = read(out);
        out.delete();
        return text;
    }

    private static Properties prop(File file) throws Exception {
        return CommonUtil.getProp(file.getPath());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
