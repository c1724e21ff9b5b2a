package weaver.initmonitor;

public class Banner {
    public static final String banner = "=============================Monitor Server KEY==============================";
    public static final String blankLine = "=                                                                           =";
    public static final String ending = "===========================Monitor Server ERROR==============================";
}
