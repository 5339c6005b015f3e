import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/* Starts the real MIDlet once in MicroEmulator's headless phone and drives it with keys. */
public final class Phone
{
    /**
     * The arrow, FIRE and BACK keys have negative codes. 0, * and # use their character codes: 48,
     * 42, 35.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7,
                            KEY_0 = 48, STAR = 42, POUND = 35;

    public static GameScreen start() throws Exception
    {
        // The emulator is launched only while no game exists. Later calls wait on the running one.
        if (Main.game == null)
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main",
                                                         "--propertiesjad", "src/main/resources/game.jad"});
        // The game counts as started once it is the displayed screen, active and out of any
        // transition.
        if (!waitFor(new Condition() { public boolean holds() { return current() == Main.game && Main.game.active && Main.game.transitionTimer == 0; } }, 5000))
            throw new AssertionError("the game did not start: current " + current() + ", active " + Main.game.active
                                     + ", loop " + Main.game.thread.isAlive() + ", timer " + Main.game.transitionTimer);
        Thread.sleep(100);
        return Main.game;
    }

    /* A new start of the MIDlet: the running game ends and startApp builds a new one. */
    public static GameScreen restart() throws Exception
    {
        Main.midlet.destroyApp(true);
        // Cleared so that the game built by startApp replaces the old one.
        Main.game = null;
        Main.midlet.startApp();
        return start();
    }

    /* From the logo: skip the logo and the story, wait for the main menu. */
    public static GameScreen toMenu() throws Exception
    {
        final GameScreen game = start();
        // FIRE skips the logo and BACK skips the story. Loading may take up to 20 s before the
        // menu.
        press(FIRE);
        waitMode(1, 6000);
        Thread.sleep(150);
        press(BACK);
        waitMode(3, 20000);
        settle(3);
        return game;
    }

    /* From the logo to the single-player setup: the name entry of a new campaign. */
    public static GameScreen toSetup() throws Exception
    {
        final GameScreen game = toMenu();
        press(FIRE);
        menu(0);
        settle(4);
        return game;
    }

    /* From the logo to the HQ of a new Humans campaign, the default name kept. */
    public static GameScreen toHq() throws Exception
    {
        final GameScreen game = toSetup();
        // The first FIRE keeps the default name, and the second keeps the default side and emblem.
        press(FIRE);
        waitFor(new Condition() { public boolean holds() { return game.screen == 2; } }, 3000);
        settle(4);
        press(FIRE);
        settle(6);
        return game;
    }

    /* From the HQ: Start Mission, then the turn banner closed. */
    public static GameScreen startMission() throws Exception
    {
        final GameScreen game = Main.game;
        // The first FIRE opens the HQ action list, and the second takes its first item, Start
        // Mission.
        press(FIRE);
        press(FIRE);
        waitMode(8, 3000);
        waitFor(new Condition() { public boolean holds() { return game.actionState == 15; } }, 3000);
        // UP closes the turn banner (actionState 15), leaving the action menu (14).
        press(UP);
        waitFor(new Condition() { public boolean holds() { return game.actionState == 14; } }, 3000);
        return game;
    }

    public static GameScreen toMission() throws Exception
    {
        toHq();
        return startMission();
    }

    /* Each of the player's two soldiers shoots the enemy beside it; the data's weapons kill at that range. */
    public static void defeatEnemies() throws InterruptedException
    {
        final GameScreen game = Main.game;
        action(0);
        press(FIRE);
        // The first enemy must be down and any fade over before the second soldier is chosen with
        // STAR.
        waitFor(new Condition() { public boolean holds() { return game.teams[1].units.size == 1 && game.fadeStep == 0
                                                                  && (game.actionState == 14 || game.actionState == 0); } }, 5000);
        press(STAR);
        action(0);
        press(FIRE);
    }

