/*
 * Walks the hero in stage 101 to the shop door, then steps through the shop menus, reading the
 * private shopState after each key. A purchase costing more than the funds leaves money and items
 * unchanged. Two potions are bought and sold back, checked against buyPrice and sellPrice. An
 * upgrade turns the two added stones into one item 1 for 200 crystals. With the shop flag cleared
 * from every item, confirm in the empty buy list stays in state 2. The flags are restored before
 * the shop closes.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 8: the shop door in stage 101 opens the shop: buy (with a funds check), sell, upgrade. */
public class ShopTest {
    /**
     * shopState is an instance field, so it is read from the MainCanvas object held in
     * cMIDlet.resources.
     */
    private static int shopState() throws Exception {
        Field f = MainCanvas.class.getDeclaredField("shopState");
        f.setAccessible(true);
        return f.getInt(cMIDlet.resources);
    }

    /**
     * Taps fire once per poll while a dialog shows, so a message needing any number of taps is
     * cleared.
     */
    private static void closeMessage() {
        Phone.waitFor("the message to close", new Phone.Condition() {
            public boolean met() {
                if (GameBase.dialogActive) {
                    Phone.tap(Phone.FIRE);
                }
                return !GameBase.dialogActive;
            }
        });
    }

    @Test
    public void doorOpensTheShopToBuySellAndUpgrade() throws Exception {
        Phone.toTitle();
        Phone.toPlay();
        final Actor hero = GameBase.actors[0];
        // The shop door (actor type 51) stands at x 144.
        Phone.waitFor("the shop door", new Phone.Condition() {
            public boolean met() {
                // Positions are kept shifted left by 8, so the shift gives whole pixels; for
                // example 0x9000 >> 8 is 144, the door itself.
                int dx = 144 - (hero.x >> 8);
                // Scripts and dialogs are answered before anything else, so the walk never stalls
                // behind one.
                if (GameBase.dialogActive || MainCanvas.stageController.active) {
                    Phone.answerScripts();
                } else if (GameBase.state == 7 && MainCanvas.screenState < 0) {
                    // Within 4 pixels the hero stops, lets 8 frames pass, then presses up at the
                    // door.
                    if (Math.abs(dx) > 4) {
                        Phone.hold(dx > 0 ? Phone.RIGHT : Phone.LEFT, 2);
                    } else {
                        Phone.frames(8);
                        Phone.tap(Phone.UP);
                    }
                } else {
                    Phone.frames(2);
                }
                // State 14 is the shop; the loop ends as soon as it opens.
                return GameBase.state == 14;
            }
        });
        assertEquals(0, shopState());

        int money = Player.money;
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(2, shopState());
        // The first entry, a stone for 150, costs more than the new game's 100 crystals.
        Phone.tap(Phone.FIRE);
        // Each confirm goes one level deeper, 2 to 20 to 200; the last confirm is refused for lack
        // of funds.
        assertEquals(20, shopState());
        Phone.tap(Phone.FIRE);
        assertEquals(200, shopState());
        Phone.tap(Phone.FIRE);
        closeMessage();
        assertEquals(2, shopState());
        assertEquals(money, Player.money);
        assertEquals(0, Player.itemCount(0));

        // Two life potions, the fifth entry.
        int potions = Player.itemCount(24);
        // Four downs from the first entry reach the fifth, the life potion.
        for (int i = 0; i < 4; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        // One right raises the amount to two, as the price check of buyPrice(24) * 2 shows.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        closeMessage();
        assertEquals(2, shopState());
        // Only the two potions' price leaves the purse; for example, with 100 crystals and a price
        // of 20, 60 remain.
        assertEquals(money - Player.buyPrice(24) * 2, Player.money);
        assertEquals(potions + 2, Player.itemCount(24));
        Phone.tap(Phone.SOFT_RIGHT);

        // Sell two of them: the sell list starts with the potions.
        money = Player.money;
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(3, shopState());
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(300, shopState());
        Phone.tap(Phone.FIRE);
        closeMessage();
        assertEquals(3, shopState());
        assertEquals(money + Player.sellPrice(24) * 2, Player.money);
        assertEquals(potions, Player.itemCount(24));

        Phone.tap(Phone.SOFT_RIGHT);
        // Setup shortcut: two stones and 200 crystals, which take minutes of play to collect.
        Player.addItem(0, 2);
        Player.addCrystals(200);
        money = Player.money;
        // Two ups move from the sell entry back to the upgrade entry, shopState 1.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(1, shopState());
        // Fire is pressed each poll until the upgrade's message appears, whatever number of
        // prompts comes first.
        Phone.waitFor("the upgrade prompt", new Phone.Condition() {
            public boolean met() {
                Phone.tap(Phone.FIRE);
                return GameBase.dialogActive;
            }
        });
        closeMessage();
        assertEquals(1, shopState());
        assertEquals(money - 200, Player.money);
        assertEquals(0, Player.itemCount(0));
        assertEquals(1, Player.itemCount(1));

        Phone.tap(Phone.SOFT_RIGHT);
        // A shop whose items have no shop flag: confirm in the empty buy list stays there.
        Field f = Player.class.getDeclaredField("itemFlags");
        f.setAccessible(true);
        short[] flags = (short[]) f.get(null);
        short[] kept = (short[]) flags.clone();
        for (int i = 0; i < flags.length; i++) {
            flags[i] &= ~4;
        }
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(2, shopState());
        // Restored before the shop closes, since the change was made in the array the game itself
        // reads.
        System.arraycopy(kept, 0, flags, 0, flags.length);
        Phone.tap(Phone.SOFT_RIGHT);
        // Two soft-right taps back out of the buy list and the shop, returning to play in state 7.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
    }
}
