import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * SmsSender and GameMain.applyReward as the game calls them: the render builds an offer's prompt
 * once, and a reward (reached here only by the test's own call, as every send fails on this host)
 * grants its gain and saves slot 0.
 */
public class PurchaseRulesTest {

    @Test
    public void offerPromptIsBuiltOnce() {
        final GameMain game = GameHarness.newIdleGame();
        try {
            SmsSender.activate(3);
            // The render builds the prompt text once and shows it as a dialog.
            assertTrue("prompt shown", GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !SmsSender.buildPending && !game.hintQueue.isEmpty();
                }
            }, 2000));
            assertNull("built once per offer page", SmsSender.buildPromptText(3, null));
        } finally {
            SmsSender.currentId = -1;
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

            assertFalse("slot 0 saved", Arrays.equals(kept, GameHarness.backup(0)));
        } finally {
            SmsSender.featureB = false;
            GameHarness.restore(0, kept, keptLabel);
        }
    }
}
