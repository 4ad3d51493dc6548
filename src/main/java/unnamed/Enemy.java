/*
 * Level objects that move, hurt or carry the hero, each selected by a kind number fixed at
 * construction. The constructor reads a mode into animState and sets bounds, speed, frame size and
 * health. update then dispatches on kind to a movement routine (moveByMode, wander or patrol),
 * refreshes the hit box and checks contact with the hero and the fairy. It removes the object
 * through checkDefeated once health reaches zero. render draws the frame chosen by the animTick
 * that update advanced, and all instances share one static MapView taken from Sprite.camera on the
 * first construction, so a camera must exist before any enemy is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Sprite implements Combatant {
    /**
     * Starts at 2 or 3 for kinds 1, 2, 7 and 9, and at 1000 for kinds 3 to 6 and 8; within this
     * class only checkFairyHit lowers it, straight to zero.
     */
    public int health;
    /**
     * Turn-around bounds for modes 0/1 (x) and 2/3 (y); kind 7's patrol also reads maxX as its
     * re-entry x.
     */
    private int minX, maxX, minY, maxY;
    /**
     * Set to 8 only by mode 8; from then on moveByMode always hands over to wander, whatever
     * animState holds.
     */
    private int walkMode;
    /**
     * Corner of the wander box for mode 8; kind 5 instead reads these as column and row into
     * map.mapData, set through setOrigin.
     */
    private int originX, originY;
    private int rangeX, rangeY;

    /**
     * Shared by all enemies and filled once, on the first construction.
     */
    private static MapView map;


    /**
     * arg3 and arg4 mean different things per mode: x bounds for 0, 1, 9 and 10, y bounds for 2
     * and 3, and box width and height for 8; other modes leave them unused.
     */
    private Enemy(int x, int y, int kind, int arg3, int arg4, int mode) {
        if (map == null) {
            map = (MapView) Sprite.camera;
        }
        activate();
        this.kind = kind;
        animState = mode;
        switch (animState) {
            case 0:
            case 1:
            case 9:
            case 10:
                minX = arg3;
                maxX = arg4;
                break;
            case 2:
            case 3:
                minY = arg3;
                maxY = arg4;
                break;
            // Mode 8 wanders inside originX..originX+rangeX and originY..originY+rangeY. walkMode
            // marks this mode, and the walk starts leftward.
            case 8:
                walkMode = 8;
                animState = 0;
                originX = x;
                originY = y;
                rangeX = arg3;
                rangeY = arg4;
                break;
        }
        worldX = x;
        worldY = y;
        resetFrame();
        // Kind 3 sets no hit size and never moves; kind 5 starts with zero speed, and update gives
        // it speedY 2 only while its map cell holds 23.
        switch (kind) {
            case 1:
                speedX = 3;
                speedY = 3;
                frameWidth = 45;
                frameHeight = 44;
                health = 2;
                resetHitSize();
                break;
            case 2:
                speedX = 3;
                speedY = 3;
                frameWidth = 18;
                frameHeight = 37;
                health = 2;
                setHitSize(18, 30);
                break;
            case 3:
                speedY = 0;
                speedX = 0;
                worldX = x;
                worldY = y;
                frameWidth = 32;
                frameHeight = 32;
                health = 1000;
                break;
            case 4:
            case 6:
            case 8:
                speedY = 2;
                speedX = 2;
                frameWidth = 32;
                frameHeight = 32;
                health = 1000;
                resetHitSize();
                break;
            case 5:
                frameWidth = 46;
                frameHeight = 14;
                speedY = 0;
                speedX = 0;
                health = 1000;
                setHitSize(46, 12);
                break;
            case 7:
                speedY = 0;
                speedX = 3;
                frameWidth = 37;
                frameHeight = 32;
                health = 3;
                resetHitSize();
                break;
            case 9:
                speedY = 2;
                speedX = 2;
                frameWidth = 26;
                frameHeight = 41;
                health = 2;
                resetHitSize();
                break;
        }
    }

    /**
     * Adds an enemy built with create, so a caller can adjust it first, for example with
     * setOrigin.
     */
    public static void addSprite(Enemy e) {
        game.getLevel().addEntity(e);
    }

    /**
     * Builds and registers in one step, leaving no chance to call setOrigin before the enemy is in
     * the level.
     */
    public static void spawn(int x, int y, int kind, int arg3, int arg4, int mode) {
        game.getLevel().addEntity(new Enemy(x, y, kind, arg3, arg4, mode));
    }

    /**
     * Returns an enemy that is not added to the level here; pass it to addSprite for that.
     */
    public static Enemy create(int x, int y, int kind, int arg3, int arg4, int mode) {
        return new Enemy(x, y, kind, arg3, arg4, mode);
    }

    /**
     * Also moves the wander box of a mode 8 object, shifting the area it roams.
     */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Step order matters: movement comes first so the hit box and contact checks use the new
     * position, and checkDefeated comes last so a fairy hit in the same update removes the enemy
     * at once.
     */
    public void update() {
        switch (kind) {
            case 1:
                moveByMode();
                syncHitBox();
                attackTarget(TombGameScreen.player);
                checkFairyHit();
                cycleFrame(4);
                checkDefeated();
                break;
            case 2:
                moveByMode();
                syncHitBox();
                attackTarget(TombGameScreen.player);
                checkFairyHit();
                cycleFrame(2);
                checkDefeated();
                break;
            case 3:
                cycleFrame(100);
                // Resetting animTick restarts the count, so a hazard is spawned each time the
                // counter climbs past 80.
                if (animTick > 80) {
                    animTick = 0;
                    spawnHazard(worldX, worldY);
                }
                break;
            case 4:
            case 6:
            case 8:
                moveByMode();
                syncHitBox();
                carryHero(TombGameScreen.player);
                break;
            case 5:
                // Kind 5 moves only while the map cell at originX, originY holds 23; otherwise
                // speedY is 0 and the object stays put.
                if (map.mapData[originX][originY] == 23) {
                    speedY = 2;
                } else {
                    speedY = 0;
                }
                if (speedY != 0) {
                    moveByMode();
                }
                syncHitBox();
                cycleFrame(3);
                carryHero(TombGameScreen.player);
                break;
            case 7:
                // Kind 7 does nothing, not even animate, until its screen x is below twice the
                // screen width.
                if (screenX() < game.getWidth() * 2) {
                    patrol();
                    if (animState == 9) {
                        // The hit box is 10 px narrower than the frame and its x offset depends on
                        // direction: 12 when walking left (state 9), frameWidth - 12 = 25 when
                        // walking right.
                        setHitBox(worldX + 12, worldY, frameWidth - 10, frameHeight);
                    } else {
                        setHitBox(worldX - 12 + frameWidth, worldY, frameWidth - 10, frameHeight);
                    }
                    cycleFrame(3);
                    attackTarget(TombGameScreen.player);
                    checkFairyHit();
                    checkDefeated();
                }
                break;
            case 9:
                moveByMode();
                cycleFrame(3);
                // The box covers worldY - 7 to worldY + 13, only the top part of the 41 px frame.
                setHitBox(worldX, worldY - 7, frameWidth, 20);
                attackTarget(TombGameScreen.player);
                checkFairyHit();
                checkDefeated();
                break;
        }
    }

    /**
     * Kills the enemy on contact with the hero's fairy, but only when fairies are enabled and the
     * fairy is of kind 6.
     */
    private void checkFairyHit() {
        if (Hero.fairyEnabled && TombGameScreen.player.fairy != null && TombGameScreen.player.fairy.kind == 6
                && collidesWith(TombGameScreen.player.fairy)) {
            // Zero health makes checkDefeated award points and remove this enemy on the same
            // update.
            health = 0;
        }
    }

    /**
     * Kind 7 walks in one direction only. Once it is 50 px past the far screen edge, it is moved
     * back to maxX if that point lies off screen on the side it walks in from, so it re-enters;
     * otherwise it is removed.
     */
    private void patrol() {
        switch (animState) {
            case 9:
                moveX(-speedX);
                if (screenX() < -50) {
                    if (map.toLocalX(maxX) > game.getWidth()) {
                        worldX = maxX;
                    } else {
                        deactivate();
                    }
                }
                break;
            case 10:
                moveX(speedX);
                if (screenX() > game.getWidth() + 50) {
                    // Example: with a 240 px screen, maxX must map to a local x between -240 and
                    // -50 for a right walker to be sent back.
                    if (map.toLocalX(maxX) > -game.getWidth() && map.toLocalX(maxX) < -50) {
                        worldX = maxX;
                    } else {
                        deactivate();
                    }
                }
                break;
        }
    }

    /**
     * Modes 0/1 clamp x to the bound and reverse; modes 2/3 reverse once worldY passes minY or
     * maxY, with no clamp.
     */
    private void moveByMode() {
        if (walkMode == 8) {
            wander();
            return;
        }
        switch (animState) {
            case 0:
                moveX(-speedX);
                if (worldX < minX) {
                    worldX = minX;
                    animState = 1;
                }
                break;
            case 1:
                moveX(speedX);
                if (worldX > maxX) {
                    worldX = maxX;
                    animState = 0;
                }
                break;
            case 2:
                moveY(-speedY);
                if (worldY < minY) {
                    animState = 3;
                }
                break;
            case 3:
                moveY(speedY);
                if (worldY > maxY) {
                    animState = 2;
                }
                break;
            case 8:
                wander();
                break;
        }
    }

    /**
     * Only the axis being moved along is checked, so after a turn to the other axis the object can
     * stay just outside the box on the first axis.
     */
    private void wander() {
        switch (animState) {
            case 0:
                moveX(-speedX);
                if (worldX < originX) {
                    randomizeMode();
                }
                break;
            case 1:
                moveX(speedX);
                if (worldX > originX + rangeX) {
                    randomizeMode();
                }
                break;
            case 2:
                moveY(-speedY);
                if (worldY < originY) {
                    randomizeMode();
                }
                break;
            case 3:
                moveY(speedY);
                if (worldY > originY + rangeY) {
                    randomizeMode();
                }
                break;
        }
    }

    /**
     * Loops until the random pick differs from the current direction, so each call changes
     * direction; the new direction is also returned.
     */
    private int randomizeMode() {
        int mode = animState;
        while (animState == mode) {
            animState = Gfx.randomInt(0, 3);
        }
        return animState;
    }

    private void checkDefeated() {
        // Only kinds 1, 2, 7 and 9 call this. Health is only zeroed by checkFairyHit, so the
        // other kinds never score.
        if (health <= 0) {
            // 50 is the fallback for kinds without a case below.
            int points = 50;
            switch (kind) {
                case 1:
                    points = 150;
                    break;
                case 2:
                    points = 100;
                    break;
                case 7:
                    points = 200;
                    break;
                case 9:
                    points = 250;
            }
            // Example: a kind 7 defeat adds 200 to both game.score and statsScore, counts one kill
            // and shows the 200 in an effect placed 7 px right of the enemy's x.
            game.score += points;
            TombGameScreen.statsScore += points;
            TombGameScreen.killCount++;
            Effect.spawn(worldX + 7, worldY, points);
            deactivate();
        }
    }

    /**
     * Only kind 3 drops hazards; any other kind gets no effect.
     */
    private void spawnHazard(int x, int y) {
        switch (kind) {
            case 3:
                Hazard.spawn(x, y, -1, 3);
                break;
        }
    }

    /**
     * Deals one point of damage per update while touching, skipped while the hero is invulnerable
     * or already out of energy.
     */
    private void attackTarget(Hero target) {
        if (target.invulnerableTimer <= 0 && target.energy > 0 && collidesWith(target)) {
            target.takeDamage(1);
        }
    }

    /**
     * Treats this object as a platform. The hero counts as standing on it when its x lies from 30
     * px left of worldX to 20 px right of it and its y is from 12 px above to 3 px below worldY -
     * frameHeight, and a kind 3 hero must not be rising. Example: a 32 px tall platform at worldY
     * 200 catches a hero with y from 156 to 171 and sets that y to 168.
     */
    private void carryHero(Hero target) {
        if (map.isAtEnd(target)) {
            return;
        }

        if (target.worldX + 30 >= worldX && target.worldX <= worldX + 32 - 12
                && target.worldY >= worldY - frameHeight - 12 && target.worldY <= worldY - frameHeight + 3
                && (target.kind != 3 || target.speedY >= 0)) {
            Hero.onPlatform = true;
            target.worldY = worldY - frameHeight;
            // Landing turns hero kinds 3 and 5 into kind 1.
            if (target.kind == 3 || target.kind == 5) {
                target.kind = 1;
            }
            // Only horizontal movers push the hero along, by the platform's own speed and only
            // when resolveWalls returns true; vertical platforms carry the hero through the y snap
            // above on each update.
            switch (animState) {
                case 0:
                    if ((TombGameScreen.player.kind == 1 || TombGameScreen.player.kind == 2) &&
                            map.resolveWalls(TombGameScreen.player)) {
                        target.moveX(-speedX);
                    }
                    break;
                case 1:
                    if ((TombGameScreen.player.kind == 1 || TombGameScreen.player.kind == 2) &&
                            map.resolveWalls(target)) {
                        target.moveX(speedX);
                    }
                    break;
            }
        }
    }

    /**
     * Kinds 1, 5 and 7 advance their strip frame every second animTick, and kinds 2 and 9 every
     * tick; the other kinds draw one fixed cell of MapView.mapImgs.
     */
    public void render(Graphics g) {
        Image image = null;
        switch (kind) {
            case 1:
                image = StageState.guai2Image;
                setFrame(frameWidth * (animTick / 2), 0, frameWidth, frameHeight);
                break;
            case 2:
                image = StageState.guai6Image;
                setFrame(frameWidth * animTick, 0, frameWidth, frameHeight);
                break;
            case 3:
                image = MapView.mapImgs;
                setFrame(32, 160, 32, 32);
                break;
            case 4:
                image = MapView.mapImgs;
                setFrame(32, 0, frameWidth, frameHeight);
                break;
            case 5:
                image = StageState.flyUpImage;
                setFrame(frameWidth * (animTick / 2), 0, frameWidth, frameHeight);
                break;
            case 6:
                image = MapView.mapImgs;
                setFrame(0, 128, frameWidth, frameHeight);
                break;
            case 7:
                image = StageState.guai5Image;
                setFrame(frameWidth * (animTick / 2), 0, frameWidth, frameHeight);
                boolean flip = false;
                // Kind 7's image is flipped while walking right (state 10), and at animTick 1 it
                // is drawn with a 2 px x offset.
                if (animState == 10) {
                    flip = true;
                }
                int offsetX = 0;
                if (animTick == 1) {
                    offsetX = 2;
                }
                // Returns after drawing so the plain draw below does not paint the sprite a second
                // time without the flip.
                drawWithFlip(g, image, offsetX, 0, flip);
                return;
            case 8:
                image = MapView.mapImgs;
                setFrame(0, 96, frameWidth, frameHeight);
                break;
            case 9:
                image = StageState.guai3Image;
                setFrame(frameWidth * animTick, 0, frameWidth, frameHeight);
                boolean ifflip = false;
                // Kind 9 is drawn flipped while moving right (state 1).
                if (animState == 1) {
                    ifflip = true;
                }
                drawWithFlip(g, image, 0, 0, ifflip);
                return;
        }
        if (image != null) {
            draw(g, image, 0, 0);
        }
    }

    public boolean isActive() {
        return alive;
    }
}
