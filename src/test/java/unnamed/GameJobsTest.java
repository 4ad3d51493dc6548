/*
 * Drives a TombGameScreen from outside, the way the host would: each Phone.step is one tick
 * followed by a paint into a fresh 176 by 220 image, and key presses and releases arrive between
 * steps. The helpers build on each other. mainMenu makes a new screen and runs the opening. play
 * goes on through the story into phase 2 and returns the static TombGameScreen.player. reachEnd,
 * fallIntoGap and loseAllEnergy each end on phase 6 with nextPhase checked, then wait out the key
 * debounce. Game state is static, so every screen comes from Phone.newScreen, which clears it;
 * only a registered PaidSms outlives a test, and tearDown undoes it.
 */
package unnamed;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import game.AbstractMain;

/**
 * One test a job, through the canvas that AbstractMain creates, driven by the host's calls.
 */
public class GameJobsTest {
    /**
     * Soft-key codes as the emulated device reports them; Canvas has no constants for them, so
     * they are given raw.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /**
     * Replaced by every mainMenu or play call, so helpers always act on the latest screen.
     */
    private TombGameScreen s;
    /**
     * Set only where purchases must succeed; tearDown unregisters it so later tests see sending
     * fail again.
     */
    private Phone.PaidSms paid;

    @After
    public void tearDown() {
        // Null in every test that never registers it.
        if (paid != null) paid.unregister();
    }

    /**
     * Fresh screen, the opening, then startPlay pages the story; the phase assertion catches a
     * story that needed more than startPlay's ten taps.
     */
    private Hero play() throws Exception {
        mainMenu();
        Phone.startPlay(s);
        assertEquals(2, s.phase);
        // The hero is held in a static field of the screen class, so it is read from there after
        // the screen is built.
        return TombGameScreen.player;
    }

    private Menu mainMenu() throws Exception {
        s = Phone.newScreen();
        Phone.toMainMenu(s);
        return s.getMenu();
    }

    /**
     * Linear scan of the current stage's entities; the first enemy of that kind wins, so results
     * follow the stage's order, and a missing kind fails rather than returning null.
     */
    private Enemy enemy(int kind) throws Exception {
        for (Object o : Phone.items(s.getLevel())) {
            if (o instanceof Enemy && ((Enemy) o).kind == kind) return (Enemy) o;
        }
        throw new AssertionError("no enemy of kind " + kind);
    }

