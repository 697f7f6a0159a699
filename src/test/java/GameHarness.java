import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
        // an offer that a failed test left open would hold every key
        SmsSender.currentId = -1;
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

    /** Pixels of text drawn in white (anti-aliased edges included) in a rectangle of a screen(). */
    static int bright(int[] px, int x, int y, int w, int h) {
        int n = 0;
        for (int j = Math.max(0, y); j < Math.min(320, y + h); j++) {
            for (int i = Math.max(0, x); i < Math.min(240, x + w); i++) {
                int c = px[j * 240 + i];
                if ((c >> 16 & 0xFF) > 0x80 && (c >> 8 & 0xFF) > 0x80 && (c & 0xFF) > 0x80) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Waits for two more game frames (opening a MIDI player can hold the loop); false if none. */
    static boolean ticked() {
        final int f = GameMidlet.controller.frameCount;
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int d = GameMidlet.controller.frameCount - f;
                return d >= 2 || d < 0;
            }
        }, 30000);
    }

    /** A new game, past the opening scene of map 1 (its dialogs closed with OK), with no script running. */
    static GameMain newIdleGame() {
        GameMain game = newGame();
        waitIdle(game);
        return game;
    }

    /** A new idle game with the game menu open (LSK), so the world does not tick while a rule runs. */
    static GameMain frozenGame() {
        GameMain game = newIdleGame();
        assertEquals(1, GameMain.screenState);
        press(LSK);
        assertTrue("menu opens on LSK", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.screenState == 10;
            }
        }, 2000));
        return game;
    }

    /** Lets a running script finish, closing its messages and dialogs with OK. */
    static void waitIdle(GameMain game) {
        waitIdle(game, new StringBuffer(","));
    }

    /**
     * Lets a running script finish, closing its messages and dialogs with OK, until the world
     * (state 1) is idle on three polls in a row (a finished script may chain into the next one);
     * seen gets every screen state met on the way (",1,4,").
     */
    static void waitIdle(final GameMain game, final StringBuffer seen) {
        final int[] idle = {0};
        assertTrue("world not idle", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (seen.toString().indexOf("," + GameMain.screenState + ",") < 0) {
                    seen.append(GameMain.screenState).append(',');
                }
                if (game.dialogOpen || GameMain.screenState == 4) {
                    press(FIRE);
                }
                idle[0] = !game.dialogOpen && game.pendingPath == null && game.currentCmd == null
                        && GameMain.screenState == 1 ? idle[0] + 1 : 0;
                return idle[0] >= 3;
            }
        }, 20000));
    }

    /** An event vector as MapLoader.parseEvent builds it: type, id, base id, trigger, commands. */
    static Vector event(int type, int id, int beid, Object trigger, ActionCommand[] cmds) {
        Vector v = new Vector();
        v.addElement(String.valueOf(type));
        v.addElement(String.valueOf(id));
        v.addElement(String.valueOf(beid));
        v.addElement(trigger);
        for (int i = 0; i < cmds.length; i++) {
            v.addElement(cmds[i]);
        }
        return v;
    }

    /**
     * Starts the commands as one script through GameMain's own dispatch: a modal message holds
     * world ticks while the script is put where updateWorld puts one (pendingPath), and the key
     * that closes it lets the game pull the commands.
     */
    static void startScript(GameMain game, ActionCommand[] cmds) {
        game.showMessage("script");
        frames(3);
        game.pendingPath = event(0, -900, 900, "1", cmds);
        press(FIRE);
    }

    /** Runs the commands as one script (startScript) and waits until the world is idle again. */
    static void runScript(GameMain game, ActionCommand[] cmds) {
        startScript(game, cmds);
        waitIdle(game);
    }

    /** Closes the open dialog with OK. */
    static void closeDialog(GameMain game) {
        assertTrue(game.dialogOpen);
        press(FIRE);
        assertFalse(game.dialogOpen);
    }

    /** The lines of the last hint (message) joined. */
    static String lastMessage(GameMain game) {
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) game.hintQueue.lastElement();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Walks with the key until a prompt shows, presses OK and reads the lines until the state. */
    static void talk(final GameMain game, int key, final int state) {
        if (game.pendingTarget == null) {
            walk(key, new Callable<Boolean>() {
                public Boolean call() {
                    return game.pendingTarget != null;
                }
            });
        }
        press(FIRE);
        for (int i = 0; i < 40 && GameMain.screenState != state; i++) {
            if (GameMain.screenState == 4 || game.dialogOpen) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        assertEquals(state, GameMain.screenState);
        frames(2);
    }

    /** Waits until the SMS offer of the code shows its dialog. */
    static void waitOffer(final GameMain game, final int code) {
        assertTrue("offer " + code, waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SmsSender.currentId == code && !SmsSender.buildPending && game.dialogOpen;
            }
        }, 3000));
    }

    /** Holds the key until the condition holds. */
    static void walk(int key, Callable<Boolean> until) {
        display().keyPressed(key);
        boolean reached = waitFor(until, 8000);
        display().keyReleased(key);
        frames(2);
        assertTrue("walked", reached);
    }

    /** Walks along x to the pixel column. */
    static void walkX(final GameMain game, final int x) {
        final boolean right = game.hero.originY < x;
        walk(right ? RIGHT : LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return right ? game.hero.originY >= x : game.hero.originY <= x;
            }
        });
    }

    /** Walks along y to the pixel row. */
    static void walkY(final GameMain game, final int y) {
        final boolean down = game.hero.originX < y;
        walk(down ? DOWN : UP, new Callable<Boolean>() {
            public Boolean call() {
                return down ? game.hero.originX >= y : game.hero.originX <= y;
            }
        });
    }

    /** Record 1 of the slot's store ("save<slot>", as GameSaveManager names it), or null when empty. */
    static byte[] backup(int slot) throws Exception {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("save" + slot, false);
        } catch (Exception e) {
            return null;
        }
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Empties the slot (data null) or makes data its record 1. */
    static void write(int slot, byte[] data) throws Exception {
        try {
            RecordStore.deleteRecordStore("save" + slot);
        } catch (Exception e) {
            // no such store
        }
        if (data != null) {
            RecordStore rs = RecordStore.openRecordStore("save" + slot, true);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        }
    }

    /** Puts back a slot kept by backup, with its label on the load page. */
    static void restore(int slot, byte[] data, String label) throws Exception {
        write(slot, data);
        GameMain.canvas.timeLabels[slot] = label;
    }
}
