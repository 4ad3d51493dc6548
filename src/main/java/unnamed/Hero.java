/*
 * Runs the player character as a state machine keyed on kind. Each update reads KeyState, can
 * change kind, and moves through MapView checks. drawPose then picks the sheet frame, hit box and
 * draw offsets for the new kind and animTick, and updateFairy moves a companion sprite. render
 * later draws with the image that loadImages fetched for the kind. The map and scene come from
 * Sprite.camera and Sprite.game when the hero is built. initialize sets position, energy and
 * invulnerability, so it has to run before update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends Sprite implements Combatant {
    private Image runImage;
    private Image stayImage;
    private Image squatImage;
    private Image jumpImage;
    private Image fireImage;
    private Image fairyImage;
    /**
     * Kept between 0 and 8 by gainEnergy and restoreEnergy. Reaching 0 or less leads to kind 7.
     */
    public int energy;
    /**
     * Rises by one per update to 800. sendFairy needs the full 800 and resets it to 0.
     */
    public int spiritCharge;
    private boolean spiritHintShown = false;
    /**
     * Counts down once per update. While it is above 0, takeDamage does nothing and render blinks
     * the sprite.
     */
    public int invulnerableTimer;
    /**
     * Counts down once per update. Kind 6 can start again only when it is 0 or less.
     */
    private int attackCooldown;
    /**
     * Allows one shot per jump and is cleared only by startJump.
     */
    private boolean shotFired;
    private boolean firing;
    /**
     * Set by a jump from key 5 or key 4. Kind 3 then steers in the facing direction without any
     * key held.
     */
    private boolean airborne;
    /**
     * The worldY where the current jump or fall began, used on landing to measure the drop.
     */
    private int jumpStartY;
    /**
     * While true, checkFall never starts a fall.
     */
    public static boolean onPlatform;
    public static boolean fairyEnabled = true;
    /**
     * Set by drawPose on every update and applied by render, so the drawn image lines up with the
     * chosen frame.
     */
    private byte drawOffsetX;
    private byte drawOffsetY;
    public static boolean inSpikes = false;
    private MapView map;
    private TombGameScreen scene;
    public Sprite fairy;
    /**
     * Where the fairy is heading, either its follow point in kind 1 or the sendFairy target in
     * kind 6.
     */
    private int fairyTargetX;
    private int fairyTargetY;
    /**
     * Lets the fairy animate and jitter only on every third update.
     */
    private int fairyFrameCounter = 0;
    private byte fairyOffsetX = 0;
    private byte fairyOffsetY = 0;

    /**
     * The casts throw if Sprite.game is not a TombGameScreen or Sprite.camera is not a MapView.
     */
    public Hero() {
        scene = (TombGameScreen) Sprite.game;
        map = (MapView) Sprite.camera;
        setHitSize(33, 43);
    }

    public void gainEnergy() {
        energy++;
        if (energy > 8) {
            energy = 8;
        }
    }

    public void restoreEnergy() {
        energy = 8;
    }

    public void restart() {
        initialize();
    }

    public void initialize() {
        // Gives 25 updates of invulnerability after a spawn or restart.
        invulnerableTimer = 25;
        speedY = 0;
        activate();
        kind = 1;
        energy = 8;
        spiritCharge = 0;
        inSpikes = false;
        faceRight();
        // The spawn position is set before updateCamera so the camera centres on the new spot.
        setSpawnPosition();
        map.updateCamera(this);
        if (fairyEnabled) {
            if (fairy == null) {
                fairy = new Sprite();
                fairy.kind = 1;
                fairy.frameWidth = 15;
                fairy.frameHeight = 22;
                fairy.resetHitSize();
            }
            // With animState 0, the facing that steer moves left, the fairy starts 27 pixels right
            // of worldX. With animState 1 it starts 8 pixels left. In both cases it is frameHeight
            // plus 4 above worldY.
            switch (animState) {
            case 0:
                fairy.worldX = worldX - 8 + 35;
                fairy.worldY = worldY - frameHeight - 4;
                break;
            case 1:
                fairy.worldX = worldX - 8;
                fairy.worldY = worldY - frameHeight - 4;
                break;
            }
        }
    }

    private void setSpawnPosition() {
        // Stages 1, 3, 4 and 5 spawn at (10, 224) and stage 2 at (10, 30). Any other stage keeps
        // the current position.
        switch (scene.stageIndex) {
        case 1:
        case 3:
        case 4:
        case 5:
            worldX = 10;
            worldY = 224;
            break;
        case 2:
            worldX = 10;
            worldY = 30;
            break;
        }
    }

    public void update() {
        if (alive) {
            switch (kind) {
            case 1:
                // Losing the ground switches to kind 5 and skips input for this update. Otherwise
                // the checks below run in order, and the first match wins through its break.
                if (!checkFall()) {
                    // This also catches energy that ran out while airborne, once the hero lands in
                    // kind 1.
                    if (energy <= 0) {
                        kind = 7;
                        break;
                    }
                    if (KeyState.getInstance().getState((byte) 1) >= 1) {
                        kind = 4;
                        break;
                    }
                    if (KeyState.getInstance().getState((byte) 3) >= 1) {
                        faceRight();
                        kind = 2;
                        resetFrame();
                        break;
                    }
                    if (KeyState.getInstance().getState((byte) 2) >= 1) {
                        faceLeft();
                        kind = 2;
                        resetFrame();
                        break;
                    }
                    // Key 0 jumps straight up. Keys 5 and 4 jump left or right with airborne set,
                    // which has to happen after startJump because startJump clears it.
                    if (KeyState.getInstance().getState((byte) 0) >= 1) {
                        startJump();
                        break;
                    }
                    if (KeyState.getInstance().getState((byte) 5) >= 1) {
                        startJump();
                        airborne = true;
                        faceLeft();
                        break;
                    }
                    if (KeyState.getInstance().getState((byte) 4) >= 1) {
                        startJump();
                        airborne = true;
                        faceRight();
                        break;
                    }
                    if (KeyState.getInstance().getState((byte) 7) == 1) {
                        // A key 7 reading of 1 during the cooldown is used up without an attack.
                        if (attackCooldown <= 0) {
                            attackCooldown = 4;
                            kind = 6;
                            resetFrame();
                        }
                        break;
                    }
                    if (KeyState.getInstance().getState((byte) 6) == 1) {
                        sendFairy();
                        break;
                    }
                    cycleFrame(3);
                }
                break;
            case 2:
                if (!checkFall()) {
                    // Running stops when the key for the current facing is released, key 2 for
                    // animState 0 and key 3 for animState 1.
                    switch (animState) {
                    case 0:
                        if (KeyState.getInstance().getState((byte) 2) <= 0) {
                            kind = 1;
                        }
                        break;
                    case 1:
                        if (KeyState.getInstance().getState((byte) 3) <= 0) {
                            kind = 1;
                        }
                    }
                    if (2 == kind) {
                        steer();
                        cycleFrame(2);
                    }
                }
                break;
            case 3:
                // Landing needs a downward or zero speed and resolveFloor false, which the code
                // treats as ground beneath.
                if (speedY >= 0 && !map.resolveFloor(this)) {
                    // Java groups this as (!airborne && key 2) || key 3, so holding key 3 lands
                    // into kind 2 even after an airborne jump.
                    if (!airborne && KeyState.getInstance().getState((byte) 2) >= 1 || KeyState.getInstance().getState((byte) 3) >= 1) {
                        kind = 2;
                    } else {
                        kind = 1;
                    }
                    resetFrame();
                    speedY = 0;
                    // scroll the view after a long drop
                    if (worldY - jumpStartY >= 64) {
                        map.startScroll(1);
                    } else if (worldY - jumpStartY >= 32) {
                        map.startScroll(0);
                    }
                    airborne = false;
                } else {
                    // Only when no steering applies can key 6 send the fairy in mid-jump.
                    if (airborne) {
                        steer();
                    } else if (KeyState.getInstance().getState((byte) 2) >= 1) {
                        faceLeft();
                        steer();
                    } else if (KeyState.getInstance().getState((byte) 3) >= 1) {
                        faceRight();
                        steer();
                    } else if (KeyState.getInstance().getState((byte) 6) == 1) {
                        sendFairy();
                    }
                    // Gravity adds 3 while the speed is below 15. From -18 the moves are -15, -12
                    // and so on, reaching 0 at the top after 6 updates and 15 after 11.
                    if (speedY < 15) {
                        speedY += 3;
                    }
                    // A blocked ceiling turns the speed to 2, so the descent begins at once.
                    if (speedY < 0 && !map.resolveCeiling(this)) {
                        speedY = 2;
                    }
                    moveY(speedY);
                    // The shot spawns 16 pixels left of worldX for animState 0, or frameWidth - 20
                    // to the right for animState 1. attackCooldown 2 holds the firing pose for two
                    // updates.
                    if (!shotFired && KeyState.getInstance().getState((byte) 7) >= 1) {
                        firing = true;
                        attackCooldown = 2;
                        shotFired = true;
                        switch (animState) {
                        case 0:
                            Hazard.spawn(worldX - 16, worldY - frameHeight + 8 + 30, animState, 1);
                            break;
                        case 1:
                            Hazard.spawn(worldX + frameWidth - 20, worldY - frameHeight + 8 + 30, animState, 1);
                            break;
                        }
                    }
                }
                // The jump animation is frozen while firing and resumes once the cooldown reaches
                // 0.
                if (!firing) {
                    cycleFrame(1);
                } else if (attackCooldown <= 0) {
                    firing = false;
                }
                // Leaving far enough below the view ends the life through onDeath and
                // deactivates the hero.
                if (map.toLocalY(worldY - frameHeight) > scene.getHeight()) {
                    scene.onDeath();
                    deactivate();
                }
                break;
            case 4:
                if (!checkFall() && KeyState.getInstance().getState((byte) 1) <= -1) {
                    kind = 1;
                }
                break;
            case 5:
                // Here the landing thresholds are 128 and 96 pixels below jumpStartY. A fall of
                // 100 pixels calls startScroll(0).
                if (!map.resolveFloor(this)) {
                    resetFrame();
                    kind = 1;
                    if (worldY - jumpStartY >= 128) {
                        map.startScroll(1);
                        break;
                    }
                    if (worldY - jumpStartY >= 96) {
                        map.startScroll(0);
                    }
                    break;
                }
                if (map.toLocalY(worldY - frameHeight) > scene.getHeight()) {
                    scene.onDeath();
                    deactivate();
                    break;
                }
                fall();
                break;
            case 6:
                // Entry set cooldown 4, and cycleFrame advances animTick until it reaches 1. At
                // that point the shot spawns 6 pixels higher than the jump shot and the hero
                // returns to kind 1.
                if (animTick == 1) {
                    switch (animState) {
                    case 0:
                        Hazard.spawn(worldX - 16, worldY - frameHeight + 2 + 30, animState, 1);
                        break;
                    case 1:
                        Hazard.spawn(worldX + frameWidth - 20, worldY - frameHeight + 2 + 30, animState, 1);
                        break;
                    }
                    // A key 7 reading above 1 at the moment of the shot lengthens the cooldown to
                    // 8.
                    if (KeyState.getInstance().getState((byte) 7) > 1) {
                        attackCooldown = 8;
                    }
                    kind = 1;
                    resetFrame();
                    break;
                }
                cycleFrame(2);
                break;
            case 7:
                // After 15 updates this calls onDeath. resetFrame means a further call would
                // come only after another 15.
                if (animTick >= 15) {
                    resetFrame();
                    scene.onDeath();
                } else {
                    nextFrame();
                }
                break;
            }
            // The pose is picked after the state change, so frame and hit box match the new kind
            // in the same update.
            drawPose();
            updateFairy();
        }
        // Both timers count down even while the hero is not alive.
        if (invulnerableTimer > 0) {
            invulnerableTimer--;
        }
        if (attackCooldown > 0) {
            attackCooldown--;
        }
    }

    private void sendFairy() {
        // The target is 50 pixels left of worldX for animState 0 or 70 right for animState 1, and
        // 30 above worldY. Resetting the charge means another 800 updates before the next send.
        if (fairyEnabled && fairy != null && spiritCharge >= 800) {
            switch (animState) {
            case 0:
                fairyTargetX = worldX - 50;
                break;
            case 1:
                fairyTargetX = worldX + 40 + 30;
                break;
            }
            fairyTargetY = worldY - 30;
            // Kind 6 makes updateFairy fly the fairy to the target, then return it to following.
            // Alive, it can be touched: Enemy.checkFairyHit's collision test skips dead sprites.
            fairy.kind = 6;
            fairy.activate();
            spiritCharge = 0;
        }
    }

    private void drawFairy(Graphics g) {
        if (fairyEnabled) {
            // Calls loadImage again until it returns non-null.
            while (fairyImage == null) {
                fairyImage = Gfx.loadImage("/tianshi.png");
            }
            if (fairy != null && fairyImage != null) {
                fairy.draw(g, fairyImage, fairyOffsetX, fairyOffsetY);
            }
        }
    }

    private void updateFairy() {
        if (fairyEnabled) {
            if (fairy == null) {
                fairy = new Sprite();
                fairy.kind = 1;
                fairy.frameWidth = 15;
                fairy.frameHeight = 22;
                fairy.resetHitSize();
            }
            // Picks the 15 by 22 cell in column fairy.animTick of the sheet.
            fairy.setFrame(15 * fairy.animTick, 0, 15, 22);
            switch (fairy.kind) {
            case 1:
                fairy.animState = animState;
                // On one update in three the fairy advances its frame and takes random offsets
                // from Gfx.randomInt(1, 2) for x and (0, 1) for y. On the other updates the
                // offsets are 0.
                if (fairyFrameCounter >= 2) {
                    fairyFrameCounter = 0;
                    fairy.cycleFrame(2);
                    fairyOffsetX = (byte) Gfx.randomInt(1, 2);
                    fairyOffsetY = (byte) Gfx.randomInt(0, 1);
                } else {
                    fairyFrameCounter++;
                    fairyOffsetX = 0;
                    fairyOffsetY = 0;
                }
                switch (animState) {
                case 0:
                    fairyTargetX = worldX - 8 + 35;
                    fairyTargetY = worldY - frameHeight - 4;
                    break;
                case 1:
                    fairyTargetX = worldX - 8;
                    fairyTargetY = worldY - frameHeight - 4;
                    break;
                }
                // move halfway towards the target each frame
                fairy.worldX = fairyTargetX + fairy.worldX >> 1;
                fairy.worldY = fairyTargetY + fairy.worldY >> 1;
                break;
            case 6:
                fairy.cycleFrame(2);
                // Only the x distance is tested. Within 10 pixels the fairy snaps to the target
                // and returns to following. syncHitBox keeps its hit box with it while in flight.
                if (Math.abs(fairy.worldX - fairyTargetX) > 10) {
                    fairy.worldX = fairyTargetX + fairy.worldX >> 1;
                    fairy.worldY = fairyTargetY + fairy.worldY >> 1;
                    fairy.syncHitBox();
                } else {
                    fairy.worldX = fairyTargetX;
                    fairy.worldY = fairyTargetY;
                    fairy.kind = 1;
                }
                break;
            }
            // The hint is shown once per Hero object, because spiritHintShown is never set back to
            // false. Style 2 makes it blink and clear itself.
            if (spiritCharge < 800) {
                spiritCharge++;
            } else if (!spiritHintShown) {
                spiritHintShown = true;
                DialogPanel.getInstance().show(new String[]{"能量满，按9键", "发动精灵攻击"}, (byte) 2);
            }
        } else {
            // Turning the fairy off drops the sprite and image. updateFairy rebuilds the sprite if
            // it is turned on again.
            fairy = null;
            fairyImage = null;
        }
    }

    private void loadImages() {
        // Only the image for the current kind is loaded, with the same retry-until-non-null loops
        // as drawFairy. Kinds 3 and 5 use the jump image unless firing.
        switch (kind) {
        case 1:
            while (stayImage == null) {
                stayImage = Gfx.loadImage("/stay.png");
            }
            break;
        case 2:
            while (runImage == null) {
                runImage = Gfx.loadImage("/run.png");
            }
            break;
        case 3:
        case 5:
            if (!firing) {
                while (jumpImage == null) {
                    jumpImage = Gfx.loadImage("/jump.png");
                }
                break;
            }
            while (fireImage == null) {
                fireImage = Gfx.loadImage("/roleFire.png");
            }
            break;
        case 4:
        case 7:
            while (squatImage == null) {
                squatImage = Gfx.loadImage("/squat.png");
            }
            break;
        case 6:
            while (fireImage == null) {
                fireImage = Gfx.loadImage("/roleFire.png");
            }
            break;
        }
    }

    public void render(Graphics g) {
        // blink while invulnerable
        if (alive && (invulnerableTimer % 4 > 0 || invulnerableTimer <= 0)) {
            loadImages();
            Image img = null;
            switch (kind) {
            case 1:
                img = stayImage;
                break;
            case 2:
                img = runImage;
                break;
            case 3:
                if (firing) {
                    img = fireImage;
                } else {
                    img = jumpImage;
                }
                break;
            case 4:
            case 7:
                img = squatImage;
                break;
            case 5:
                img = jumpImage;
                break;
            case 6:
                img = fireImage;
                break;
            }
            // The fairy is drawn only when the hero image is present.
            if (img != null) {
                draw(g, img, drawOffsetX, drawOffsetY);
                drawFairy(g);
            }
        }
    }

    private void drawPose() {
        // Offsets are cleared first, so only the cases that set them move the image. Hit boxes add
        // drawOffsetX so the box follows the drawn sprite.
        drawOffsetX = 0;
        drawOffsetY = 0;
        switch (kind) {
        case 1:
            if (animTick <= 1) {
                setFrame(0, 0, 31, 43);
                setHitBox(worldX, worldY, 23, 43);
            } else {
                if (animState == 0) {
                    drawOffsetX = -1;
                }
                setFrame(50, 0, 32, 43);
                setHitBox(worldX + drawOffsetX + 8, worldY, 23, 43);
            }
            break;
        case 2:
            // Only when facing animState 1 does the run frame get shifted, by -7, -10 and -10 over
            // ticks 0 to 2.
            if (animState == 0) {
                drawOffsetX = 0;
            } else {
                switch (animTick) {
                case 0:
                    drawOffsetX = -7;
                    break;
                case 1:
                    drawOffsetX = -10;
                    break;
                case 2:
                    drawOffsetX = -10;
                    break;
                }
            }
            switch (animTick) {
            case 0:
                setFrame(6, 7, 40, 36);
                setHitBox(worldX + drawOffsetX, worldY, 35, 36);
                break;
            case 1:
                setFrame(53, 7, 43, 36);
                setHitBox(worldX + drawOffsetX, worldY, 35, 36);
                break;
            case 2:
                setFrame(103, 7, 43, 36);
                setHitBox(worldX + drawOffsetX, worldY, 35, 36);
                break;
            }
            break;
        case 3:
            if (firing) {
                drawOffsetX = -1;
                setFrame(55, 0, 39, 43);
                setHitBox(worldX + drawOffsetX, worldY, 30, frameHeight);
            } else {
                if (animState == 1 && animTick == 0) {
                    drawOffsetX = 4;
                }
                switch (animTick) {
                case 0:
                    setFrame(6, 0, 38, 43);
                    break;
                case 1:
                    setFrame(52, 0, 42, 43);
                    break;
                }
                setHitBox(worldX + drawOffsetX, worldY, 30, frameHeight);
            }
            break;
        case 4:
            drawOffsetY = 2;
            setFrame(1, 6, 31, 36);
            // The squat hit box is 31 by 34, matching the frame lowered by drawOffsetY.
            setHitBox(worldX, worldY, 31, 36 - drawOffsetY);
            break;
        case 5:
            setFrame(6, 0, 38, 43);
            setHitBox(worldX, worldY, frameWidth, frameHeight);
            break;
        case 6:
            if (animState == 1) {
                if (animTick == 0) {
                    drawOffsetX = -6;
                    setFrame(0, 0, 30, 43);
                    setHitBox(worldX + drawOffsetX, worldY, 30, frameHeight);
                } else {
                    drawOffsetX = -1;
                    setFrame(55, 0, 39, 43);
                    setHitBox(worldX + drawOffsetX, worldY, 30, frameHeight);
                }
            } else if (animTick == 0) {
                drawOffsetX = 7;
                setFrame(0, 0, 30, 43);
                setHitBox(worldX + drawOffsetX, worldY, 30, frameHeight);
            } else {
                drawOffsetX = -7;
                setFrame(55, 0, 39, 43);
                setHitBox(worldX + drawOffsetX, worldY, 30, frameHeight);
            }
            break;
        case 7:
            // No setHitBox for kind 7, so the last hit box stays in effect.
            drawOffsetX = -6;
            drawOffsetY = 7;
            setFrame(50, 18, 50, 25);
        }
    }

    private boolean checkFall() {
        // Starts kind 5 at speed 2 and records jumpStartY so the landing in kind 5 can measure the
        // drop.
        if (!onPlatform && map.resolveFloor(this)) {
            resetFrame();
            kind = 5;
            speedY = 2;
            jumpStartY = worldY;
            return true;
        }
        return false;
    }

    private void fall() {
        // Falling speed grows by 2 and is capped at 15. From 2 it runs 4, 6, … 14, 15.
        speedY += 2;
        if (speedY > 15) {
            speedY = 15;
        }
        moveY(speedY);
    }

    private void steer() {
        // Nothing moves unless resolveWalls is true. Facings 2 and 3 move vertically by 4,
        // staying within 0 to 224.
        if (map.resolveWalls(this)) {
            switch (animState) {
            case 0:
                // Horizontal steps are 6 pixels per update, left for animState 0 and right for
                // animState 1.
                moveX(-6);
                break;
            case 1:
                moveX(6);
                break;
            case 2:
                if (worldY > 0) {
                    worldY -= 4;
                }
                break;
            case 3:
                if (worldY < 224) {
                    worldY += 4;
                }
            }
        }
    }

    public void takeDamage(int damage) {
        if (invulnerableTimer > 0) {
            return;
        }
        energy -= damage;
        // The scene's damaged flag is set even when this hit ends the life.
        scene.damaged = true;
        if (energy <= 0) {
            Effect.spawnExplosion(worldX + 5, worldY + 5);
            // In kinds 3 and 5 the hero keeps moving. Kind 7 then comes from the energy check in
            // kind 1 after landing.
            if (kind != 5 && kind != 3) {
                kind = 7;
            }
        } else {
            scene.getSoundPlayer().play("lostBlood", 1);
            // A hit that does not end the life gives 20 updates of invulnerability.
            invulnerableTimer = 20;
        }
    }

    public void cancelAction() {
        // Only running and kind 4 are cancelled, both returning to kind 1 at its first frame.
        // Other kinds are left unchanged.
        switch (kind) {
        case 2:
            kind = 1;
            resetFrame();
            break;
        case 4:
            kind = 1;
            resetFrame();
            break;
        }
    }

    private void startJump() {
        firing = false;
        shotFired = false;
        airborne = false;
        kind = 3;
        // A speed of -18 moves the hero upward, and jumpStartY is the baseline for the drop
        // measured on landing.
        speedY = -18;
        jumpStartY = worldY;
        resetFrame();
    }

    public boolean isActive() {
        // Returns true in every state, including after deactivate.
        return true;
    }
}
