/*
 * Builds MicroEmulator once per JVM with no window, then plays the host: step ticks the canvas and
 * paints into a 176 by 220 image, tap puts a step after both the press and the release, and pixel
 * counters read the frames. newScreen and startMain clear the game's static state through reset
 * before building, since that state outlives any one screen. One LOCK guards the destroyed map,
 * filled when a MIDlet's destruction is reported, and the paused flag, which holds GatedDevice's
 * event threads until resumeEvents. Reflection helpers read and write private fields.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;
import javax.microedition.io.Connection;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.*;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import game.AbstractMain;

/**
 * Test harness: MicroEmulator's own classes set up headless the way org.microemu.app.Headless
 * does it, and the host's calls (keys, a loop step, a repaint) made on the game's canvas.
 */
public final class Phone {
    /**
     * Both awaitDestroyed and held event threads wait on it, and both wake on its notifyAll.
     */
    private static final Object LOCK = new Object();
    /**
     * Weak keys, so MIDlets from earlier tests can be collected; values are only ever TRUE.
     */
    private static final Map<MIDlet, Boolean> destroyed = new WeakHashMap<MIDlet, Boolean>();
    /**
     * volatile because startMain writes it outside LOCK while event threads read it.
     */
    private static volatile boolean paused;
    /**
     * Non-null once init has run, which makes later calls return at once.
     */
    private static Common common;

