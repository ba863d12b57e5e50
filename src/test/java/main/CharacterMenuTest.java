package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the character menu: stats, equip and unequip a stone, upgrade a skill, use a potion. */
public class CharacterMenuTest {
    /**
     * State 17 is the character menu and subState its page. Fire on the first entry opens page 1,
     * and the right soft key goes back to 0.
     */
    @Test
    public void statsEquipmentSkillsAndItemsWork() {
        Phone.toTitle();
        Phone.toPlay();
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitForState(17);
        assertEquals(0, GameBase.subState);
        Phone.tap(Phone.FIRE);
        assertEquals(1, GameBase.subState);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, GameBase.subState);

        // Setup shortcut: a stone, which a player buys or finds only minutes into the game.
        Player.addItem(0, 1);
        // The second entry opens equipment (2). Fire on the slot lists stones (200), and fire
        // again puts stone 0 into slot 0 and takes it out of the bag.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(2, GameBase.subState);
        Phone.tap(Phone.FIRE);
        assertEquals(200, GameBase.subState);
        Phone.tap(Phone.FIRE);
        assertEquals(2, GameBase.subState);
        assertEquals(0, Player.equipped[0][0]);
        assertEquals(0, Player.itemCount(0));
        // Fire on the filled slot opens its choices (20). The second choice takes the stone off,
        // setting the slot back to -1 and returning the stone to the bag.
        Phone.tap(Phone.FIRE);
        assertEquals(20, GameBase.subState);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(2, GameBase.subState);
        assertEquals(-1, Player.equipped[0][0]);
        assertEquals(1, Player.itemCount(0));
        Phone.tap(Phone.SOFT_RIGHT);

        // Setup shortcut: the code's own level-up gives the skill point (about ten kills in play).
        Player.addExperience(0, Player.getExperienceMax(0));
        // Taken before the upgrade. Skill points must drop to 0, so the level-up must give exactly
        // one point.
        int skill = Player.getSkillLevel(0, 0);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(4, GameBase.subState);
        Phone.tap(Phone.FIRE);
        assertEquals(skill + 1, Player.getSkillLevel(0, 0));
        assertEquals(0, Player.getSkillPoints());
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(0, GameBase.subState);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(7);

        // Setup shortcut: the hero hurt, which a fight would take a while to arrange.
        Player.setLife(0, 50);
        // Potions before use; the count must drop by exactly one.
        int potions = Player.itemCount(24);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitForState(17);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(3, GameBase.subState);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(30, GameBase.subState);
        Phone.tap(Phone.FIRE);
        assertTrue(Player.countOf(0) > 50);
        assertEquals(potions - 1, Player.itemCount(24));
        // The player skips and closes the "Используется!" text with fire; no use prompt follows.
        Phone.waitFor("the message to close", new Phone.Condition() {
            public boolean met() {
                if (GameBase.dialogActive) {
                    Phone.tap(Phone.FIRE);
                }
                return !GameBase.dialogActive;
            }
        });
        assertEquals(3, GameBase.subState);

        // Setup shortcut: one mana potion, last in the list, and the mana to use it on. Used up,
        // the list shrinks past the selection, which goes back to the first item.
        Player.addItem(24, 1);
        // Adding 1 minus the current count sets the count to exactly 1, whatever it was.
        Player.addItem(25, 1 - Player.itemCount(25));
        Player.setMagic(0, 0);
        // The mana potion is the second and last item, so scroll position 1. The first fire opens
        // it and the second uses it.
        Phone.tap(Phone.DOWN);
        assertEquals(1, MainCanvas.playerUi.getScrollPosition());
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(0, Player.itemCount(25));
        assertEquals(0, MainCanvas.playerUi.getScrollPosition());
    }
}
