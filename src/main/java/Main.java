import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the engine, shows it and sets its loop going. */
public class Main extends MIDlet {
    private Engine engine;

    protected void startApp() {
        // startApp runs again after every pause. The engine is made once and reused.
        if (engine == null) {
            engine = new Engine(this);
        }
        Display.getDisplay(this).setCurrent(engine);
        engine.start();
    }

    protected void pauseApp() {
        engine.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stop();
        }
    }
}
