/*
 * Checks on their own the parts the game-level tests rest on: key states and debounce, the entity
 * list, collision boxes, map collision on hand-built maps, sounds, purchases, transitions and
 * image loading. Most build state directly and read private fields through Phone's reflection
 * helpers, after Phone.init or Phone.newScreen sets up the emulator. Singletons such as KeyState,
 * SmsPurchase and TransitionEffect are reset before use, since earlier tests may have left them in
 * any state.
 */
package unnamed;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import game.AbstractMain;

/**
 * The rules the jobs rest on, part by part.
 */
public class RulesTest {

    /**
     * KeyState is a singleton; reset plus debounce off gives each test the same start.
     */
    private static KeyState keys() throws Exception {
        KeyState k = KeyState.getInstance();
        k.reset();
        Phone.set(KeyState.class, k, "debouncing", Boolean.FALSE);
        return k;
    }

    @Test
    public void keyStatesPassFromPressedToHeldToReleasedToIdle() throws Exception {
        KeyState k = keys();
        byte fire = 7;
        k.press(KEY_NUM5);
        // States run 1 just pressed, 2 held after an update, -1 just released, 0 idle after the
        // next update.
        assertEquals(1, k.getState(fire));
        k.update();
        assertEquals(2, k.getState(fire));
        k.release(KEY_NUM5);
        assertEquals(-1, k.getState(fire));
        k.update();
        assertEquals(0, k.getState(fire));

        // a press and release within one update are both seen, one update apart
        k.press(KEY_NUM5);
        k.release(KEY_NUM5);
        assertEquals(1, k.getState(fire));
        k.update();
        assertEquals(-1, k.getState(fire));
        // a press while that release is unseen waits for the next update
        k.press(KEY_NUM5);
        assertEquals(-1, k.getState(fire));
        k.update();
        assertEquals(1, k.getState(fire));

        // the soft keys last one update, held or not
        k.press(-6);
        assertEquals(1, k.getState((byte) 8));
        k.update();
        assertEquals(0, k.getState((byte) 8));
        // an arrow's game action and its digit share a state
        k.press(LEFT);
        assertEquals(1, k.getState((byte) 2));

        // key 0 takes the same steps as the others
        k.press(KEY_NUM0);
        k.update();
        assertEquals(2, k.getState((byte) 11));
        k.release(KEY_NUM0);
        k.update();
        assertEquals(0, k.getState((byte) 11));
    }

    @Test
    public void debounceDropsPressesFor300MsButNotReleases() throws Exception {
        KeyState k = keys();
        byte fire = 7;
        // During debounce a press leaves the state at 0 while a release still records -1, so a key
        // held across a screen change is seen let go.
        k.startDebounce();
        k.press(KEY_NUM5);
        assertEquals(0, k.getState(fire));
        k.release(KEY_NUM5);
        assertEquals(-1, k.getState(fire));
        k.update();
        // After an update and 310 ms the window has passed and presses count again.
        Phone.debounce();
        k.press(KEY_NUM5);
        assertEquals(1, k.getState(fire));
    }

    /**
     * Counts its calls so the list's choices of what to update and draw can be seen.
     */
    private static class Item implements Drawable {
        boolean alive = true, visible = true;
        int updates, renders;

        public boolean isAlive() { return alive; }
        public boolean isVisible() { return visible; }
        public void update() { updates++; }
        public void render(Graphics g) { renders++; }
    }

    @Test
    public void entityListDropsDeadEntitiesWhileUpdatingAndDrawsOnlyVisibleOnes() throws Exception {
        Phone.init();
        Stage level = new Stage();
        Item a = new Item(), dead = new Item(), hidden = new Item();
        dead.alive = false;
        hidden.visible = false;
        level.addEntity(a);
        level.addEntity(dead);
        level.addEntity(hidden);
        // Adding a twice still leaves three items, so the list keeps no duplicates; one update
        // drops the dead item without updating it, and paint skips the hidden one.
        level.addEntity(a);
        assertEquals(3, Phone.items(level).size());
        level.update();
        assertEquals(2, Phone.items(level).size());
        assertEquals(1, a.updates);
        assertEquals(0, dead.updates);
        level.paint(Image.createImage(176, 220).getGraphics());
        assertEquals(1, a.renders);
        assertEquals(0, hidden.renders);
    }

