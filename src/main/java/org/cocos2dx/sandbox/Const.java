/*
 * Static catalog for the carrier pay SDK, plus shared payment state. getItemIndex finds a SKU's
 * row by linear search, and the index-based getters then read that row's name, price and pay
 * codes. An unknown SKU gives -1, which those getters reject with ArrayIndexOutOfBoundsException.
 * checkSIM reads the SIM operator so that getProductId can choose among the operators' codes. sdk
 * and purchaseId are static slots that other classes fill: GameSdkApplication creates sdk, and its
 * pay listener reads purchaseId.
 */
package org.cocos2dx.sandbox;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.cocos2dx.stubs.PaySdk;

/**
 * The items that the carrier pay SDK sells, one row for each SKU of BillingManager, and the SKU
 * of the payment that runs. The pay codes are placeholders: the carriers' real codes are not known.
 */
public class Const {
	/**
	 * Operator codes that checkSIM returns and getProductId takes; anything other than Unicom or
	 * Telecom falls back to the caller's code.
	 */
	public static final int SIM_NONE = 0;
	public static final int SIM_MOBILE = 1;
	public static final int SIM_UNICOM = 2;
	public static final int SIM_TELECOM = 3;

	/**
	 * The SKU reported when the pay listener answers. It must be set before a payment starts,
	 * because the shown PaySdk answers inside its pay call.
	 */
	public static String purchaseId;
	/**
	 * Null until GameSdkApplication.onCreate creates it.
	 */
	public static PaySdk sdk;

	public static class Item {
		public String sku;
		public String name;
		/** in fen */
		public int price;
		/** China Mobile's pay code, also paid where no other operator's SIM is found */
		public String productId;
		public String unicomId;
		public String telecomId;
		/** the pay code under channel 80001021 */
		public String xmId;

		/**
		 * Package-private, so rows come only from the items table below.
		 */
		Item(String sku, String name, int price, String productId, String unicomId, String telecomId, String xmId) {
			this.sku = sku;
			this.name = name;
			this.price = price;
			this.productId = productId;
			this.unicomId = unicomId;
			this.telecomId = telecomId;
			this.xmId = xmId;
		}
	}

	/**
	 * Prefix of every SKU; the tests build their SKUs from an equal copy.
	 */
	private static final String IA = "com.pixowl.thesandbox.android.ia.";

