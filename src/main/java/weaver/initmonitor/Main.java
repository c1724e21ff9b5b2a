package weaver.initmonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class Main {
    private static String KEY = null;
    private static String ROBOT_PATH = null;
    private static String EC_RESIN_PATH = null;
    private static String EC_RESIN_MX_PATH = null;
    private static String M_RESIN_MX_PATH = null;
    private static String ROBOT_START_SHELL = null;
    private static String ROBOT_STOP_SHELL = null;
    private static String ROBOT_PROP_NAME = null;
    private static String MONITOR_RESIN_PATH = null;
    private static String MONITOR_PID = null;
    private static String MONITOR_WATCH_PID = null;
    private static String MONITOR_STOP_SHELL = null;
    private static String MONITOR_RENAME_SHELL = null;
    private static Properties robotProp = null;
    private static Properties ecResinMXProp = null;
    private static Properties mResinMXProp = null;
    static {
        try {
            KEY = CommonUtil.generateKey();
        } catch (Exception e) {  }
        try {
            ROBOT_PATH = CommonUtil.getJarDir() + File.separator;
        } catch (Exception e) {  }
        try {
            EC_RESIN_PATH = LinuxOP.getECResinPath();
        } catch (Exception e) {  }
        try {
            MONITOR_RESIN_PATH = LinuxOP.getMonitorInfo("path");
        } catch (Exception e) {  }
        try {
            EC_RESIN_MX_PATH = EC_RESIN_PATH + "monitorX.conf";
        } catch (Exception e) {  }
        try {
            M_RESIN_MX_PATH = MONITOR_RESIN_PATH + "monitorX.conf";
        } catch (Exception e) {  }
        try {
            ROBOT_START_SHELL = ROBOT_PATH + "start.sh";
        } catch (Exception e) {  }
        try {
            ROBOT_STOP_SHELL = ROBOT_PATH + "stop.sh";
        } catch (Exception e) {  }
        try {
            ROBOT_PROP_NAME = ROBOT_PATH + "app" + File.separator + "conf" + File.separator + "robot.properties";
        } catch (Exception e) {  }
        try {
            MONITOR_PID = LinuxOP.getMonitorInfo("pid");
        } catch (Exception e) {  }
        try {
            MONITOR_WATCH_PID = LinuxOP.getMonitorInfo("watchPid");
        } catch (Exception e) {  }
        try {
            robotProp = CommonUtil.getProp(ROBOT_PROP_NAME);
        } catch (Exception e) {  }
        try {
            ecResinMXProp = CommonUtil.getProp(EC_RESIN_MX_PATH);
        } catch (Exception e) {  }
        try {
            mResinMXProp = CommonUtil.getProp(M_RESIN_MX_PATH);
        } catch (Exception e) {  }
        try {
            MONITOR_RENAME_SHELL = "mv " + MONITOR_RESIN_PATH.substring(0,MONITOR_RESIN_PATH.lastIndexOf("monitor") + 8) + " "
                    + MONITOR_RESIN_PATH.substring(0,MONITOR_RESIN_PATH.lastIndexOf("monitor")+7)+"_Scrap"+ File.separator ;
        } catch (Exception e) {
            System.out.println("Waiting reload MONITOR_RENAME_SHELL...");
            try {
                Thread.sleep(10000);
            } catch (Exception ex) { }
            try {
                MONITOR_RENAME_SHELL = "mv " + MONITOR_RESIN_PATH.substring(0,MONITOR_RESIN_PATH.lastIndexOf("monitor") + 8) + " "
                        + MONITOR_RESIN_PATH.substring(0,MONITOR_RESIN_PATH.lastIndexOf("monitor")+7)+"_Scrap"+ File.separator ;
            } catch (Exception ex) { }
        }
        try {
            MONITOR_STOP_SHELL = "kill -9 " + MONITOR_PID+" " + MONITOR_WATCH_PID;
        } catch (Exception e) {  }
    }

    public static void main(String[] args)  {
        if (robotProp == null) {
            System.out.println("Cannot read " + ROBOT_PROP_NAME + ", exit");
            System.exit(1);
        }
        boolean register = Boolean.parseBoolean(robotProp.getProperty("weaver.monitor.robot.salt.register"));
        if (register){
            System.out.println("Has been initialized and registered, exit");
            return;
        }

        if (MONITOR_STOP_SHELL != null) {
            try {
                runShell(MONITOR_STOP_SHELL);
                MONITOR_PID = LinuxOP.getMonitorInfo("pid");
                MONITOR_WATCH_PID = LinuxOP.getMonitorInfo("watchPid");
                while (MONITOR_PID != null || MONITOR_WATCH_PID != null){
                    MONITOR_STOP_SHELL = "kill -9 " + MONITOR_PID+" " + MONITOR_WATCH_PID;
                    runShell(MONITOR_STOP_SHELL);
                    Thread.sleep(1000);
                    LinuxOP.parseScInfo();
                    MONITOR_PID = LinuxOP.getMonitorInfo("pid");
                    MONITOR_WATCH_PID = LinuxOP.getMonitorInfo("watchPid");
                }
            } catch (Exception e) {
            }
        }
        if (ecResinMXProp != null && EC_RESIN_MX_PATH != null) {
            try {
                setValueToProp(ecResinMXProp,EC_RESIN_MX_PATH,"disable","1");
            } catch (Exception e) { }
        }
        if (mResinMXProp != null && M_RESIN_MX_PATH != null) {
            try {
                setValueToProp(mResinMXProp,M_RESIN_MX_PATH,"disable","1");
            } catch (Exception e) { }
        }

        if (MONITOR_RENAME_SHELL != null) {
            try {
                runShell(MONITOR_RENAME_SHELL);
            } catch (Exception e) { }
        }
        try {
            setValueToProp(robotProp,ROBOT_PROP_NAME,"weaver.monitor.robot.salt",KEY);
        } catch (Exception e) {
            System.out.println("Cannot write the key to " + ROBOT_PROP_NAME + ": " + e.getMessage() + ", exit");
            System.exit(1);
        }
        try {
            grantPermissions(new File(ROBOT_STOP_SHELL));
        } catch (Exception e) { }
        try {
            runShell(ROBOT_STOP_SHELL);
        } catch (Exception e) { }
        try {
            grantPermissions(new File(ROBOT_START_SHELL));
        } catch (Exception e) { }
        try {
            runShell(ROBOT_START_SHELL);
        } catch (Exception e) { }

        System.out.println(Banner.banner);
        System.out.println(Banner.blankLine);
        System.out.println("=                            "+KEY+"                               =");
        System.out.println(Banner.blankLine);
        System.out.println(Banner.banner);

    }
    private static void setValueToProp(Properties prop,String propPath,String key,String value) throws Exception{
        prop.setProperty(key,value);
        FileOutputStream oFile = new FileOutputStream(new File(propPath));
        prop.store(oFile, "init-monitor");
        oFile.close();
    }

    private static void grantPermissions(File file) throws Exception {
        if (!file.exists()){
            return;
        }
        file.setReadable(true,false);
        file.setExecutable(true,false);
        file.setWritable(true,true);
        if (file.isDirectory()){
            for (File child : file.listFiles()){
                grantPermissions(child);
            }
        }
    }
    private static void runShell(String sh) throws Exception{
        Process process = Runtime.getRuntime().exec(sh);
        process.waitFor();
    }
}
