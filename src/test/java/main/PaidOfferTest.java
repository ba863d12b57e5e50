package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import billing.payment.PaymentDialog;

/**
 * Job 10: the offers list; unpaid grants nothing, a paid crystal offer grants and is saved. After
 * the fourth group the exits going right ask for the "all stages" offer and lead on only once it is
 * bought.
 */
public class PaidOfferTest {
    private static boolean pending() throws Exception {
        Field f = GameSaveData.class.getDeclaredField("pending");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    /**
     * Wraps reflection errors in an AssertionError, because Condition.met cannot throw checked
     * exceptions.
     */
    private static int offer() {
        try {
            Field f = GameSaveData.class.getDeclaredField("selectedIndex");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The store is created when missing, so null means no record was ever written.
     */
    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void unpaidGrantsNothingPaidOffersGrantAndTheAllStagesOfferGatesTheExits() throws Exception {
        Phone.toTitle();
        Phone.toPlay();
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(9);
        assertEquals(0, GameBase.menuCursor);
        Phone.tap(Phone.FIRE);
        Phone.waitForState(20);
        // Three taps down select the fourth offer, the crystal one.
        for (int i = 0; i < 3; i++) {
            Phone.tap(Phone.DOWN);
        }
        final int money = Player.money;
        // Without answerPaid the payment dialog reports unpaid. Nothing may be granted, logged or
        // stored, and the offers list stays open.
        Phone.tap(Phone.FIRE);
        assertFalse(pending());
        assertEquals(money, Player.money);
        assertEquals(null, record("buylikeshoalin4"));
        assertEquals(null, record("payment_orders"));
        assertEquals(20, GameBase.state);

        // answerPaid is true only around this purchase. The finally clears it, so a failed wait
        // cannot leave later offers paid.
        try {
            PaymentDialog.answerPaid = true;
            Phone.tap(Phone.FIRE);
            Phone.waitFor("the crystals", new Phone.Condition() {
                public boolean met() {
                    return Player.money == money + 6000;
                }
            });
        } finally {
            PaymentDialog.answerPaid = false;
        }
        // The order log and the purchase record: five offer flags, then the bonus unlock.
        assertEquals("05:0", new String(record("payment_orders")));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("buylikeshoalin4")));
        // The 20 bytes are the five offer flags, four bytes each. The bonus flag follows, and then
        // the record ends (-1).
        in.skipBytes(20);
        assertEquals(Player.bonusUnlocked, in.readBoolean());
        assertEquals(-1, in.read());
        // Set to true before the reload, so the false read back proves it comes from the record.
        Player.bonusUnlocked = true;
        GameSaveData.loadRecords();
        assertFalse(Player.bonusUnlocked);

        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(9);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        assertEquals(money + 6000, Player.money);

        // Setup shortcut: four groups cleared, with the level their fights would give; stage 501
        // loads as the fifth node of the world map loads it.
        Player.progress = 4;
        Player.addExperience(0, 6000);
        Phone.jumpTo(501);
        // Right at the exit, as its key hint asks (an enemy's blow may take a press).
        final Phone.Condition pressRight = new Phone.Condition() {
            public boolean met() {
                if (Phone.toExit()) {
                    Phone.tap(Phone.RIGHT);
                    Phone.frames(2);
                }
                // Stops once the stage changes, the bonus is bought, or offer 3 (all stages) is
                // selected.
                return GameBase.stageId != 501 || Player.bonusUnlocked || offer() == 3;
            }
        };
        // Reaching the exit with enemies on the way takes longer than the default 20 seconds.
        Phone.waitFor("the offer", 60, pressRight);
        assertFalse(Player.bonusUnlocked);
        assertEquals(501, GameBase.stageId);
        assertEquals(7, GameBase.state);
        try {
            PaymentDialog.answerPaid = true;
            Phone.waitFor("the purchase", new Phone.Condition() {
                public boolean met() {
                    // Keeps walking and pressing right until the paid offer unlocks the bonus.
                    return pressRight.met() && Player.bonusUnlocked;
                }
            });
        } finally {
            PaymentDialog.answerPaid = false;
        }
        assertEquals(501, GameBase.stageId);
        assertTrue(Player.bonusUnlocked);
        // With the bonus bought, the exit leads on to 502.
        Phone.takeExit();
        assertEquals(502, GameBase.stageId);
    }
}
