/*
 * Stand-in for a Resin server (the EC Resin or the old monitor's Resin). Started as
 * "Resin --root-directory DIR/ -conf DIR/conf/resin.xml", so that "jcmd -l" lists it as it
 * lists a real Resin; it serves nothing and only stays alive until it is killed.
 */
public class Resin {
    public static void main(String[] args) throws InterruptedException {
        Thread.sleep(Long.MAX_VALUE);
    }
}
