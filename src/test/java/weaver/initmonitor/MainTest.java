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
        run("rm", "-rf", DIR);
        ProcessBuilder install = new ProcessBuilder("bash", "stubs/install.sh", DIR).inheritIO();
        install.environment().put("JAVA_HOME", JDK);
        assertEquals(0, install.start().waitFor());
        Files.copy(new File("target/init-monitor.jar").toPath(), new File(ROBOT, "init-monitor.jar").toPath());
    }

    @After
    public void stopStandIns() throws Exception {
        stop(DIR + "/");
    }

    @Test
    public void initialisesTheNewMonitor() throws Exception {
        String out = runTool();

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

        assertEquals("Has been initialized and registered, exit\n", runTool());

        assertEquals(registered, read(ROBOT_PROP));
        assertEquals("disable=0\n", read(new File(DIR, "Resin/monitorX.conf")));
        assertEquals("disable=0\n", read(new File(DIR, "monitor/Resin/monitorX.conf")));
        assertFalse(new File(ROBOT, "robot.log").exists());
        assertTrue(jcmd().contains(" Resin --root-directory " + DIR + "/monitor/Resin/"));
    }

    @Test
    public void writesTheKeyWithNoOldMonitorRunning() throws Exception {
        stop(DIR + "/monitor/");

        String out = runTool();

        assertTrue(out.startsWith("Waiting reload MONITOR_RENAME_SHELL...\n"));
        assertEquals("1", prop(new File(DIR, "Resin/monitorX.conf")).getProperty("disable"));
        assertTrue(new File(DIR, "monitor/Resin").isDirectory());
        String[] robotFiles = ROBOT.list();
        Arrays.sort(robotFiles);
        assertEquals("[app, init-monitor.jar, jdk, robot.log, start.sh, stop.sh]", Arrays.toString(robotFiles));
        assertNewKey(out);
    }

    private static void assertNewKey(String out) throws Exception {
        String key = prop(ROBOT_PROP).getProperty("weaver.monitor.robot.salt");
        assertTrue(key, key.matches("[A-Za-z0-9]{16}"));
        assertTrue(out, out.contains(Banner.blankLine + "\n=                            " + key + "                               =\n"));
        assertEquals("stop\nstart\n", read(new File(ROBOT, "robot.log")));
    }

    private static String runTool() throws Exception {
        File out = new File(DIR, "tool.out");
        Process tool = new ProcessBuilder(ROBOT + "/jdk/bin/java", "-jar", "init-monitor.jar")
                .directory(ROBOT).redirectErrorStream(true).redirectOutput(out).start();
        if (!tool.waitFor(2, TimeUnit.MINUTES)) {
            tool.destroyForcibly().waitFor();
        }
        String text = read(out);
        assertEquals(text, 0, tool.exitValue());
        return text;
    }

    /** Kills the watchdogs and Resins listed with the given path, until jcmd lists none. */
    private static void stop(String path) throws Exception {
        for (String line = listed(path); !line.isEmpty(); line = listed(path)) {
            StringBuilder kill = new StringBuilder("kill -9");
            for (String process : line.split("\n")) {
                kill.append(' ').append(process.substring(0, process.indexOf(' ')));
            }
            run("sh", "-c", kill + "; sleep 0.5");
        }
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
