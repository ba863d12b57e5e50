/*
 * Sells five paid bundles and keeps a record of which ones were bought. setPending picks a bundle
 * index and arms a flag. The next purchase call then asks for payment, applies that bundle's
 * rewards on success, saves, and disarms the flag. saveRecords and loadRecords keep purchaseFlags
 * and the bonus-unlocked flag in the first record of one record store.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import billing.payment.PaymentDialog;

public final class GameSaveData {
	
	/**
	 * This array lines up by index 0 to 4 with descriptions and purchaseFlags; each price appears
	 * as-is in the prompt text and times ten as the last payment argument.
	 */
	private static int[] prices ={ 2,2,2,4,2};
	private static int[] purchaseFlags={-1,-1,-1,1,-1};
	private static int selectedIndex = 0;
	private static boolean pending = false;
		
	private static String[] descriptions = {"立即原地复活，并赠送2000水晶。复活后10秒钟内无敌。",
		"立即获得3种精华，每种1个，并赠送2000水晶。精华是合成最高级元素的材料。",
		"立即获得5颗高级火元素、5颗高级水元素、5颗高级木元素，并赠送1000水晶。",
		"虎神能否阻止世界末日，圣树林地是否能渡过劫难？巨型敌人，巧妙击杀，扭转乾坤，后面的游戏更加精彩。立即开启全部关卡。",
		"立即获得6000水晶。水晶可以炼化元素和药品。"};
	
	static void purchase() {
		if (pending) {
			String order = "";
			// The order code is the 1-based index in two digits: index 0 gives "01", and index 9
			// would give "10".
			if (selectedIndex + 1 < 10)
				order = "0" + (selectedIndex + 1);
			else
				order = "" + (selectedIndex + 1);
			boolean isSuccess = PaymentDialog.requestPayment(cMIDlet.instance, cMIDlet.game, "只需支付" + prices[selectedIndex] + "元。" + descriptions[selectedIndex], "105", "10", order, "01", prices[selectedIndex] * 10);
			// An order is recorded only on success while the bundle's flag is -1; as initialised,
			// index 3 starts at 1.
			boolean firsttime = purchaseFlags[selectedIndex] == -1;
			if (isSuccess && firsttime)
				PaymentDialog.recordOrder(order, 0);
			
			if (isSuccess) {
				switch (selectedIndex) {
				case 0: // 原地复活
					Player.setLife(0, Player.maxCountOf(0));
					Player.setMagic(0, Player.getMaxMana(0));
					Player.addCrystals(2000);
					// Grants the post-revive period through the player actor's hurt timer.
					GameBase.actors[0].hurtTimer = 200;
					break;
				case 1: // 3种精华
					Player.addItem(21, 1);
					Player.addItem(22, 1);
					Player.addItem(23, 1);
					Player.addCrystals(2000);
					break;
				case 2: // 高级元素
					Player.addItem(2, 5);
					Player.addItem(7, 5);
					Player.addItem(12, 5);
					Player.addCrystals(1000);
					break;
				case 3: // 全部关卡
					Player.bonusUnlocked = true;
					break;
				case 4: // 水晶
					Player.addCrystals(6000);
					break;
				}
				// Saving right after the rewards persists the bonusUnlocked flag set by case 3.
				saveRecords();
			}
			
			// The flag is cleared whether or not payment succeeded, so a retry needs setPending to
			// be called again.
			pending = false;
		}
	}
	
	public static void setPending(int index) {
		selectedIndex = index;
		pending = true;
	}
		
	public static final String getSiteUrl() {
		return "http://portal.example";
	}
	
	public static void saveRecords() {
		byte[] data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The record layout is five ints followed by one boolean; loadRecords reads them back
			// in exactly this order.
			for (int i = 0; i < purchaseFlags.length; i++)
				dos.writeInt(purchaseFlags[i]);
			dos.writeBoolean(Player.bonusUnlocked);
			// If writing fails, data stays null; the store step then throws on data.length and the
			// exception is swallowed, so nothing is saved.
			data = baos.toByteArray();
			baos.close();
			dos.close();
		} catch (Exception e) {
		}
		try {
			// 打开RecordStore
			RecordStore rs = RecordStore.openRecordStore("buylikeshoalin4", true);
			// The first added record gets ID 1, so every later save overwrites that one record.
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length); // 覆盖原纪录
			else
				rs.addRecord(data, 0, data.length); // 增加一个新的纪录
			// 关闭RecordStore
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	public static void loadRecords() {
		byte[] data = null;
		try {
			// 打开RecordStore
			RecordStore rs = RecordStore.openRecordStore("buylikeshoalin4", true);
			// With no record yet, the in-memory defaults are kept.
			if (rs.getNumRecords()> 0) {
				data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < purchaseFlags.length; i++)
					purchaseFlags[i] = dis.readInt();
				Player.bonusUnlocked = dis.readBoolean();
				bais.close();
				dis.close();
			}
			// 关闭RecordStore
			rs.closeRecordStore();
		} catch (Exception e) {
			// A read failure leaves in place any flags that were already read.
			System.out.println(e.toString());
		}
	}
}
