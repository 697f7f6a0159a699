import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * SmsSender as GameMain and GameMenu call it: on this host every send fails, so an offer never
 * unlocks anything. GameMain.applyReward, the only caller of enableFeature, is reached here only by
 * the test's own call.
 */
public class PurchaseRulesTest {

    @Test
    public void offerStaysLockedWhenTheSendFails() {
        final GameMain game = GameHarness.newIdleGame();
        try {
            for (int code = -1; code <= 14; code++) {
                assertFalse("nothing is owned: " + code, SmsSender.isFeatureEnabled(code));
            }
            // One-off and flag codes alike start an offer.
            assertFalse(SmsSender.activate(7));
            assertFalse(SmsSender.activate(3));
            assertEquals(3, SmsSender.currentId);
            assertEquals(0, SmsSender.currentPage);
            assertTrue(SmsSender.sendCount >= 1);
            // The render builds the prompt text once and shows it as a dialog.
            assertTrue("prompt shown", GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !SmsSender.buildPending && !game.hintQueue.isEmpty();
                }
            }, 2000));
            assertTrue(((String[]) game.hintQueue.elementAt(0)).length > 0);
            assertNull("built once per offer page", SmsSender.buildPromptText(3, null));

            int gold = GameMain.gold;
            assertFalse(SmsSender.sendSucceeded());
            assertEquals("a failed send changes no counter", 0, SmsSender.currentPage);
            assertEquals(3, SmsSender.currentId);
            assertEquals(gold, GameMain.gold);
            for (int code = -1; code <= 14; code++) {
                assertFalse("still locked: " + code, SmsSender.isFeatureEnabled(code));
            }
            assertFalse(SmsSender.featureA || SmsSender.featureB || SmsSender.featureC || SmsSender.featureE);
        } finally {
            SmsSender.currentId = -1;
        }
        // Without a pending page, or for no code, there is no text; colour marks in it are escaped.
        assertNull(SmsSender.buildPromptText(3, null));
        SmsSender.buildPending = true;
        assertNull(SmsSender.buildPromptText(-1, null));
        SmsSender.buildPending = true;
        String text = SmsSender.buildPromptText(5, "a#b$c*d/e");
        assertNotNull(text);
        assertFalse(SmsSender.buildPending);
        for (int i = 0; i < text.length(); i++) {
            if ("#$*/".indexOf(text.charAt(i)) >= 0) {
                assertTrue("escaped at " + i + ": " + text, i > 0 && text.charAt(i - 1) == '^');
            }
        }
    }

    @Test
    public void rewardOnceReachedGrantsAndSavesSlotZero() throws Exception {
        GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        byte[] kept = GameHarness.backup(0);
        String keptLabel = GameMain.canvas.timeLabels[0];
        try {
            int gold = GameMain.gold;
            game.applyReward(3);
            assertEquals(gold + 3000, GameMain.gold);

            int free = hero.freeSkillPoints;
            int earned = hero.skillPointsEarned;
            game.applyReward(10);
            assertEquals(free + 5, hero.freeSkillPoints);
            assertEquals(earned + 5, hero.skillPointsEarned);

            game.applyReward(1);
            assertTrue(SmsSender.featureB);
            assertTrue(SmsSender.isFeatureEnabled(1));
            assertFalse(SmsSender.featureA || SmsSender.featureC || SmsSender.featureE);
            assertFalse(SmsSender.isFeatureEnabled(7));

            // Slot 0 holds the game as it was after the reward.
            GameMain.gold = 0;
            hero.freeSkillPoints = 0;
            assertTrue(new GameSaveManager(game, GameMain.canvas).loadGame(0));
            assertEquals(gold + 3000, GameMain.gold);
            assertEquals(free + 5, hero.freeSkillPoints);
            // Purchase flags never come back from a record.
            SmsSender.featureB = false;
            assertTrue(new GameSaveManager(game, GameMain.canvas).loadGame(0));
            assertFalse(SmsSender.isFeatureEnabled(1));
        } finally {
            SmsSender.featureB = false;
            GameHarness.restore(0, kept, keptLabel);
        }
    }
}
