import javax.microedition.lcdui.Display;

/* Starts the real MIDlet once in MicroEmulator's headless phone and drives it with keys. */
public final class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7,
                            KEY_0 = 48, STAR = 42, POUND = 35;

    public static GameScreen start() throws Exception
    {
        if (Main.game == null)
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main",
                                                         "--propertiesjad", "src/main/resources/game.jad"});
        waitFor(new Condition() { public boolean holds() { return current() == Main.game; } }, 5000);
        Thread.sleep(300);
        return Main.game;
    }

    public static Object current()
    {
        return Display.getDisplay(Main.midlet).getCurrent();
    }

    public static void press(int keyCode) throws InterruptedException
    {
        Main.game.keyPressed(keyCode);
        Thread.sleep(120);
        Main.game.keyReleased(keyCode);
        Thread.sleep(200);
    }

    public interface Condition { boolean holds(); }

    public static boolean waitFor(Condition c, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }
}
