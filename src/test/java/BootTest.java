import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 and 2: the boot (GameMidlet → GameCanvas constructor → startApp), the first screen it
 * paints, and the music prompt "是否开启音乐？". Runs first in the suite and owns the prompt; the
 * methods run in name order on the one game of this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

    /** Job 1: the constructor has read its resources and the first screen is the music prompt. */
    @Test
    public void t1_bootPaintsMusicPrompt() {
        GameHarness.start();
        GameCanvas canvas = GameMidlet.controller;
        assertTrue("first screen is the music prompt", canvas.currentScreen instanceof MusicPrompt);
        assertSame(canvas, GameMain.canvas);
        assertNotNull(GameMain.music);
        assertNotNull("tt read", SmsSender.phoneNumbers);
        assertNotNull("exiturl.txt read", ExitLinks.urls);
        for (int i = 0; i < 3; i++) {
            assertEquals("no save in a fresh record store", "空", canvas.timeLabels[i]);
        }

        // MusicPrompt.render state 3: black screen, question centred, 是 bottom left, 否 bottom right,
        // laid out in the size the prompt read in pause().
        int w = canvas.screenWidth, h = canvas.screenHeight, fh = GameCanvas.fontHeight, cw = GameCanvas.cjkCharWidth;
        GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.controller.isShown();
            }
        }, 5000);
        int[] px = GameHarness.screen();
        assertEquals(0x000000, px[5 * 240 + 5] & 0xFFFFFF);
        assertTrue("question", GameHarness.bright(px, 0, (h - fh) / 2, w, fh) > 0);
        assertTrue("是", GameHarness.bright(px, 0, h - fh, cw, fh) > 0);
        assertTrue("否", GameHarness.bright(px, w - cw, h - fh, cw, fh) > 0);
        assertEquals("nothing between the answers", 0, GameHarness.bright(px, cw + 2, h - fh, w - 2 * cw - 4, fh));
    }

    /** Job 2, 是: LSK sets volume 20, plays /1.mid (track 0) in a loop and opens the title. */
    @Test
    public void t2_yesPlaysTitleMusic() {
        GameHarness.start();
        GameHarness.press(GameHarness.LSK);
        assertTrue("title menu", waitForTitle());
        assertEquals(20, MusicPlayer.volume);
        assertEquals(0, MusicPlayer.currentTrack);
        assertTrue("music flag on", GameMain.paused);
        assertNotNull("player made for /1.mid", GameMain.music.player);
        assertEquals(Player.STARTED, GameMain.music.player.getState());
    }

    /**
     * Job 2, 否: one boot shows the prompt once, so the prompt screen is put back as the current
     * screen (keys cannot reach it again); RSK then runs MusicPrompt.resume's 否 branch.
     */
    @Test
    public void t3_noStopsMusic() {
        GameHarness.start();
        assertTrue(waitForTitle());
        GameMidlet.controller.currentScreen = MusicPrompt.instance;
        GameHarness.frames(2);
        GameHarness.press(GameHarness.RSK);
        assertTrue("title menu", waitForTitle());
        assertFalse("music flag off", GameMain.paused);
        assertTrue("player stopped", GameMain.music.player == null
                || GameMain.music.player.getState() != Player.STARTED);
    }

    private static boolean waitForTitle() {
        return GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.nextScreen == -1 && GameMidlet.controller.currentScreen instanceof ExitLinks;
            }
        }, 5000);
    }
}
