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

    /* A new start of the MIDlet: the running game ends and startApp builds a new one. */
    public static GameScreen restart() throws Exception
    {
        Main.midlet.destroyApp(true);
        Main.game = null;
        Main.midlet.startApp();
        return start();
    }

    /* From the logo: skip the logo and the story, wait for the main menu. */
    public static GameScreen toMenu() throws Exception
    {
        final GameScreen game = start();
        press(FIRE);
        waitMode(1, 3000);
        press(BACK);
        waitMode(3, 20000);
        Thread.sleep(300);
        return game;
    }

    /* From the logo to the first mission of a new Humans campaign, its turn banner closed. */
    public static GameScreen toMission() throws Exception
    {
        final GameScreen game = toMenu();
        press(FIRE);
        menu(0);
        settle(4);
        press(FIRE);
        waitFor(new Condition() { public boolean holds() { return game.screen == 2; } }, 3000);
        settle(4);
        press(FIRE);
        settle(6);
        press(FIRE);
        press(FIRE);
        waitMode(8, 3000);
        waitFor(new Condition() { public boolean holds() { return game.actionState == 15; } }, 3000);
        press(UP);
        waitFor(new Condition() { public boolean holds() { return game.actionState != 15; } }, 3000);
        return game;
    }

    /* Main menu entry: 0 Single Player ... 7 Exit. */
    public static void menu(int entry) throws Exception
    {
        for (int i = 0; i < entry; i++) press(DOWN);
        press(FIRE);
    }

    public static Object current()
    {
        return Display.getDisplay(Main.midlet).getCurrent();
    }

    public static String text(MenuItem item)
    {
        return new String(item.text, 0, item.length);
    }

    public static void press(int keyCode) throws InterruptedException
    {
        Main.game.keyPressed(keyCode);
        Thread.sleep(120);
        Main.game.keyReleased(keyCode);
        Thread.sleep(200);
    }

    public static void waitMode(final int mode, long millis) throws InterruptedException
    {
        if (!waitFor(new Condition() { public boolean holds() { return Main.game.mode == mode; } }, millis))
            throw new AssertionError("mode " + Main.game.mode + ", expected " + mode);
    }

    /* Waits for a screen to be reached and any slide into it to be over. */
    public static void settle(final int mode) throws InterruptedException
    {
        if (!waitFor(new Condition() { public boolean holds() { return Main.game.mode == mode && Main.game.shadowOffset == 0; } }, 5000))
            throw new AssertionError("mode " + Main.game.mode + ", expected " + mode);
        Thread.sleep(150);
    }

    public interface Condition { boolean holds(); }

    public static boolean waitFor(Condition c, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }
}
