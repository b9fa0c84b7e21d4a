/*
 * Starts the game: each start shows one game canvas, made on the first start and then kept, and
 * starts its thread; quit destroys the MIDlet and tells the platform it has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, shows it and starts its thread.
 */
public final class Main extends MIDlet {
    public static Main instance;
    private RichManCanvas canvas;

    public Main() {
        // GameHarness reads this to find the display and the canvas.
        instance = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new RichManCanvas();
        }

        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
