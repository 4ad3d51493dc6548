/*
 * Keeps a level's entities in insertion order with no duplicates. Each frame, updateAll goes from
 * back to front, updating live entities and passing dead ones to the owning Stage's removeEntity.
 * renderAll then goes from front to back and draws the visible ones.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏实体集合，用于管理各种添加到容器里的游戏实体
 */
public class EntityList {
    private Vector items;
    private Stage level;

    public EntityList(Stage level) {
        this.level = level;
        items = new Vector();
    }

    public int size() {
        return items.size();
    }

    public Object get(int index) {
    	return items.elementAt(index);
    }

    public void clear() {
        items.removeAllElements();
    }

    public void remove(Object item) {
        items.removeElement(item);
    }

    public void add(Object item) {
        // An item already in the list is ignored, so adding it again keeps its first position.
        if(!items.contains(item)) items.addElement(item);
    }

    /**
     * 更新所有的实体
     */
    public void updateAll()
    {
        // Walks backwards, so if removeEntity drops an entry from this list, entries not yet
        // visited do not shift.
        int n = size() - 1;
        
        for(int i = n; i >= 0; --i)
        {
            // Every element is cast to Drawable, so only Drawable objects may be added.
            Drawable entity = (Drawable)get(i);
            if(!entity.isAlive()) level.removeEntity(entity); else entity.update();
        }

    }

    /**
     * 绘制所有的实体
     */
    public void renderAll(Graphics g) {
        // The size is read once, so the list must not change while this loop draws.
        final int size = size();
        Drawable entity;
        for(int i = 0; i < size; i++) {
            entity = (Drawable) get(i);
            if(entity.isVisible()) entity.render(g);
        }
    }
}