    @Test
    public void theStageKeepsShootableEnemiesInItsEnemyListUntilTheyDie() throws Exception {
        TombGameScreen s = Phone.newScreen();
        Phone.toMainMenu(s);
        Phone.tap(s, KEY_NUM5);
        Phone.steps(s, 10);
        Enemy walker = null;
        for (Object o : Phone.items(s.getLevel())) {
            if (!(o instanceof Enemy)) continue;
            Enemy e = (Enemy) o;
            // Kinds 3, 4 and 5 never enter StageState.enemies; every other kind must.
            boolean shootable = e.kind != 3 && e.kind != 4 && e.kind != 5;
            assertEquals("kind " + e.kind, shootable, indexIn(e) >= 0);
            if (e.kind == 1) walker = e;
        }
        // Deactivating is not enough by itself: the stage's next update removes the walker from
        // both its enemy list and its entities.
        walker.deactivate();
        s.getLevel().update();
        assertEquals(-1, indexIn(walker));
        assertFalse(Phone.items(s.getLevel()).contains(walker));
    }

    private static int indexIn(Enemy e) {
        // Matched by identity, not equals.
        for (int i = 0; i < StageState.enemies.size(); i++) if (StageState.enemies.get(i) == e) return i;
        return -1;
    }

    @Test
    public void everyStageLoadsAndItsHeroLandsOnGround() throws Exception {
        // Each stage loads by setting stageIndex after the fire press's first step and before its
        // release; the hero must end standing as kind 1, at y 32 on stage 2 and 224 elsewhere.
        for (int stage = 1; stage <= 5; stage++) {
            TombGameScreen s = Phone.newScreen();
            Phone.toMainMenu(s);
            s.keyPressed(KEY_NUM5);
            Phone.step(s);
            s.stageIndex = stage; // the level that loading reads
            s.keyReleased(KEY_NUM5);
            for (int i = 0; i < 60 && s.phase != 2; i++) Phone.step(s);
            // Story pages tapped through, at most eight.
            for (int i = 0; i < 8 && DialogPanel.getInstance().hasMessages(); i++) Phone.tap(s, KEY_NUM5);
            Phone.steps(s, 20);
            Hero h = TombGameScreen.player;
            assertEquals("stage " + stage, 2, s.phase);
            assertEquals("stage " + stage, 1, h.kind);
            assertEquals("stage " + stage, stage == 2 ? 32 : 224, h.worldY);
        }
    }

    @Test
    public void spritesCollideWhenTheirBoxesOverlapOrTouch() {
        Sprite a = new Sprite(), b = new Sprite();
        a.activate();
        b.activate();
        a.setHitBox(10, 50, 5, 10); // x 10..15, y 40..50 (hitY is the bottom)
        // Touching edges collide: a ends at x 15, so b starting at 15 collides and at 16 does not;
        // y behaves the same at 40 against 39, and deactivating b ends even a full overlap.
        b.setHitBox(15, 50, 5, 10);
        assertTrue(a.collidesWith(b));
        b.setHitBox(16, 50, 5, 10);
        assertFalse(a.collidesWith(b));
        b.setHitBox(10, 40, 5, 10);
        assertTrue(a.collidesWith(b));
        b.setHitBox(10, 39, 5, 10);
        assertFalse(a.collidesWith(b));
        b.setHitBox(10, 50, 5, 10);
        b.deactivate();
        assertFalse(a.collidesWith(b));
    }

    /** A hero on a small map: row 3 is the floor, row 0 holds a switch block above column 1. */
    private static Hero heroOn(byte[] floor) throws Exception {
        TombGameScreen s = Phone.newScreen();
        s.map = new MapView(s);
        // Map data is indexed [row][column]: six columns, four rows.
        s.map.mapData = new byte[][] { { 0, 21, 0, 0, 0, 0 }, new byte[6], new byte[6], floor };
        Hero h = new Hero();
        TombGameScreen.player = h;
        // restart resets the hero; y 96 sets his feet on row 3's top, 3 * 32, and a 31 by 43 frame
        // is used.
        h.restart();
        h.worldY = 96;
        // Cleared so spring and spike damage register at once.
        h.invulnerableTimer = 0;
        h.setFrame(0, 0, 31, 43);
        return h;
    }

