/*
 * Models a pickup at a fixed world position that is consumed when the player touches it. spawn
 * adds one to the current level; each update tests overlap with TombGameScreen.player and, on
 * contact, deactivates it, grants the kind's reward, bumps the shared item counter and plays a
 * sound.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Target extends Sprite implements Combatant {
    private Target(int x, int y, int c) {
        activate();

        worldX = x;
        worldY = y;
        kind = c;
        // Kinds other than 1 and 2 leave frameWidth and frameHeight unchanged here, and the hit
        // box and frame below use those values.
        switch (kind) {
            case 1: {
                frameWidth = 16;
                frameHeight = 16;
                break;
            }
            case 2: {
                frameWidth = 12;
                frameHeight = 16;
                break;
            }
        }

        setHitBox(worldX,worldY,frameWidth,frameHeight);
        setFrame(0,0,frameWidth, frameHeight);
        resetFrame();
    }

    public static void spawn(int x, int y, int c) {
        game.getLevel().addEntity(new Target(x, y, c));
    }

    public void render(Graphics g) {
        Image image = null;
        switch (kind) {
            case 1: {
                image = StageState.qianImage;
                break;
            }
            case 2: {
                image = StageState.hpGoodImage;
                break;
            }
        }
        if (image != null) {
            draw(g, image, 0, 0);
        }
    }

    public void update() {
        applyHit(TombGameScreen.player);

        if (1 != kind) {
            cycleFrame(3);
            // The source rectangle steps one frame width every two ticks; for kind 2, animTick 4
            // selects x = 24.
            setFrame(frameWidth * (animTick / 2), 0, frameWidth, frameHeight);
        }
    }




    private void applyHit(Hero hero) {
        if (hero.alive && hero.energy > 0 && collidesWith(hero)) {
            // The pickup is deactivated before the reward is applied; the counter and sound below
            // run for every kind, including kinds other than 1 and 2.
            this.deactivate();
            switch (kind) {
                case 1:// 金钱；
                    game.score += 200;
                    TombGameScreen.statsScore += 200;
                    Effect.spawn(worldX, worldY, 200);
                    break;
                case 2://血瓶；
                    hero.gainEnergy();
                    break;
            }
            TombGameScreen.itemCount++;
            game.getSoundPlayer().play("event", 1);
        }
    }


    public boolean isActive() {
        return alive;
    }
}
