/*
 * Plays sound resources through MIDP media Players, one at a time. Names are made into absolute
 * resource paths with .mid as the default. preload fills a cache, and once the cache exists, play
 * uses only cached players. Calls do nothing while AbstractMain.soundEnabled is false. Playing the
 * path held in currentSound starts the existing player again instead of switching.
 */
package unnamed;

import game.AbstractMain;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {
    private Player player;
    private String currentSound;
    private Hashtable cache;

    public void preload(String filename) {
        filename = normalizePath(filename);
        if (cache == null) {
            cache = new Hashtable();
        }
        // Each path is loaded once. A failed load is not cached, so a later preload tries again.
        if (!cache.containsKey(filename)) {
            Player p = createPlayer(filename);
            if (p != null) {
                cache.put(filename, p);
            }
        }
    }

    public void play(String audioPath, int loopCount) {
        if (!AbstractMain.soundEnabled) {
            return;
        }
        audioPath = normalizePath(audioPath);
        if (audioPath.equals(currentSound)) {
            startPlayer(loopCount, audioPath);
        } else {
            playInternal(audioPath, loopCount, true);
        }
    }

    private void playInternal(String sound, int loopCount, boolean allowReplay) {
        // play always passes true, so this early return never happens on that path.
        if (!allowReplay && player != null && player.getState() == Player.STARTED) {
            return;
        }
        stop();
        // With a cache present, a sound that was never preloaded gives a null player, so
        // startPlayer does nothing.
        if (cache != null) {
            player = (Player) cache.get(sound);
            startPlayer(loopCount, sound);
        } else {
            player = createPlayer(sound);
            startPlayer(loopCount, sound);
        }
    }

    private Player createPlayer(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            // realize and prefetch prepare the player before it is returned. Any failure yields
            // null.
            Player p = Manager.createPlayer(in, mimeType(path));
            p.realize();
            p.prefetch();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private void startPlayer(int loopCount, String path) {
        if (player != null) {
            try {
                // A loop count of 1 or less leaves the player's setting unchanged.
                if (loopCount > 1) {
                    player.setLoopCount(loopCount);
                }
                player.start();
                // currentSound is set only after start succeeds. A failure leaves it null, because
                // stop cleared it first.
                currentSound = path;
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
                // a cached player stays open for its next play
                if (cache == null) {
                    player.close();
                }
                player = null;
            } catch (MediaException e) {
            }
        }
        // Cleared even when no player was open, so the next play of any sound takes the switching
        // path.
        currentSound = null;
    }

    // makes the name an absolute resource path, defaulting to a .mid file
    private String normalizePath(String path) {
        // "bgm" becomes "/bgm.mid" and "/hit.wav" is unchanged. A dot anywhere in the name counts
        // as an extension.
        String result = path;
        if (!result.startsWith("/")) {
            result = "/" + result;
        }
        if (result.indexOf(".") == -1) {
            result = result + ".mid";
        }
        return result;
    }

    private String mimeType(String path) {
        String mime;
        // Only names ending in .wav are sent as wave audio. Everything else is treated as MIDI.
        if (path.endsWith(".wav")) {
            mime = "audio/x-wav";
        } else {
            mime = "audio/midi";
        }
        return mime;
    }
}