    @Test
    public void tilesCarryTheHeroExceptTheDecorationsAndHurtOrDropHimOnSpringsAndSpikes() throws Exception {
        Hero h = heroOn(new byte[] { 1, 10, 14, 15, 18, 20 });
        h.worldX = 0;
        // true means nothing holds him up: column 0 holds him, columns 1 to 3 let him fall, column
        // 4 holds him but leaves energy at 7, and column 5 drops him and sets inSpikes.
        assertFalse(h.worldY + " stands", resolveAt(h, 0));
        for (int col = 1; col <= 3; col++) assertTrue("falls through " + col, resolveAt(h, col * 32 - 4));
        assertFalse(resolveAt(h, 4 * 32));
        assertEquals(7, h.energy);
        Hero.inSpikes = false;
        assertTrue(resolveAt(h, 5 * 32));
        assertTrue(Hero.inSpikes);
        // Below the floor row nothing holds him, even over column 0.
        h.worldY = 200;
        assertTrue(resolveAt(h, 0));
    }

    private static boolean resolveAt(Hero h, int x) {
        h.worldX = x;
        // Each probe starts with no vertical speed.
        h.speedY = 0;
        return ((MapView) Sprite.camera).resolveFloor(h);
    }

    @Test
    public void theHeroStopsAtWallsAndMapEdgesAndHisHeadTurnsSwitchBlocks() throws Exception {
        Hero h = heroOn(new byte[] { 1, 1, 1, 1, 1, 1 });
        MapView map = (MapView) Sprite.camera;
        // A wall tile at row 2, column 3 stands in the hero's path to the right.
        map.mapData[2][3] = 1;
        h.faceRight();
        h.worldX = 62;
        // false when a wall or the map's edge stops him, with x 62 pushed back to 3 * 32 - 33 =
        // 63; true at x 74 facing left, where the way is free.
        assertFalse(map.resolveWalls(h));
        assertEquals(3 * 32 - 33, h.worldX);
        h.worldX = 5 * 32;
        assertFalse(map.resolveWalls(h));
        h.faceLeft();
        h.worldX = 0;
        assertFalse(map.resolveWalls(h));
        h.worldX = 32 * 2 + 10;
        assertTrue(map.resolveWalls(h));

        h.worldX = 32;
        h.worldY = 70;
        h.setHitBox(h.worldX, h.worldY, 30, 43);
        // Rising at speed -12 under row 0, column 1 turns tile 21 into 23, and a second bump from
        // the same place turns it back.
        h.speedY = -12;
        assertFalse(map.resolveCeiling(h));
        assertEquals(23, map.mapData[0][1]);
        h.worldY = 70;
        assertFalse(map.resolveCeiling(h));
        assertEquals(21, map.mapData[0][1]);
    }

    /**
     * Uses the runtime class, so only fields declared on o's own class are found.
     */
    private static Object field(Object o, String name) throws Exception {
        return Phone.get(o.getClass(), o, name);
    }

    @Test
    public void soundsStaySilentWhileOffAndDefaultToMidiResources() throws Exception {
        Phone.init();
        PrintStream err = System.err;
        // Audio errors are printed while no audio line exists; err and the sound flag are restored
        // in finally.
        System.setErr(new PrintStream(new OutputStream() { public void write(int b) { } }));
        try {
            SoundPlayer p = new SoundPlayer();
            AbstractMain.soundEnabled = false;
            // With sound off nothing becomes current; with it on, a bare name becomes a rooted
            // .mid path, and a full path is kept as given.
            p.play("select", 1);
            assertNull(field(p, "currentSound"));
            AbstractMain.soundEnabled = true;
            p.play("select", 1);
            assertEquals("/select.mid", field(p, "currentSound"));
            p.play("/event.mid", 1);
            assertEquals("/event.mid", field(p, "currentSound"));

            SoundPlayer cached = new SoundPlayer();
            // A player with a preload plays only what it cached: select, not yet preloaded, leaves
            // nothing current.
            cached.preload("event");
            cached.play("select", 1);
            assertNull(field(cached, "currentSound"));
            cached.play("event", 1);
            assertEquals("/event.mid", field(cached, "currentSound"));

            // one at a time: a new sound stops the last, and a stopped cached sound plays again
            Hashtable players = (Hashtable) field(cached, "cache");
            cached.preload("select");
            cached.play("select", 1);
            // Starting select returns the cached event player to PREFETCHED rather than closing
            // it; stop does the same to select, which then plays again from the cache.
            assertEquals(Player.PREFETCHED, ((Player) players.get("/event.mid")).getState());
            cached.stop();
            assertEquals(Player.PREFETCHED, ((Player) players.get("/select.mid")).getState());
            cached.play("select", 1);
            assertEquals(Player.STARTED, ((Player) players.get("/select.mid")).getState());
        } finally {
            System.setErr(err);
            AbstractMain.soundEnabled = true;
        }
        // mimeType is private and chooses by the file's extension.
        java.lang.reflect.Method type = SoundPlayer.class.getDeclaredMethod("mimeType", String.class);
        type.setAccessible(true);
        assertEquals("audio/x-wav", type.invoke(new SoundPlayer(), "/a.wav"));
        assertEquals("audio/midi", type.invoke(new SoundPlayer(), "/a.mid"));
    }

