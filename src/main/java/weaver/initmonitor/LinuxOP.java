package weaver.initmonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinuxOP {

    private static List<SCInfo> scInfos = new ArrayList<>();

    static {
        parseScInfo();
    }

    public static void parseScInfo(){
        Runtime runtime = Runtime.getRuntime();
        List<SCInfo> outs =new ArrayList<>();
        try {
            Process process = runtime.exec("jdk/bin/./jcmd -l");
            InputStream inputStream = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            String line = null;
            while ((line = br.readLine()) != null) {
                List<String> list = new ArrayList<>(Arrays.asList(line.trim().split(" ")));
                if (list.size() < 2) {
                    continue;
                }
                SCInfo scInfo = new SCInfo(list.get(1),list.get(0),
                        list.contains("--root-directory") ? list.get(list.indexOf("--root-directory")+1) :null,
                        list.contains("-conf") ? list.get(list.indexOf("-conf")+1) :"",
                        null);
                outs.add(scInfo);
            }
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        scInfos = outs;
    }

    private static SCInfo psShell(String pid) throws Exception {
        Runtime runtime = Runtime.getRuntime();
        try {
            String command = "ps -f --no-headers -p "+pid;
            String[] commands = new String[]{"/bin/sh","-c",command};
            Process process = runtime.exec(commands);
            InputStream inputStream = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            String line = null;
            if ((line = br.readLine()) == null) {
                process.destroy();
                return null;
            }
            process.destroy();
            List<String> list = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
            SCInfo scInfo = new SCInfo(null,list.get(1),
                    list.get(7)   ,
                    null,
                    list.get(2));
            return scInfo;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getECResinPath() throws Exception {
        for (SCInfo scInfo : scInfos){
            if (scInfo.serverName.contains("Resin") && !scInfo.confPath.contains("monitor")
                    && !scInfo.path.contains("monitor")  && !scInfo.confPath.contains("monitor-robot")
                    && !scInfo.path.contains("monitor-robot")) {
                return scInfo.path;
            }
        }
        return null;
    }

    public static String getMonitorInfo(String key) throws Exception {
        for (SCInfo scInfo : scInfos){
            if (scInfo.serverName.toLowerCase().contains("resin") && scInfo.confPath.contains("monitor")
                    && scInfo.path.contains("monitor") && !scInfo.confPath.contains("monitor-robot")
           && !scInfo.path.contains("monitor-robot")) {
                if ("pid".equals(key)) {
                    return scInfo.pid;
                } else if ("watchPid".equals(key)) {
                    return psShell(scInfo.pid).watchPid;
                } else if ("path".equals(key)) {
                    return scInfo.path;
                }
            }
        }
        return null;
    }


    static class SCInfo {
        String serverName;
        String pid;
        String watchPid;
        String path;
        String confPath;
        public SCInfo(String serverName,String pid,String path,String confPath,String watchPid){
            this.serverName = serverName;
            this.pid = pid;
            this.watchPid = watchPid;
            this.path = path;
            this.confPath = confPath;
        }

        @Override
        public String toString() {
            return "SCInfo{" +
                    "serverName='" + serverName + '\'' +
                    ", pid='" + pid + '\'' +
                    ", watchPid='" + watchPid + '\'' +
                    ", path='" + path + '\'' +
                    ", confPath='" + confPath + '\'' +
                    '}';
        }
    }

}
