/*
 * MIDlet entry point that builds one GameScreen on first start, puts it on the display and shuts
 * it down when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet
{
    public static       Main         midlet;
    public static       GameScreen   game;

    public Main()
    {
        midlet = this;
    }

    protected void startApp()
    {
        // The screen is created only once, so a later startApp after a pause shows the same game.
        if (game == null)
        {
            game = new GameScreen();
            game.setState((byte) 0, false);
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        game.shutdown();
        game.running = false;
    }

    public static void quit()
    {
        // destroyApp shuts the game down before notifyDestroyed tells the platform the MIDlet has
        // ended.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