    @Test
    public void purchasesSendTheirProductsMessageAndStayUnpaidWithoutAConnection() throws Exception {
        Phone.init();
        Phone.set(SmsPurchase.class, null, "instance", null);
        SmsPurchase p = SmsPurchase.getInstance();
        // Without a registered sms connection the send fails; with PaidSms both products send,
        // each with its own text to the same address.
        p.activate("01");
        assertFalse(p.sendPurchase());
        Phone.PaidSms sms = new Phone.PaidSms().register();
        try {
            assertTrue(p.sendPurchase());
            p.activate("07");
            assertTrue(p.sendPurchase());
            assertEquals("sms://00000 YXNOFILEPM10", sms.sent.get(0));
            assertEquals("sms://00000 YXNOFILEPM12", sms.sent.get(1));
        } finally {
            sms.unregister();
        }
        p.activate("01");
        // On the offer, key 7 switches the product to 07 and -7, the right soft key, closes it.
        p.onKeyPressed(KEY_NUM7);
        assertEquals("07", p.getProductCode());
        p.onKeyPressed(-7);
        assertFalse(p.isActive());
    }

    @Test
    public void transitionsRunOutWithinAFewFrames() throws Exception {
        Phone.init();
        Phone.set(TransitionEffect.class, null, "instance", null);
        TransitionEffect t = TransitionEffect.getInstance();
        assertTrue(t.isFinished());
        Graphics g = Image.createImage(176, 220).getGraphics();
        // Both transition types, five runs each, must finish within 30 draws of starting.
        for (byte type = 1; type <= 2; type++) {
            for (int run = 0; run < 5; run++) {
                t.start(-1, type);
                assertFalse(t.isFinished());
                for (int i = 0; i < 30 && !t.isFinished(); i++) t.draw(g);
                assertTrue(t.isFinished());
            }
        }
        // a stage asked for while stage 0 or 1 runs
        do t.start(-1, (byte) 1); while ((Integer) Phone.get(TransitionEffect.class, t, "stage") == 2);
        t.start(10, (byte) 1);
        for (int i = 0; i < 30 && !t.isFinished(); i++) t.draw(g);
        assertTrue(t.isFinished());
    }

    @Test
    public void imagesLoadByBareNameAndArraysCopyDeep() throws Exception {
        Phone.init();
        // A bare name, a rooted name and a full file name load the same image; a missing one gives
        // null rather than an exception.
        Image a = Gfx.loadImage("logo1");
        assertNotNull(a);
        assertEquals(a.getWidth(), Gfx.loadImage("/logo1").getWidth());
        assertEquals(a.getWidth(), Gfx.loadImage("/logo1.png").getWidth());
        assertNull(Gfx.loadImage("no-such-image"));

        byte[][] src = { { 1, 2, 3 }, { 4, 5, 6 } };
        byte[][] copy = Gfx.copy2D(src);
        // copy2D copies each row, so writing the copy leaves the source unchanged, for byte and
        // int arrays alike.
        assertArrayEquals(src, copy);
        copy[1][2] = 9;
        assertEquals(6, src[1][2]);
        int[][] rows = { { 7, 8 } };
        assertArrayEquals(rows, Gfx.copy2D(rows));
        assertNotSame(rows[0], Gfx.copy2D(rows)[0]);
    }
}
