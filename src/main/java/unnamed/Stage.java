package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the drawable entities of a stage. clear empties the list, update updates every entity, and
 * paint renders them in list order.
 */
public class Stage {
    private EntityList entities;

    public Stage() {
        if (this.entities == null) {
            this.entities = new EntityList(this);
        }
    }

    public void addEntity(Drawable item) {
        this.entities.add(item);
    }

    public void removeEntity(Drawable item) {
        this.entities.remove(item);
    }

    public void clear() {
        this.entities.clear();
    }

    public void update() {
        this.entities.updateAll();
    }

    public void paint(Graphics g) {
        this.entities.renderAll(g);
    }
}
