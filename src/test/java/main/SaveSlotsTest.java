package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** Job 3: on the world map the game is saved into slot 0, loaded back, and deleted from the title. */
public class SaveSlotsTest {
    @Test
    public void savesLoadsAndDeletesASlot() {
        Phone.toWorldMap();

        // On the world map, the right soft key opens the save slots (state 18).
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(18, GameBase.state);
        Phone.tap(Phone.FIRE); // slot 0 is empty: "Сохранить игру?"
        Phone.tap(Phone.FIRE); // ОК
        assertTrue(Player.slotUsed[0]);
        // Clearing the in-memory flag shows that checkSlot reads the stored slot, not slotUsed.
        Player.slotUsed[0] = false;
        assertTrue(Player.checkSlot(0));
        Calendar now = Calendar.getInstance();
        assertEquals(0, Player.slotLevel[0]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), Player.slotDay[0]);
        // Calendar.MONTH counts from 0, and the slot keeps the month counting from 1.
        assertEquals(now.get(Calendar.MONTH) + 1, Player.slotMonth[0]);

        int money = Player.money;
        // Money is changed after the save, so the load can be seen restoring the saved amount.
        Player.money = money + 1234;
        Phone.tap(Phone.FIRE); // used slot: "Сохр." / "Загр."
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE); // "Загр.": "Загрузить?"
        Phone.tap(Phone.FIRE); // ОК
        assertEquals(money, Player.money);
        assertEquals(102, GameBase.stageId);
        Phone.waitForState(7);
        Phone.answerScripts();

        Phone.tap(Phone.SOFT_RIGHT); // the game menu
        assertEquals(9, GameBase.state);
        Phone.tap(Phone.UP); // "Глав. меню"
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.SOFT_LEFT); // "Подтверждаешь?" Да
        // From the title, confirm opens the same slot screen, now offering load and delete.
        Phone.waitForState(5);
        Phone.tap(Phone.FIRE);
        assertEquals(18, GameBase.state);
        assertTrue(Player.slotUsed[0]);
        Phone.tap(Phone.FIRE); // "Загр." / "Удал."
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE); // "Удал.": "Удалить?"
        Phone.tap(Phone.FIRE); // ОК
        assertFalse(Player.slotUsed[0]);
        assertFalse(Player.checkSlot(0));
    }
}
