import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs GameMidlet once per test JVM in MicroEmulator's headless mode, on the large device, with the
 * game classes loaded by the system class loader, so that tests read the game's own statics. Keys go
 * in through the canvas's key handlers, as the phone delivers them.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private static boolean started;

    private GameHarness() {
    }

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--logCallLocation", "false", "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletAccess() != null && GameMidlet.controller != null
                        && GameMidlet.controller.currentScreen != null;
            }
        }, 20000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, each held for two frames. */
    static void press(int key) {
        display().keyPressed(key);
        frames(2);
        display().keyReleased(key);
        frames(2);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key for n frames. */
    static void hold(int key, int n) {
        display().keyPressed(key);
        frames(n);
        display().keyReleased(key);
        frames(2);
    }

    static void frames(int n) {
        try {
            Thread.sleep(40L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds; false after the timeout. */
    static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call().booleanValue()) {
                    return true;
                }
            } catch (Exception e) {
                // not ready yet
            }
            frames(1);
        }
        return false;
    }

    /**
     * Starts a new game the way the title's 开始游戏 page does (stateCode -1, screen 0), and waits
     * until the world runs (state 1).
     */
    static GameMain newGame() {
        start();
        final GameMain old = GameMain.instance;
        GameCanvas.stateCode = -1;
        GameCanvas.nextScreen = 0;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.instance != null && GameMain.instance != old && GameMain.screenState == 1;
            }
        }, 30000);
        frames(5);
        return GameMain.instance;
    }

    /** Goes to the title menu (screen 1), as the game does when it leaves the world. */
    static ExitLinks toTitle() {
        start();
        GameCanvas.nextScreen = 1;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.nextScreen == -1 && GameMidlet.controller.currentScreen instanceof ExitLinks;
            }
        }, 10000);
        frames(5);
        return (ExitLinks) GameMidlet.controller.currentScreen;
    }

    /** What the canvas paints now, 240x320. */
    static int[] screen() {
        Image img = Image.createImage(240, 320);
        display().paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }
}