    public static synchronized void init() {
        if (common != null) return;
        EmulatorContext ctx = new EmulatorContext() { // as in Headless
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // Resources resolve through the current MIDlet's class, which init sets to the
            // launcher.
            public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx) {
            // Records the MIDlet and wakes awaitDestroyed even when the base call throws.
            public void notifyDestroyed(MIDletContext c) {
                try { super.notifyDestroyed(c); } finally {
                    synchronized (LOCK) { if (c != null) destroyed.put(c.getMIDlet(), Boolean.TRUE); LOCK.notifyAll(); }
                }
            }
        };
        // Record stores kept in memory, the system class loader and quiet output; GatedDevice as
        // the device class puts its gated event threads in place.
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--quiet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), GatedDevice.class);
        // Image.createImage reads resources through the current MIDlet's class
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
    }

    /** Constructs and starts the MIDlet as Common.startMidlet does, with its Display's events held. */
    public static AbstractMain startMain() throws Exception {
        init();
        reset();
        paused = true; // the canvas is never shown, so the MIDlet's own loop does not tick
        // The context is bound to this thread only while the MIDlet is built and started, and is
        // cleared in finally.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            AbstractMain m = quiet(AbstractMain.class);
            MIDletBridge.getMIDletAccess(m).startApp();
            return m;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /**
     * Lets held event threads post again.
     */
    public static void resumeEvents() { synchronized (LOCK) { paused = false; LOCK.notifyAll(); } }

    public static boolean awaitDestroyed(MIDlet midlet, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (LOCK) {
            // Waits in slices of the time left, since wait can return early; a MIDlet already
            // destroyed returns true at once, and with ms 5000 a destruction at 1200 ms ends the
            // wait there.
            for (long left = ms; !destroyed.containsKey(midlet) && left > 0; left = end - System.currentTimeMillis()) LOCK.wait(left);
            return destroyed.containsKey(midlet);
        }
    }

    /** A new screen as AbstractMain makes it, with the static game state of an earlier one cleared. */
    public static TombGameScreen newScreen() throws Exception {
        init();
        reset();
        return quiet(TombGameScreen.class);
    }

    /**
     * Clears every static the game keeps across screens: the hero, Enemy's map, the two
     * singletons, dialog and keys, flags and the statistics counters.
     */
    private static void reset() throws Exception {
        TombGameScreen.player = null;
        set(Enemy.class, null, "map", null);
        set(SmsPurchase.class, null, "instance", null);
        set(TransitionEffect.class, null, "instance", null);
        DialogPanel.getInstance().clear();
        KeyState.getInstance().reset();
        set(KeyState.class, KeyState.getInstance(), "debouncing", Boolean.FALSE);
        Hero.fairyEnabled = true;
        Hero.inSpikes = false;
        AbstractMain.soundEnabled = true;
        TombGameScreen.statsScore = TombGameScreen.itemCount = TombGameScreen.killCount = TombGameScreen.elapsedSeconds = 0;
    }

    /** Builds an object while the missing audio line's stack traces are kept off the log. */
    private static <T> T quiet(Class<T> c) throws Exception {
        // System.err goes to a sink only while the constructor runs, restored in finally even if
        // it throws; newInstance needs a public no-argument constructor.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() { public void write(int b) { } }));
        try { return c.newInstance(); } finally { System.setErr(err); }
    }

    /** One pass of the game loop: a tick, then the repaint the loop asks for. */
    public static Image step(GameCanvas s) {
        // Tick before paint, so each image shows the state after this pass.
        s.tick();
        Image img = Image.createImage(176, 220);
        s.paint(img.getGraphics());
        return img;
    }

    public static Image steps(GameCanvas s, int n) {
        Image img = null;
        // Returns the last frame, or null when n is 0.
        for (int i = 0; i < n; i++) img = step(s);
        return img;
    }

    /** Press, a loop pass, release, a loop pass. */
    public static void tap(GameCanvas s, int key) {
        // Each half gets its own step so the game sees the press and the release in separate
        // updates.
        s.keyPressed(key);
        step(s);
        s.keyReleased(key);
        step(s);
    }

    /** Waits out KeyState's 300 ms debounce, which drops the presses that follow a screen change. */
    public static void debounce() throws InterruptedException {
        // 310 ms, just past the 300 ms window.
        Thread.sleep(310);
    }

    /** Logo, splash, then the main menu. */
    public static void toMainMenu(TombGameScreen s) {
        // Twenty steps each for logo and splash.
        steps(s, 40);
    }

    /** From the main menu: new game, loading, title, the story paged by key 5, then play. */
    public static void startPlay(TombGameScreen s) {
        tap(s, Canvas.KEY_NUM5);
        // Up to 50 steps for the story's phase 7, then at most ten fire taps while it lasts; if
        // the story never shows, both loops end quietly and the caller's phase check fails.
        for (int i = 0; i < 50 && s.phase != 7; i++) step(s);
        for (int i = 0; i < 10 && s.phase == 7; i++) tap(s, Canvas.KEY_NUM5);
    }

    public static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha masked off, so colours compare as 0xRRGGBB.
        return px[0] & 0xFFFFFF;
    }

    /** Count of pixels of one colour in a rectangle. */
    public static int count(Image img, int rgb, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        // Reads w * h pixels row by row with scan length w.
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** Count of pixels in rows y to y + h that differ from the flat background at (0, y). */
    public static int ink(Image img, int y, int h) {
        // The background is whatever colour the strip's top-left pixel has; a 176 by 2 strip with
        // 30 pixels unlike it gives 352 - 322 = 30.
        return 176 * h - count(img, rgb(img, 0, y), 0, y, 176, h);
    }

    /** Count of near-white pixels in a rectangle: the game's white text, drawn smoothed. */
    public static int light(Image img, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        // Every channel must have bits 0xB0 set, that is be at least 176, so smoothed edges of
        // white text pass while mid greys fail.
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xB0B0B0) == 0xB0B0B0) n++;
        return n;
    }

    /** The entities a stage holds. */
    public static Vector items(Stage level) throws Exception {
        // The private entities field of the Stage, then that EntityList's items: the live vector,
        // not a copy.
        return (Vector) get(EntityList.class, get(Stage.class, level, "entities"), "items");
    }

    public static Object get(Class<?> c, Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself, so c must be the declaring
        // class.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void set(Class<?> c, Object o, String name, Object v) throws Exception {
        // A static field takes null for o.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * The test's own sms: connection, which reports every message sent: registered, it makes a
     * purchase succeed. Only a test's own call registers it.
     */
    public static class PaidSms extends ConnectorAdapter implements MessageConnection {
        /**
         * Each send adds the address, a space, then the text.
         */
        public final java.util.List<String> sent = new ArrayList<String>();

        /**
         * Takes over the sms scheme, so the game's sms opens reach this object.
         */
        public PaidSms register() { ImplFactory.registerGCF("sms", this); return this; }
        public void unregister() { ImplFactory.unregistedGCF("sms", this); }

        /**
         * Every open returns this same connection, whatever the address.
         */
        public Connection open(String name, int mode, boolean timeouts) { return this; }
        public Message newMessage(String type) { return newMessage(type, null); }
        /**
         * The address given here is kept in the message; no timestamp is ever set.
         */
        public Message newMessage(String type, final String address) {
            return new TextMessage() {
                String text, addr = address;
                public String getPayloadText() { return text; }
                public void setPayloadText(String t) { text = t; }
                public String getAddress() { return addr; }
                public void setAddress(String a) { addr = a; }
                public Date getTimestamp() { return null; }
            };
        }
        public int numberOfSegments(Message m) { return 1; }
        public Message receive() { return null; }
        /**
         * Assumes a TextMessage, which is all newMessage makes.
         */
        public void send(Message m) { sent.add(m.getAddress() + " " + ((TextMessage) m).getPayloadText()); }
        public void setMessageListener(MessageListener l) { }
        public void close() { }
    }

    /** J2SEDevice whose Display event threads wait while the events are held. */
    public static class GatedDevice extends J2SEDevice {
        /**
         * Wraps the device's factory: only the event dispatcher is new, and every other UI part is
         * delegated unchanged.
         */
        public UIFactory getUIFactory() {
            final UIFactory ui = super.getUIFactory();
            return new UIFactory() {
                public EventDispatcher createEventDispatcher(Display display) {
                    EventDispatcher d = new EventDispatcher() {
                        protected void post(Event e) {
                            // Blocks while paused; an interrupt drops the event rather than
                            // posting it.
                            synchronized (LOCK) { while (paused) try { LOCK.wait(); } catch (InterruptedException x) { return; } }
                            super.post(e);
                        }
                    };
                    Thread t = new Thread(d, "event-thread"); // Display.serviceRepaints checks this name
                    // Daemon, so it cannot keep the JVM alive after the tests.
                    t.setDaemon(true);
                    t.start();
                    return d;
                }
                public AlertUI createAlertUI(Alert a) { return ui.createAlertUI(a); }
                public CanvasUI createCanvasUI(Canvas c) { return ui.createCanvasUI(c); }
                public CommandUI createCommandUI(Command c) { return ui.createCommandUI(c); }
                public FormUI createFormUI(Form f) { return ui.createFormUI(f); }
                public ListUI createListUI(List l) { return ui.createListUI(l); }
                public TextBoxUI createTextBoxUI(TextBox t) { return ui.createTextBoxUI(t); }
            };
        }
    }
}