    /* Ends the player's turn with 0 and waits for the computer's turn to pass and the next turn's banner. */
    public static String endTurn() throws InterruptedException
    {
        press(KEY_0);
        return nextTurn();
    }

    /**
     * Waits for the computer to take the turn and hand it back, then returns the banner's text.
     */
    public static String nextTurn() throws InterruptedException
    {
        final GameScreen game = Main.game;
        waitFor(new Condition() { public boolean holds() { return game.currentTeamIndex == 1; } }, 3000);
        // The computer gets up to 20 s for its whole turn.
        if (!waitFor(new Condition() { public boolean holds() { return game.currentTeamIndex == 0 && game.actionState == 15; } }, 20000))
            throw new AssertionError("the computer's turn did not end");
        return page(2);
    }

    /* Waits for a popup page of the given type and gives its text. */
    public static String page(final int type) throws InterruptedException
    {
        if (!waitFor(new Condition() { public boolean holds() { return Main.game.pageType == type; } }, 15000))
            throw new AssertionError("page " + Main.game.pageType + ", expected " + type);
        return text(Main.game.items[Main.game.itemIndex]);
    }

    /* In the action menu of the selected soldier: moves to the action with this code and takes it. */
    public static void action(int code) throws InterruptedException
    {
        waitFor(new Condition() { public boolean holds() { return Main.game.actionState == 14 && Main.game.fadeStep == 0; } }, 5000);
        // Stops after actionCount presses even if no action has this code. FIRE then takes
        // whatever is selected.
        for (int i = 0; i < Main.game.actionCount && Main.game.actionScript[Main.game.menuCursor] != code; i++) press(DOWN);
        press(FIRE);
    }

    /* Main menu entry: 0 Single Player ... 7 Exit. */
    public static void menu(int entry) throws Exception
    {
        // Counts from entry 0, so the cursor must be on the first entry.
        for (int i = 0; i < entry; i++) press(DOWN);
        press(FIRE);
    }

    public static Object current()
    {
        return Display.getDisplay(Main.midlet).getCurrent();
    }

    public static String text(MenuItem item)
    {
        // Only the first length characters of the buffer are the item's text.
        return new String(item.text, 0, item.length);
    }

    public static String[] texts(MenuItem[] items)
    {
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) out[i] = text(items[i]);
        return out;
    }

    /* A key as a player presses it, once the game takes keys again after a change of screen. */
    public static void press(int keyCode) throws InterruptedException
    {
        // Waits at most 1 s for the game to take keys, then presses anyway.
        waitFor(new Condition() { public boolean holds() { return Main.game.active && Main.game.transitionTimer == 0; } }, 1000);
        Main.game.keyPressed(keyCode);
        // The key is held 120 ms and followed by a 200 ms pause, so the game has time to act on
        // both the press and the release.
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
        // shadowOffset 0 marks the end of the slide into the screen.
        if (!waitFor(new Condition() { public boolean holds() { return Main.game.mode == mode && Main.game.shadowOffset == 0
                                                                       && Main.game.active && Main.game.transitionTimer == 0; } }, 5000))
            throw new AssertionError("mode " + Main.game.mode + ", expected " + mode);
    }

    /* The lowest row, counted from y, of the w x h pixels from x, y of an image that has the colour (0xRRGGBB) in it; -1 if none has. */
    public static int lowestRowOf(Image img, int colour, int x, int y, int w, int h)
    {
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        int lowest = -1;
        // Pixels run row by row, w to a row, so i / w is the row. For w 8, pixel 17 is in row 2. A
        // later match overwrites an earlier one, so the lowest row wins.
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) == colour) lowest = i / w;
        return lowest;
    }

    public interface Condition { boolean holds(); }

    public static boolean waitFor(Condition c, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        // A condition that already holds returns at once. Otherwise it is polled every 20 ms.
        while (!c.holds())
        {
            // On timeout this returns false instead of throwing, and each caller decides whether
            // that fails.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }
}
