import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Jobs 3-12: the title menu (ExitLinks) and its pages, and the system pause of GameCanvas.
 *
 * 退出, 游戏大厅 and "去看看" end the MIDlet (stop(), then the loop's exitApp calls notifyDestroyed),
 * and with it the one game of this JVM that every later class (WorldTest runs after this one)
 * needs. Their full path is still run through the keys: the emulator behind MIDletBridge is
 * wrapped while they run, so notifyDestroyed and platformRequest are recorded at the host
 * boundary, notifyDestroyed is refused (exitApp swallows the refusal) and a loop that ended is
 * started again, and the game loop's running flag is set back after platformRequest has seen it
 * cleared.
 */
public class TitleTest {
    private static final int MODE_DONE = 99;
    private static final int KEY_8 = 56;

    private final Vector hostCalls = new Vector();
    private MicroEmulator realHost;

    @After
    public void restoreHost() {
        if (realHost != null) {
            MIDletBridge.setMicroEmulator(realHost);
            realHost = null;
        }
    }

    /** Job 3: the menu slides in by itself, a confirm key skips the slide, prev/next wrap. */
    @Test
    public void menuSlidesInAndCycles() {
        ExitLinks t = GameHarness.toTitle();
        assertTrue("sliding", num(t, "mode") != MODE_DONE);
        int[] sliding = GameHarness.screen();
        assertTrue("slide ends alone", waitMode(t, 3000));
        assertFalse("the slide moves the art", Arrays.equals(sliding, GameHarness.screen()));
        int last = num(t, "lastIndex");
        assertEquals("游戏大厅 only with tt @url", GameCanvas.hasUrl ? 6 : 5, last);
        GameHarness.press(KEY_8);
        assertEquals(1, num(t, "page"));
        GameHarness.press(GameHarness.UP, 2);
        assertEquals("wraps to the last item", last, num(t, "page"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, num(t, "page"));

        t = GameHarness.toTitle();
        GameHarness.press(GameHarness.FIRE);
        assertEquals("confirm skips the slide", MODE_DONE, num(t, "mode"));
        assertFalse(((Boolean) get(t, "inSubmenu")).booleanValue());
    }

    /** Job 4: 开始游戏 scrolls the intro; RSK "跳过" starts a new game (screen 0, stateCode -1). */
    @Test
    public void startGameIntroSkipsToNewGame() {
        ExitLinks t = menu();
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean) get(t, "introVisible"));
        String intro = GameMidlet.controller.readText("/intro");
        assertArrayEquals(DrawUtil.wrapText(intro.substring(1), 230), (String[]) get(t, "lines"));
        int y0 = num(t, "scrollY");
        GameHarness.frames(5);
        assertTrue("text scrolls up", num(t, "scrollY") < y0);
        int fh = GameCanvas.fontHeight, w = GameCanvas.font.stringWidth("跳过");
        int[] px = GameHarness.screen();
        assertTrue("跳过", GameHarness.bright(px, 240 - w, 320 - fh, w, fh) > 0);
        assertEquals("nothing left of 跳过", 0, GameHarness.bright(px, 0, 320 - fh, 240 - w - 2, fh));

        GameMain old = GameMain.instance;
        GameHarness.press(GameHarness.RSK);
        assertFalse((Boolean) get(t, "introVisible"));
        assertTrue("new game runs", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.controller.currentScreen instanceof GameMain && GameMain.screenState == 1;
            }
        }, 30000));
        assertTrue(GameMain.instance != old);
        assertEquals(-1, GameCanvas.stateCode);
    }

    /** Job 5: 读取记录 lists the three slots; an empty slot toggles "存档无", which holds the keys. */
    @Test
    public void loadPageEmptySlotTogglesNotice() {
        ExitLinks t = menu();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        String[] items = (String[]) get(t, "items");
        assertArrayEquals(GameMidlet.controller.timeLabels, items);
        GameHarness.press(GameHarness.UP);
        assertEquals("wraps", 2, num(t, "cursor"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, num(t, "cursor"));
        int empty = Arrays.asList(items).indexOf("空");
        // the record store starts empty, and tests put back the slots they write
        assertTrue("an empty slot", empty >= 0);
        GameHarness.press(GameHarness.DOWN, empty);
        int[] before = GameHarness.screen();
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean) get(t, "archiveEmpty"));
        assertFalse("存档无 box", same(before, GameHarness.screen(), 160 - GameCanvas.fontHeight / 2, GameCanvas.fontHeight));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RSK);
        assertEquals("keys held", empty, num(t, "cursor"));
        assertTrue((Boolean) get(t, "inSubmenu"));
        GameHarness.press(GameHarness.FIRE);
        assertFalse((Boolean) get(t, "archiveEmpty"));
        assertEquals("no load", -1, GameCanvas.stateCode);
        GameHarness.press(GameHarness.RSK);
        assertFalse((Boolean) get(t, "inSubmenu"));
        assertEquals(0, num(t, "cursor"));
        assertTrue(GameMidlet.controller.currentScreen instanceof ExitLinks);
    }

    /** Job 6: 音效设置: L/R toggle music or step the volume, confirm applies, back discards. */
    @Test
    public void soundPageAppliesOnConfirmOnly() {
        ExitLinks t = openSound();
        boolean on = ((Boolean) get(t, "soundOn")).booleanValue();
        assertEquals("starts from the music state", GameMain.paused, on);
        assertTrue("grey box on its side", greyBoxAt(on));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(!on, get(t, "soundOn"));
        assertTrue("box moves", greyBoxAt(!on));
        if (on) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.UP);
        assertEquals("row wraps", 1, num(t, "cursor"));
        GameHarness.press(GameHarness.LEFT, 11);
        assertEquals("volume stops at 0", 0, num(t, "volume"));
        GameHarness.press(GameHarness.RIGHT, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.ticked();
        assertFalse((Boolean) get(t, "inSubmenu"));
        assertEquals(30, MusicPlayer.volume);
        assertTrue("music on", GameMain.paused);
        assertEquals(0, MusicPlayer.currentTrack);

        t = openSound();
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.RSK);
        assertTrue("back keeps the music", GameMain.paused);
        t = openSound();
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.LSK);
        GameHarness.ticked();
        assertFalse("music off", GameMain.paused);
    }

    /** Job 7: 帮助 shows /help without its first character; the list never scrolls past its end. */
    @Test
    public void helpPageListsHelp() {
        ExitLinks t = menu();
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        String[] items = (String[]) get(t, "items");
        assertArrayEquals(DrawUtil.wrapText(GameMidlet.controller.readText("/help").substring(1), 200), items);
        int visible = Math.min(items.length, 300 / (GameCanvas.fontHeight + 2));
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.screen();
        assertEquals(Math.min(2, items.length - visible), num(t, "cursor"));
        GameHarness.press(GameHarness.RSK);
        assertFalse((Boolean) get(t, "inSubmenu"));
        assertEquals(0, num(t, "cursor"));
    }

    /** Job 8: 关于 shows tt's @about, '&' breaking lines; back returns. */
    @Test
    public void aboutPageShowsAbout() {
        ExitLinks t = menu();
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        String[] items = (String[]) get(t, "items");
        assertArrayEquals(DrawUtil.wrapText(GameMidlet.controller.aboutText, 200), items);
        assertTrue(items.length >= 2);
        GameHarness.press(GameHarness.RSK);
        assertFalse((Boolean) get(t, "inSubmenu"));
    }

    /** Job 9: 退出 ends the game loop, which then calls notifyDestroyed (see the class comment). */
    @Test
    public void exitNotifiesDestroyed() {
        ExitLinks t = menu();
        GameHarness.press(GameHarness.DOWN, 5);
        assertEquals(5, num(t, "page"));
        wrapHost();
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !hostCalls.isEmpty();
            }
        }, 2000));
        assertEquals("[notifyDestroyed running=false]", hostCalls.toString());
    }

    /** Job 10: 游戏大厅 stops the loop and requests tt's @url. */
    @Test
    public void lobbyRequestsUrlAndStops() {
        ExitLinks t = menu();
        GameHarness.press(GameHarness.UP);
        assertEquals(6, num(t, "page"));
        wrapHost();
        GameHarness.press(GameHarness.FIRE);
        assertEquals("platformRequest " + GameCanvas.url + " running=false", hostCalls.firstElement());
    }

    /** Job 11: RSK on the menu shows a more-games entry; back returns, "去看看" opens its URL. */
    @Test
    public void moreGamesShowsEntryAndGoes() {
        ExitLinks t = menu();
        GameHarness.press(GameHarness.RSK);
        assertTrue((Boolean) get(t, "showingDetail"));
        String url = (String) get(t, "pendingName");
        int i = Arrays.asList(ExitLinks.urls).indexOf(url);
        assertTrue(i >= 0);
        assertArrayEquals(DrawUtil.wrapText(ExitLinks.intros[i], 220), (String[]) get(t, "lines"));
        assertEquals("@img loaded", ExitLinks.imageNames[i].length() > 0, t.detailImage != null);
        int fh = GameCanvas.fontHeight;
        int[] px = GameHarness.screen();
        assertTrue("去看看", GameHarness.bright(px, 0, 320 - fh, GameCanvas.font.stringWidth("去看看"), fh) > 0);
        int w = GameCanvas.font.stringWidth("返回");
        assertTrue("返回", GameHarness.bright(px, 240 - w, 320 - fh, w, fh) > 0);
        GameHarness.press(GameHarness.RSK);
        assertFalse("back to the menu", (Boolean) get(t, "showingDetail"));
        assertFalse((Boolean) get(t, "inSubmenu"));
        assertTrue(GameCanvas.running);

        GameHarness.press(GameHarness.RSK);
        wrapHost();
        GameHarness.press(GameHarness.FIRE);
        assertEquals("platformRequest " + url + " running=false", hostCalls.firstElement());
    }

    /** Job 12: hideNotify pauses (tip, music off), only RSK resumes, then 50 ticks of cooldown. */
    @Test
    public void systemPauseAndResume() {
        ExitLinks t = openSound();
        if (!((Boolean) get(t, "soundOn")).booleanValue()) {
            GameHarness.press(GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.ticked();
        assertTrue("music on", GameMain.paused);
        final GameCanvas c = GameMidlet.controller;
        GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.cooldown == 0;
            }
        }, 3000);
        try {
            pauseAndResume(c, t);
        } finally {
            if (c.paused) {
                GameHarness.press(GameHarness.RSK);
            }
        }
    }

    private static void pauseAndResume(final GameCanvas c, ExitLinks t) {
        c.hideNotify();
        assertTrue(c.paused);
        assertFalse("music stopped", GameMain.paused);
        int frame = c.frameCount;
        int[] px = GameHarness.screen();
        int fh = GameCanvas.fontHeight, w = GameCanvas.font.stringWidth("按右软件键返回");
        assertEquals(0, px[5 * 240 + 5] & 0xFFFFFF);
        assertTrue("按右软件键返回", GameHarness.bright(px, (240 - w) / 2, (320 - fh) / 2, w, fh) > 0);
        GameHarness.press(GameHarness.LSK);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("only RSK resumes", c.paused);
        assertEquals("loop held", frame, c.frameCount);
        GameHarness.press(GameHarness.RSK);
        assertFalse(c.paused);
        assertTrue("the loop runs again", GameHarness.ticked());
        assertTrue("music back", GameMain.paused);
        assertFalse("keys while paused are dropped", (Boolean) get(t, "inSubmenu"));
        assertFalse((Boolean) get(t, "showingDetail"));
        assertTrue(c.frameCount != frame);
        c.hideNotify();
        assertFalse("cooldown", c.paused);
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.cooldown == 0;
            }
        }, 3000));
        c.hideNotify();
        assertTrue(c.paused);
        GameHarness.press(GameHarness.RSK);
        assertFalse(c.paused);
    }

    // ---- helpers (private to this class) ----

    /** The title menu with its slide-in skipped. */
    private static ExitLinks menu() {
        ExitLinks t = GameHarness.toTitle();
        GameHarness.press(GameHarness.FIRE);
        assertTrue(waitMode(t, 2000));
        assertEquals(0, num(t, "page"));
        return t;
    }

    private static ExitLinks openSound() {
        ExitLinks t = menu();
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, num(t, "page"));
        assertTrue((Boolean) get(t, "inSubmenu"));
        return t;
    }

    private static boolean waitMode(final ExitLinks t, long ms) {
        return GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return num(t, "mode") == MODE_DONE;
            }
        }, ms);
    }

    /** ExitLinks.render page 2: the grey (100,100,100) box marks 音乐开 (left) or 音乐关 (right). */
    private static boolean greyBoxAt(boolean on) {
        int cw = GameCanvas.cjkCharWidth, y = (160 - GameCanvas.fontHeight) / 2 - 1;
        int x = (on ? 0 : 120) + (120 - cw * 5) / 2 + 1, other = (on ? 120 : 0) + (120 - cw * 5) / 2 + 1;
        int[] px = GameHarness.screen();
        return (px[y * 240 + x] & 0xFFFFFF) == 0x646464 && (px[y * 240 + other] & 0xFFFFFF) != 0x646464;
    }

    /**
     * Wraps the emulator behind MIDletBridge for one test: notifyDestroyed and platformRequest
     * are recorded; the first is refused and starts the loop again if it ended, and the loop's
     * running flag is set back after the second.
     */
    private void wrapHost() {
        realHost = MIDletBridge.getMicroEmulator();
        final MicroEmulator real = realHost;
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("notifyDestroyed")) {
                            hostCalls.addElement("notifyDestroyed running=" + GameCanvas.running);
                            if (!GameCanvas.running) {
                                GameCanvas.running = true;
                                new Thread(GameMidlet.controller).start();
                            }
                            throw new IllegalStateException("the shared game stays");
                        }
                        if (m.getName().equals("platformRequest")) {
                            hostCalls.addElement("platformRequest " + args[0] + " running=" + GameCanvas.running);
                            GameCanvas.running = true;
                            return Boolean.FALSE;
                        }
                        try {
                            return m.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    private static Object get(Object o, String name) {
        try {
            Field f = ExitLinks.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    private static boolean same(int[] a, int[] b, int y, int h) {
        for (int i = y * 240; i < (y + h) * 240; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
