package weaver.initmonitor;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

public class CommonUtil {

    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static String generateKey() throws Exception {
        Random random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    public static String getJarDir() throws Exception {
        File jar = new File(CommonUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return jar.getParentFile().getPath();
    }

    public static Properties getProp(String path) throws Exception {
        Properties prop = new Properties();
        FileInputStream in = new FileInputStream(path);
        try {
            prop.load(in);
        } finally {
            in.close();
        }
        return prop;
    }
}
