package unnamed;

/**
 * A sprite that takes part in play: the hero, enemies, pickups and effects.
 */
public interface Combatant extends Drawable {
}
