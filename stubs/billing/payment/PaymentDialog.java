package billing.payment;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * STAND-IN for the phone operator's billing SDK, which can't be had here. It charges nobody: every
 * request answers unpaid, unless a test's own call sets {@link #answerPaid}. recordOrder keeps the
 * order in the record store as the SDK's order log would.
 */
public final class PaymentDialog {
    /** Only a test sets this; the game never does. */
    public static boolean answerPaid = false;

    public static boolean requestPayment(MIDlet midlet, Displayable back, String text, String serviceId,
            String channel, String order, String kind, int priceTenths) {
        return answerPaid;
    }

    public static void recordOrder(String order, int state) {
        try {
            RecordStore rs = RecordStore.openRecordStore("payment_orders", true);
            byte[] data = (order + ":" + state).getBytes();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
