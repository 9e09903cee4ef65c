/*
 * Runs the game as a MIDlet. The constructor builds the canvas and starts a thread that runs its
 * game loop. Lifecycle callbacks only set the canvas's hidden and finished flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {
	public GameCanvas gameCanvas;
	public Thread gameThread;
	
	public Game() {
		System.gc();
        gameCanvas = new GameCanvas(this);
		System.gc();
        // The canvas exists before the thread starts, so run can use it.
        gameThread = new Thread(this);
        System.gc();
        gameThread.start();
    }

    public final void startApp() {
        // Setting the canvas that is already current again makes the emulator hide it after showing it.
        if (Display.getDisplay(this).getCurrent() != gameCanvas)
            Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.hidden = false;
    }

    public final void pauseApp() {
        gameCanvas.hidden = true;
	}

    public final void destroyApp(boolean unconditional) {
		// Marks the loop to finish before the MIDlet reports itself destroyed.
		gameCanvas.finished = true;
        notifyDestroyed();
		}

    public final void run() {
		gameCanvas.runGameLoop();
		}
}
