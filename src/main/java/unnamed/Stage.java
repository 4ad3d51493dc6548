package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the drawable entities of a stage. show empties the list, hide updates every entity, and
 * paint renders them in list order.
 */
public class Stage {
    private EntityList renderer;

    public Stage() {
        if (this.renderer == null) {
            this.renderer = new EntityList(this);
        }
    }

    public void addListener(Drawable item) {
        this.renderer.add(item);
    }

    public void removeListener(Drawable item) {
        this.renderer.remove(item);
    }

    public void show() {
        this.renderer.clear();
    }

    public void hide() {
        this.renderer.updateAll();
    }

    public void paint(Graphics g) {
        this.renderer.renderAll(g);
    }
}
