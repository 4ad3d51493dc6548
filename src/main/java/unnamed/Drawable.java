/*
 * Contract between an entity and the EntityList that updates, prunes and draws it each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An entity held by a Stage's EntityList, which updates and draws it.
 */
public interface Drawable {
    boolean isAlive();

    boolean isVisible();

    void update();

    void render(Graphics g);
}