	/**
	 * Row order sets the indexes that the getters use, and it is not the numeric SKU order (007
	 * follows 030). An index therefore cannot be worked out from a SKU: go through getItemIndex.
	 * The 34 rows have distinct SKUs, so the first match is the only one.
	 */
	private static final Item[] items = {
		new Item(IA + "005", "All Elements Pack", 1500, "CM005", "CU005", "CT005", "XM005"),
		new Item(IA + "009", "Pixel Art Campaign", 600, "CM009", "CU009", "CT009", "XM009"),
		new Item(IA + "010", "Music Campaign", 600, "CM010", "CU010", "CT010", "XM010"),
		new Item(IA + "011", "All Campaigns", 2000, "CM011", "CU011", "CT011", "XM011"),
		new Item(IA + "012", "Humans Campaign", 600, "CM012", "CU012", "CT012", "XM012"),
		new Item(IA + "013", "Mega Mana Pack", 3000, "CM013", "CU013", "CT013", "XM013"),
		new Item(IA + "014", "Laser And Pipes Campaigns", 600, "CM014", "CU014", "CT014", "XM014"),
		new Item(IA + "015", "Zombie Attack Campaigns", 600, "CM015", "CU015", "CT015", "XM015"),
		new Item(IA + "016", "Robot Attack Campaigns", 600, "CM016", "CU016", "CT016", "XM016"),
		new Item(IA + "017", "Invasion Campaigns", 600, "CM017", "CU017", "CT017", "XM017"),
		new Item(IA + "018", "Arcade Campaigns", 600, "CM018", "CU018", "CT018", "XM018"),
		new Item(IA + "019", "Ninja Campaigns", 600, "CM019", "CU019", "CT019", "XM019"),
		new Item(IA + "021", "Miscellaneous Elements Pack", 800, "CM021", "CU021", "CT021", "XM021"),
		new Item(IA + "022", "Gaming Elements Pack", 800, "CM022", "CU022", "CT022", "XM022"),
		new Item(IA + "023", "Technology Elements Pack", 800, "CM023", "CU023", "CT023", "XM023"),
		new Item(IA + "024", "Humans Elements Pack", 800, "CM024", "CU024", "CT024", "XM024"),
		new Item(IA + "025", "Ecology Campaigns", 600, "CM025", "CU025", "CT025", "XM025"),
		new Item(IA + "026", "Special Deal", 1000, "CM026", "CU026", "CT026", "XM026"),
		new Item(IA + "027", "Surprise Box Campaigns", 600, "CM027", "CU027", "CT027", "XM027"),
		new Item(IA + "028", "Farm Campaigns", 600, "CM028", "CU028", "CT028", "XM028"),
		new Item(IA + "029", "Surprise Box 2 Campaigns", 600, "CM029", "CU029", "CT029", "XM029"),
		new Item(IA + "030", "Brainiac1 Campaign", 600, "CM030", "CU030", "CT030", "XM030"),
		new Item(IA + "007", "Contraptions Campaign", 600, "CM007", "CU007", "CT007", "XM007"),
		new Item(IA + "008", "Dinosaurs Campaign", 600, "CM008", "CU008", "CT008", "XM008"),
		new Item(IA + "038", "Brainiac0 Campaign", 600, "CM038", "CU038", "CT038", "XM038"),
		new Item(IA + "037", "All Full Elements", 3000, "CM037", "CU037", "CT037", "XM037"),
		new Item(IA + "032", "Surprise Box 3 Campaigns", 600, "CM032", "CU032", "CT032", "XM032"),
		new Item(IA + "101", "Small Mana Pack", 100, "CM101", "CU101", "CT101", "XM101"),
		new Item(IA + "102", "Medium Mana Pack", 300, "CM102", "CU102", "CT102", "XM102"),
		new Item(IA + "103", "Big Mana Pack", 600, "CM103", "CU103", "CT103", "XM103"),
		new Item(IA + "104", "Huge Pack", 1200, "CM104", "CU104", "CT104", "XM104"),
		new Item(IA + "106", "Giant Mana Pack", 2000, "CM106", "CU106", "CT106", "XM106"),
		new Item(IA + "107", "User1 Campaigns", 600, "CM107", "CU107", "CT107", "XM107"),
		new Item(IA + "108", "User2 Campaigns", 600, "CM108", "CU108", "CT108", "XM108"),
	};

	/**
	 * Returns the first row whose SKU equals the argument, or -1. A null sku never matches,
	 * because equals on a row's SKU returns false.
	 */
	public static int getItemIndex(String sku) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].sku.equals(sku)) {
				return i;
			}
		}
		return -1;
	}

	public static Item getItem(int index) {
		return items[index];
	}

	/**
	 * Only Unicom and Telecom override the caller's code. With SIM_UNICOM and the index of
	 * "...101" it returns "CU101". SIM_MOBILE or SIM_NONE return productId unchanged, whatever the
	 * index.
	 */
	public static String getProductId(int index, String productId, int sim) {
		if (sim == SIM_UNICOM) {
			return items[index].unicomId;
		} else if (sim == SIM_TELECOM) {
			return items[index].telecomId;
		}
		return productId;
	}

	public static String getxmProductId(int index) {
		return items[index].xmId;
	}

	/** The SIM's operator, from its MCC and MNC. */
	public static int checkSIM(Context context) {
		// getSimOperator gives the MCC followed by the MNC, such as "46001" for a Unicom SIM.
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
		// Guards the switch, which throws NullPointerException on a null string.
		if (operator == null) {
			return SIM_NONE;
		}
		switch (operator) {
		case "46000": case "46002": case "46004": case "46007": case "46008":
			return SIM_MOBILE;
		case "46001": case "46006": case "46009":
			return SIM_UNICOM;
		case "46003": case "46005": case "46011":
			return SIM_TELECOM;
		// An empty operator, or a foreign one such as "31026", lands here.
		default:
			return SIM_NONE;
		}
	}
}
