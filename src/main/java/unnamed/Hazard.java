/*
 * Short-lived level entities created through spawn. Kind 1 moves sideways 10 px per tick, hits the
 * first live enemy it overlaps and ends once animTick reaches 4. Kind 3 falls 3 px per tick, hurts
 * the hero on contact and is removed after it drops below the screen. render picks the image and
 * frame for each kind, and isAlive lets the entity list drop hazards that were deactivated.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏危险类Hazard，包括飞行攻击和水流等特效
 */
public class Hazard extends Sprite implements Drawable {

    /**
     * 构造函数
     */
    private Hazard(int side, int id) {
        kind = id;
        animState = side;
        activate();
        
        // Kinds other than 1 and 3 get no speed or size here and draw nothing in render.
        switch(kind) {
            case 1: {
                // animState 1 sends a kind 1 hazard right at 10 px per tick, and any other value
                // sends it left.
                if(animState == 1) {
                    speedX = 10;
                } else {
                    speedX = -10;
                }
                speedY = 0; 
                
                // 刷新碰撞区域
                frameWidth  = 38;
                frameHeight = 30;
                // The hit box, 30 by 28, is smaller than the 38 by 30 frame.
                setHitSize(30, 28);
                break;
            }
            case 3: {
                speedX = 0;
                speedY = 3;
                
                // 刷新碰撞区域
                frameWidth  = 32;
                frameHeight = 32;
                resetHitSize();
                
                // Kind 3 always shows the same 32 by 32 cell, which render sets again each frame.
                setFrame(32, 160,
                        frameWidth, frameHeight);
                break;
            }
        }
    }

    /**
     * 更新逻辑
     */
    public void update() {
        switch(kind) {
            case 1: {
                // This check runs before moving, so kind 1 gets its last move on the tick before
                // animTick reaches 4. Its hit box is synced before the enemy scan.
                if(animTick >= 4) {
                    deactivate();
                    break;
                }
                
                // 取位置
                syncHitBox();
                // 攻击近身怪物
                attackNearest();
                // 移动
                move();
                // 获取下一组动画帧
                nextFrame();
                break;
            }
            case 3: {
                // Removed once its screen y reaches canvas height plus one frame, 220 + 32 = 252,
                // so it is fully off screen.
                if(screenY() >= game.getHeight() + frameHeight) {
                    deactivate();
                    break;
                }
                
                // Moving before syncing means the hero check uses the new position.
                move();
                syncHitBox();
                hitHero(TombGameScreen.player);
                break;
            }
        }
    }
    
    /**
     * 绘制逻辑
     * */
    public void render(Graphics g) {
        Image image = null;
        
        // 取绘制图片
        switch(kind) {
            case 1:{
                image = StageState.flySkillImage;
                // Picks column animTick from a strip of 38 px frames, so animTick 2 reads x 76.
                setFrame(frameWidth*animTick, 0, frameWidth, frameHeight);
                break;
            }
            case 3: {
                image = MapView.mapImgs;
                setFrame(32, 160,
                        frameWidth, frameHeight);
                break;
            }
        }
        // A null image leaves nothing drawn.
        if(image != null) draw(g, image, 0, 0);
    }
    
    /**
     * 返回是否仍然存活
     * */
    public boolean isAlive() {
        return alive;
    }
    
    /**
     * 与主角碰撞时，非水流类型随即消失，主角仍有能量时受到伤害
     */
    private void hitHero(Hero hero) {
        if(hero.alive && collidesWith(hero)) {
            // Kind 3 stays after a hit, so it can hurt the hero again on later ticks while they
            // still overlap.
            if(kind != 3) {
                deactivate();
            }
            // Damage is applied only while the hero still has energy above 0.
            if(hero.energy > 0) {
                hero.takeDamage(1);
            }
        }
    }

    /**
     * 攻击碰到的第一个怪物
     */
    private void attackNearest() {
        // Every entry in enemies is cast to Enemy, so the list must hold only enemies.
        int size = StageState.enemies.size();
        
        for(int i = 0; i < size; ++i) {
            Enemy enemy = (Enemy)StageState.enemies.get(i);
            
            // Only the first live enemy that overlaps is hit. The hazard is deactivated and the
            // break ends the scan.
            if(enemy.alive && collidesWith(enemy)) {
                deactivate();
                
                --enemy.health;
                // The explosion is placed 5 px right of the enemy's world x.
                Effect.spawnExplosion(enemy.worldX + 5, enemy.worldY);
    
                // 成功命中后，判断敌人的规则
                int knockback = 0;
                switch(enemy.kind) {
                    case 1: {
                        knockback = 3;
                        break;
                    }
                    case 2: {
                        knockback = 6;
                        break;
                    }
                }
                // Knockback is 3 px for kind 1 and 6 px for kind 2, and no other kind is moved. It
                // applies only while the decremented health stays above 0.
                if(knockback != 0 &&
                        enemy.health > 0) {
                    // animState 0 moves the enemy left by the knockback and 1 moves it right. Any
                    // other value leaves it in place.
                    switch(enemy.animState) {
                        case 0: {
                            enemy.moveX(-knockback);
                            break;
                        }
                        case 1: {
                            enemy.moveX(knockback);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 创建一个危险物并加入关卡
     */
    public static void spawn(int wx, int wy, int side, int id) {
        // World position is set after the constructor's setup, then the hazard is handed to the
        // current level through addEntity.
        Hazard hz = new Hazard(side, id);
        hz.worldX = wx;
        hz.worldY = wy;
        game.getLevel().addEntity(hz);
    }
}