    /**
     * Checks done before each step, at most max steps, then asserts once more so a timeout fails
     * with the message what. If done is true at once, no step runs; with max 40 and done turning
     * true after the 12th step, exactly 12 steps run.
     */
    private void stepUntil(String what, int max, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < max && !done.call(); i++) Phone.step(s);
        assertTrue(what, done.call());
    }

    /**
     * Teleports the hero to x at the ground height 224 that landing settles on, then steps once so
     * collisions and pickups at the new place run.
     */
    private void standAt(Hero h, int x) {
        h.worldX = x;
        h.worldY = 224;
        Phone.step(s);
    }

    /** Runs into the end of stage 3, which opens the statistics at 100%. */
    private void reachEnd(Hero h) throws Exception {
        // Presses right after a screen change are dropped, and a dropped right press would leave
        // the hero standing.
        Phone.debounce();
        standAt(h, 2200);
        s.keyPressed(KEY_NUM6);
        // Phase 6 follows both a win and a lost life; nextPhase tells them apart, 3 here and 5 in
        // the death helpers.
        stepUntil("stage won", 40, () -> s.phase == 6);
        // Released before leaving so the held key does not carry into the next phase.
        s.keyReleased(KEY_NUM6);
        assertEquals(3, s.nextPhase);
        // Waits again so the caller's next tap after the screen change registers.
        Phone.debounce();
    }

    /** Falls into the one-column gap at column 22. */
    private void fallIntoGap(Hero h) throws Exception {
        // Column 22 starts at 22 * 32 = 704, so at x 700 the hero's body reaches over the gap.
        standAt(h, 700);
        stepUntil("life lost", 100, () -> s.phase == 6);
        assertEquals(5, s.nextPhase);
        // The life ends with the hero himself marked dead, not only with the phase change.
        assertFalse(h.alive);
        Phone.debounce();
    }

    private void loseAllEnergy(Hero h) throws Exception {
        Phone.steps(s, 25); // the start's invulnerability
        // One point left, so a single touch ends the life.
        h.energy = 1;
        Enemy e = enemy(2);
        // The lambda pins the hero onto the enemy before each check, since the enemy keeps moving
        // between steps.
        stepUntil("killed by the enemy", 10, () -> { h.worldX = e.worldX; return h.energy == 0; });
        stepUntil("life lost", 30, () -> s.phase == 6);
        assertEquals(5, s.nextPhase);
        Phone.debounce();
    }

    @Test
    public void startShowsLogoThenSplashThenMainMenu() throws Exception {
        s = Phone.newScreen();
        Menu m = s.getMenu();
        // Menu state 8 holds right after construction; logo and splash then last 20 steps each,
        // one read here and nineteen in steps.
        assertEquals(8, m.state);
        // The screen's centre pixel must not be white and must differ between logo and splash,
        // which tells the two apart without knowing their art.
        int logo = Phone.rgb(Phone.step(s), 88, 110);
        assertNotEquals(0xFFFFFF, logo);
        Phone.steps(s, 19);
        assertEquals(1, m.state);
        int splash = Phone.rgb(Phone.step(s), 88, 110);
        assertNotEquals(logo, splash);
        assertNotEquals(0xFFFFFF, splash);
        Phone.steps(s, 19);
        assertEquals(2, m.state);
        assertEquals(0, s.phase);
    }

    @Test
    public void mainMenuSelectionWrapsAtBothEnds() throws Exception {
        Menu m = mainMenu();
        assertEquals(0, m.selected);
        Phone.tap(s, KEY_NUM2);
        // Up from the first of five entries wraps to index 4; down from there wraps back to 0.
        assertEquals(4, m.selected);
        Phone.tap(s, KEY_NUM8);
        assertEquals(0, m.selected);
        Phone.tap(s, KEY_NUM8);
        assertEquals(1, m.selected);
    }

    @Test
    public void newGameLoadsShowsTitleAndStoryThenPlays() throws Exception {
        mainMenu();
        // Fire on the first entry starts a new game in phase 1, which holds while the map data and
        // the static hero are built.
        Phone.tap(s, KEY_NUM5);
        assertEquals(1, s.phase);
        Phone.steps(s, 9);
        assertEquals(1, s.phase);
        assertNotNull(s.map.mapData);
        assertNotNull(TombGameScreen.player);
        // The step after loading shows phase 8 with frameCount 1 and stageIndex 3, and paints both
        // near-white and black pixels in the band y 80 to 120.
        Image title = Phone.step(s);
        assertEquals(8, s.phase);
        assertEquals(1, s.frameCount);
        assertEquals(3, s.stageIndex);
        assertTrue(Phone.light(title, 0, 80, 176, 40) > 0);
        assertTrue(Phone.count(title, 0x000000, 0, 80, 176, 40) > 0);
        // Thirty-two steps later the story is up in phase 7; seven fire taps page through it and
        // the eighth closes it into play.
        Phone.steps(s, 32);
        assertEquals(7, s.phase);
        assertTrue(DialogPanel.getInstance().hasMessages());
        for (int page = 0; page < 7; page++) Phone.tap(s, KEY_NUM5);
        assertEquals(7, s.phase);
        Phone.tap(s, KEY_NUM5);
        assertEquals(2, s.phase);

        // a marker letter past a line's start is text: the line is shown whole, with no speaker
        int band = 220 - 2 * Font.getDefaultFont().getHeight() - 4;
        Image plain = dialog("aFb"), marked = dialog("FaFb");
        // Only the marked message draws above the lines, while both draw the same near-white text
        // below, so the marker changed only what appears above.
        assertEquals(0, Phone.ink(plain, 0, band));
        assertTrue(Phone.ink(marked, 0, band) > 0);
        assertEquals(Phone.light(marked, 0, band + 1, 176, 219 - band), Phone.light(plain, 0, band + 1, 176, 219 - band));
    }

    private static Image dialog(String first) {
        // The second line fills the panel's width so both images carry text below the band.
        DialogPanel.getInstance().show(new String[] {first, "WWWWWWWWWW"}, (byte) 1);
        // Paints the panel alone onto a blank image, with nothing of the game behind it.
        Image img = Image.createImage(176, 220);
        DialogPanel.getInstance().paint(img.getGraphics());
        return img;
    }

    @Test
    public void heroRunsJumpsAndCrouchesWhileTheCameraFollows() throws Exception {
        Hero h = play();
        // Ten steps with the right key held give nine moves of 6 pixels each, from x 10 to 64.
        assertEquals(10, h.worldX);
        s.keyPressed(KEY_NUM6);
        Phone.steps(s, 10);
        assertEquals(2, h.kind);
        assertEquals(10 + 9 * 6, h.worldX);
        Phone.steps(s, 40);
        // The step tile's left edge is 9 * 32 = 288, and the hero stops 33 pixels short of it, at
        // 255.
        assertEquals(9 * 32 - 33, h.worldX); // against the step at column 9
        // startX past 176 shows the view scrolled more than a screen while the hero stays within
        // it.
        assertTrue(s.map.startX > 176);
        assertTrue(h.screenX() >= 0 && h.screenX() < 176);
        s.keyReleased(KEY_NUM6);
        Phone.steps(s, 2);
        assertEquals(1, h.kind);
        int x = h.worldX;
        s.keyPressed(KEY_NUM4);
        Phone.steps(s, 4);
        s.keyReleased(KEY_NUM4);
        // Four steps held left give three moves of 6, 18 pixels in all, the same one-move lag as
        // running right.
        assertEquals(x - 3 * 6, h.worldX);
        Phone.steps(s, 2);

        // Key 2 jumps: kind 3 and a worldY under 224, since y grows downward; landing brings back
        // kind 1 at 224.
        Phone.tap(s, KEY_NUM2);
        assertEquals(3, h.kind);
        assertTrue(h.worldY < 224);
        stepUntil("landed", 30, () -> h.kind != 3);
        assertEquals(1, h.kind);
        assertEquals(224, h.worldY);

        // Key 8 held gives kind 4 on the next step; released, kind returns to 1 within two steps.
        s.keyPressed(KEY_NUM8);
        Phone.step(s);
        assertEquals(4, h.kind);
        s.keyReleased(KEY_NUM8);
        Phone.steps(s, 2);
        assertEquals(1, h.kind);
    }

    @Test
    public void shotsExplodeOnAnEnemyAndKillIt() throws Exception {
        Hero h = play();
        Enemy e = enemy(1);
        // Two hits are needed, health going 2 to 1 to 0, and each hit must leave an Effect of kind
        // 2 among the stage's entities.
        for (int hit = 1; hit <= 2; hit++) {
            Phone.steps(s, 5); // attack cooldown
            // Fifty pixels short of the enemy, so the shot is in flight for a few steps before it
            // lands.
            standAt(h, e.worldX - 50);
            Phone.tap(s, KEY_NUM5);
            // A final copy for the lambda, since hit changes between rounds.
            final int health = 2 - hit;
            stepUntil("shot hit", 10, () -> e.health == health);
            boolean explosion = false;
            for (Object o : Phone.items(s.getLevel())) explosion |= o instanceof Effect && ((Effect) o).kind == 2;
            assertTrue(explosion);
        }
        // The enemy is marked dead one step after its health reaches 0.
        Phone.step(s);
        assertFalse(e.alive);
        // One kill adds 150 to both the screen's score and the static statsScore.
        assertEquals(150, s.score);
        assertEquals(150, TombGameScreen.statsScore);
        assertEquals(1, TombGameScreen.killCount);
    }

    @Test
    public void coinsScoreAndPotionsRestoreEnergyUpToEight() throws Exception {
        Hero h = play();
        s.keyPressed(KEY_NUM6);
        // The walk past x 150 collects a coin worth 200, counted as one item.
        stepUntil("past the coin", 40, () -> h.worldX > 150);
        s.keyReleased(KEY_NUM6);
        assertEquals(200, s.score);
        assertEquals(200, TombGameScreen.statsScore);
        assertEquals(1, TombGameScreen.itemCount);

        h.energy = 5;
        standAt(h, 1850); // the stage's potion
        Phone.step(s);
        // A potion adds one point, 5 to 6.
        assertEquals(6, h.energy);
        assertEquals(2, TombGameScreen.itemCount);
        h.energy = 8;
        // A second potion under the hero at full energy still counts as an item, but energy stays
        // at its cap of 8.
        Target.spawn(h.worldX, 224, 2);
        Phone.steps(s, 2);
        assertEquals(8, h.energy);
        assertEquals(3, TombGameScreen.itemCount);
    }

    @Test
    public void enemiesWaterAndSpringsCostEnergyUntilTheLifeEnds() throws Exception {
        Hero h = play();
        // Waits out the start's invulnerability, during which a touch costs nothing.
        Phone.steps(s, 25);
        Enemy e = enemy(2);
        stepUntil("touched by the enemy", 10, () -> { h.worldX = e.worldX; return h.energy < 8; });
        assertEquals(7, h.energy);
        // A hit starts invulnerability, so five more steps on the enemy cost no further energy.
        assertTrue(h.invulnerableTimer > 0);
        Phone.steps(s, 5);
        assertEquals(7, h.energy);

        // Twenty steps let the invulnerability lapse before each new hazard.
        Phone.steps(s, 20);
        standAt(h, 19 * 32); // spring
        stepUntil("hurt by the spring", 5, () -> h.energy < 7);
        assertEquals(6, h.energy);

        Phone.steps(s, 20);
        standAt(h, 25 * 32); // under the water source
        // Drops fall at intervals, so up to 200 steps are allowed for one to land.
        stepUntil("hit by a drop", 200, () -> h.energy < 6);

        loseAllEnergy(h);
        // The frame after the lost life is the statistics screen, found by near-white text in the
        // 80 by 100 box at (88, 60).
        Image stats = Phone.step(s);
        assertTrue(Phone.light(stats, 88, 60, 80, 100) > 0);
    }

    @Test
    public void fallingIntoAGapEndsTheLifeAndShowsProgress() throws Exception {
        Hero h = play();
        fallIntoGap(h);
        // Progress is startX as a percent of the map's pixel width, columns times 32; for example
        // startX 528 on a 60-column map of 1920 pixels gives 27.
        int progress = s.map.startX * 100 / (s.map.mapData[0].length * 32);
        assertTrue(progress > 20 && progress < 40);
        Image stats = Phone.step(s);
        assertTrue(Phone.light(stats, 88, 60, 80, 100) > 0);
    }

    @Test
    public void fairyChargesThenKillsAnEnemyItTouches() throws Exception {
        Hero h = play();
        // Charge builds during play; when the hint appears, spiritCharge stands at 800.
        stepUntil("charge hint", 900, () -> DialogPanel.getInstance().hasMessages());
        assertEquals(800, h.spiritCharge);
        Enemy e = enemy(1);
        standAt(h, e.worldX - 60);
        // Key 9 sends the fairy out: its kind becomes 6 and part of the charge is spent.
        Phone.tap(s, KEY_NUM9);
        assertEquals(6, h.fairy.kind);
        assertTrue(h.spiritCharge < 800);
        stepUntil("enemy killed by the fairy", 10, () -> !e.alive);
        assertEquals(1, TombGameScreen.killCount);
    }

    @Test
    public void aHeadBumpTogglesTheSwitchBlock() throws Exception {
        Hero h = play();
        // Tile 21 at row 4, column 41 becomes 23 after one head bump from below and 21 again after
        // the next; each jump is waited out to landing.
        assertEquals(21, s.map.mapData[4][41]);
        standAt(h, 41 * 32);
        Phone.tap(s, KEY_NUM2);
        stepUntil("landed", 30, () -> h.kind == 1);
        assertEquals(23, s.map.mapData[4][41]);
        Phone.tap(s, KEY_NUM2);
        stepUntil("landed", 30, () -> h.kind == 1);
        assertEquals(21, s.map.mapData[4][41]);
    }

    @Test
    public void aMovingPlatformCarriesTheHero() throws Exception {
        Hero h = play();
        Enemy p = enemy(4);
        // The hero is set on the top of the kind 4 enemy, 5 pixels in from its x, and that offset
        // is kept in dx.
        h.worldX = p.worldX + 5;
        h.worldY = p.worldY - p.frameHeight;
        int dx = h.worldX - p.worldX;
        Phone.steps(s, 20);
        assertEquals(2, s.phase);
        assertTrue(h.alive);
        assertEquals(p.worldY - p.frameHeight, h.worldY);
        // Twenty steps later the platform is past column 44 while the hero keeps both its top and
        // the same offset, so he rode along.
        assertTrue(p.worldX > 44 * 32);
        assertEquals(dx, h.worldX - p.worldX);
    }

    @Test
    public void reachingTheEndOffersTheNextChapterUnpaid() throws Exception {
        Hero h = play();
        reachEnd(h);
        // One step shows the statistics; the left soft key then opens the offer for product 01.
        Phone.step(s);
        Phone.tap(s, LEFT_SOFT);
        assertTrue(SmsPurchase.getInstance().isActive());
        assertEquals("01", SmsPurchase.getInstance().getProductCode());
        // With no sms connection the purchase fails, and play restarts at phase 2 with frameCount
        // 1 and the hero back at x 10.
        s.keyPressed(LEFT_SOFT);
        assertFalse(SmsPurchase.getInstance().isActive());
        assertEquals(2, s.phase);
        assertEquals(1, s.frameCount);
        assertEquals(10, h.worldX);

        // This time the offer opens without the statistics step, and the right soft key declines
        // it, leading to menu state 2.
        reachEnd(h);
        Phone.tap(s, LEFT_SOFT);
        s.keyPressed(RIGHT_SOFT);
        assertFalse(SmsPurchase.getInstance().isActive());
        assertEquals(0, s.phase);
        assertEquals(2, s.getMenu().state);
    }

    @Test
    public void afterDeathTheEnergyOfferUnpaidLeadsToTheMainMenu() throws Exception {
        Hero h = play();
        fallIntoGap(h);
        // After a death the offer is product 07; the failed purchase leads to the main menu.
        Phone.tap(s, LEFT_SOFT);
        assertEquals("07", SmsPurchase.getInstance().getProductCode());
        Phone.step(s);
        s.keyPressed(LEFT_SOFT);
        assertFalse(SmsPurchase.getInstance().isActive());
        assertEquals(0, s.phase);
        assertEquals(2, s.getMenu().state);
    }

    @Test
    public void paidOffersGoOnToTheNextChapterOrRestoreEnergy() throws Exception {
        // Registered first, so every send in this test succeeds and is recorded.
        paid = new Phone.PaidSms().register();
        Hero h = play();
        reachEnd(h);
        Phone.tap(s, LEFT_SOFT);
        s.keyPressed(LEFT_SOFT);
        // One recorded message, and frameCount moves to 2 through loading (phase 1), the title (8)
        // and play (2).
        assertEquals(1, paid.sent.size());
        assertEquals(2, s.frameCount);
        assertEquals(1, s.phase);
        stepUntil("chapter title", 20, () -> s.phase == 8);
        stepUntil("chapter 2 plays", 40, () -> s.phase == 2);

        // With frameCount 5, the left soft key at the end goes straight to phase 4 with no
        // purchase active.
        s.frameCount = 5;
        reachEnd(h);
        Phone.tap(s, LEFT_SOFT);
        assertEquals(4, s.phase);
        assertFalse(SmsPurchase.getInstance().isActive());

        // A fresh screen for the energy offer.
        h = play();
        loseAllEnergy(h);
        Phone.tap(s, LEFT_SOFT);
        assertEquals("07", SmsPurchase.getInstance().getProductCode());
        // A paid 07 refills energy to 8 and play resumes in phase 2.
        s.keyPressed(LEFT_SOFT);
        assertEquals(8, h.energy);
        assertEquals(2, s.phase);
    }

    @Test
    public void gameMenuContinuesOrLeavesForTheMainMenu() throws Exception {
        play();
        // Left soft in play opens the game menu, phase 0 with menu state 5; after the debounce,
        // fire on its first entry resumes play.
        Phone.tap(s, LEFT_SOFT);
        assertEquals(0, s.phase);
        assertEquals(5, s.getMenu().state);
        Phone.debounce();
        Phone.tap(s, KEY_NUM5);
        assertEquals(2, s.phase);

        // hideNotify, which MIDP calls when the canvas leaves the display, opens the same menu.
        s.hideNotify();
        assertEquals(0, s.phase);
        assertEquals(5, s.getMenu().state);
        // Three moves down and fire picks the fourth entry, which leaves for the main menu.
        for (int i = 0; i < 3; i++) Phone.tap(s, KEY_NUM8);
        Phone.tap(s, KEY_NUM5);
        assertEquals(0, s.phase);
        assertEquals(2, s.getMenu().state);
    }

    @Test
    public void settingsTurnSoundOnAndOffOrBackOutUnchanged() throws Exception {
        Menu m = mainMenu();
        // The second main entry opens settings (state 3) with the cursor on 0; choosing entry 1
        // turns sound off and returns with the main cursor still on settings.
        Phone.tap(s, KEY_NUM8);
        Phone.tap(s, KEY_NUM5);
        assertEquals(3, m.state);
        assertEquals(0, m.selected);
        Phone.tap(s, KEY_NUM8);
        Phone.tap(s, KEY_NUM5);
        assertFalse(AbstractMain.soundEnabled);
        assertEquals(2, m.state);
        assertEquals(1, m.selected);

        // Reopening puts the cursor on the current choice, 1; moving up and confirming with the
        // left soft key turns sound on.
        Phone.tap(s, KEY_NUM5);
        assertEquals(1, m.selected);
        Phone.tap(s, KEY_NUM2);
        Phone.tap(s, LEFT_SOFT);
        assertTrue(AbstractMain.soundEnabled);

        // Moving the cursor and backing out with the right soft key leaves the setting as it was.
        Phone.tap(s, KEY_NUM5);
        Phone.tap(s, KEY_NUM8);
        Phone.tap(s, RIGHT_SOFT);
        assertTrue(AbstractMain.soundEnabled);
        assertEquals(2, m.state);
    }

    @Test
    public void helpTopicsPageThroughTheirTextAndAboutShowsItsPage() throws Exception {
        Menu m = mainMenu();
        // The third main entry opens help (state 4); topics have 3, 2 and 2 pages, shown in state
        // 10, and key 8 pages forward, wrapping to 0 after the last.
        Phone.tap(s, KEY_NUM8);
        Phone.tap(s, KEY_NUM8);
        Phone.tap(s, KEY_NUM5);
        assertEquals(4, m.state);
        int[] pages = {3, 2, 2};
        for (int topic = 0; topic < 3; topic++) {
            if (topic > 0) Phone.tap(s, KEY_NUM8);
            Phone.tap(s, KEY_NUM5);
            assertEquals(10, m.state);
            Image previous = null;
            for (int page = 0; page < pages[topic]; page++) {
                assertEquals(page, m.selected);
                Image img = Phone.step(s);
                // Each page must draw over 100 pixels of ink in rows 20 to 195 and differ in its
                // row profile from the page before.
                assertTrue(Phone.ink(img, 20, 175) > 100);
                if (previous != null) assertNotEquals(text(previous), text(img));
                previous = img;
                Phone.tap(s, KEY_NUM8);
            }
            assertEquals(0, m.selected);
            // Right soft returns to the topic list on the topic just read, and from there to the
            // main menu on entry 2.
            Phone.tap(s, RIGHT_SOFT);
            assertEquals(4, m.state);
            assertEquals(topic, m.selected);
        }
        Phone.tap(s, RIGHT_SOFT);
        assertEquals(2, m.state);
        assertEquals(2, m.selected);

        // The fourth main entry shows the about page in state 7.
        Phone.tap(s, KEY_NUM8);
        Phone.tap(s, KEY_NUM5);
        assertEquals(7, m.state);
        assertTrue(Phone.ink(Phone.step(s), 20, 175) > 100);
        Phone.tap(s, RIGHT_SOFT);
        assertEquals(2, m.state);
        assertEquals(3, m.selected);
    }

    /**
     * A coarse fingerprint of a page: ink counts of each two-row strip from y 20 to 194, joined,
     * so pages whose lines fall differently give different strings.
     */
    private static String text(Image img) {
        StringBuilder b = new StringBuilder();
        for (int y = 20; y < 195; y += 2) b.append(Phone.ink(img, y, 2)).append(',');
        return b.toString();
    }

    @Test
    public void exitFromTheMainMenuEndsTheLoopAndDestroysTheMidlet() throws Exception {
        // Display events stay held until resumeEvents, so only the steps below drive the screen.
        AbstractMain main = Phone.startMain();
        try {
            // The screen the MIDlet built is reached through Sprite.game.
            s = (TombGameScreen) Sprite.game;
            // The exit below must be seen by a loop that is running, so the thread must first be
            // waiting inside runLoop.
            awaitLoopWaiting();
            Phone.toMainMenu(s);
            Phone.tap(s, KEY_NUM2);
            assertEquals(4, s.getMenu().selected);
            Phone.tap(s, KEY_NUM5);
            // The fifth entry, reached by wrapping up from the first, must end the loop and
            // destroy the MIDlet within five seconds.
            assertTrue(Phone.awaitDestroyed(main, 5000));
        } finally {
            // In finally so held event threads are never left blocked.
            Phone.resumeEvents();
        }
    }

    /** Until the MIDlet's loop thread has entered runLoop and waits between passes. */
    private static void awaitLoopWaiting() {
        // For up to five seconds, scans every thread's stack; a thread with runLoop on it in
        // TIMED_WAITING counts as the loop resting between passes.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                for (StackTraceElement f : t.getStackTrace()) {
                    if (f.getMethodName().equals("runLoop") && t.getThreadState() == Thread.State.TIMED_WAITING) return;
                }
            }
            Thread.yield();
        }
        fail("the loop thread did not start");
    }
}
