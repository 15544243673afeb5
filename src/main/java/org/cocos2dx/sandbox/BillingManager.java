/*
 * Wraps in-app billing for the game and reports every outcome to native code through the static
 * native methods. The constructor starts IabHelper setup at once; the setup callback sets
 * isInitialized and runs any inventory request that arrived earlier. An inventory query covers
 * both SKU lists, and its listener sends item details to native code. It reports owned
 * non-consumables as finished purchases, consumes owned consumables and sends the ids of unowned
 * non-consumables to clearRestoredPurchases. Helper calls run as Handler runnables that retry once
 * per second on IllegalStateException. The monitor guards the two flags shared between callers and
 * callbacks. startPurchase pays through Const.sdk rather than through the helper.
 */
package org.cocos2dx.sandbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.sandbox.billing.IabHelper;
import org.cocos2dx.sandbox.billing.IabResult;
import org.cocos2dx.sandbox.billing.Inventory;
import org.cocos2dx.sandbox.billing.Purchase;
import org.cocos2dx.sandbox.billing.SkuDetails;

public class BillingManager {
	/**
	 * Native callbacks into game code; each is invoked from the listener classes below on the
	 * handler's thread or the helper's callback thread.
	 */
	public static native void inventoryItemDetailsLoaded(String purchaseId, String title, String description, String price);
	/**
	 * An error of 0 signals success: the listeners pass 0 for owned or consumed items and the
	 * result's response code otherwise.
	 */
	public static native void purchaseFinished(int error, String purchaseId);
	/**
	 * Receives the non-consumable ids that the latest successful inventory query did not find as
	 * owned.
	 */
	public static native void clearRestoredPurchases(String[] purchaseIds);
	public static native void emergencyExit();
	
	private static final String PURCHASE_ID_ALL_ELEMENTS_PACK = "com.pixowl.thesandbox.android.ia.005";
	private static final String PURCHASE_ID_PIXEL_ART_CAMPAIGN = "com.pixowl.thesandbox.android.ia.009";
	private static final String PURCHASE_ID_MUSIC_CAMPAIGN = "com.pixowl.thesandbox.android.ia.010";
	private static final String PURCHASE_ID_ALL_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.011";
	private static final String PURCHASE_ID_HUMANS_CAMPAIGN = "com.pixowl.thesandbox.android.ia.012";
	private static final String PURCHASE_ID_MEGA_MANA_PACK = "com.pixowl.thesandbox.android.ia.013";
	private static final String PURCHASE_ID_LASER_AND_PIPES_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.014";
	private static final String PURCHASE_ID_ZOMBIE_ATTACK_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.015";
	private static final String PURCHASE_ID_ROBOT_ATTACK_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.016";
	private static final String PURCHASE_ID_INVASION_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.017";
	private static final String PURCHASE_ID_ARCADE_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.018";
	private static final String PURCHASE_ID_NINJA_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.019";

	private static final String PURCHASE_ID_MISCELLANEOUS_ELEMENTS_PACK = "com.pixowl.thesandbox.android.ia.021";
	private static final String PURCHASE_ID_GAMING_ELEMENTS_PACK = "com.pixowl.thesandbox.android.ia.022";
	private static final String PURCHASE_ID_TECHNOLOGY_ELEMENTS_PACK = "com.pixowl.thesandbox.android.ia.023";
	private static final String PURCHASE_ID_HUMANS_ELEMENTS_PACK = "com.pixowl.thesandbox.android.ia.024";
	private static final String PURCHASE_ID_ECOLOGY_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.025";
	private static final String PURCHASE_ID_SPECIAL_DEAL = "com.pixowl.thesandbox.android.ia.026";
	private static final String PURCHASE_ID_SURPRISE_BOX_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.027";
	private static final String PURCHASE_ID_FARM_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.028";
	private static final String PURCHASE_ID_SURPRISE_BOX_2_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.029";
	private static final String PURCHASE_ID_BRAINIAC1_CAMPAIGN = "com.pixowl.thesandbox.android.ia.030";
	private static final String PURCHASE_ID_CONTRAPTIONS_CAMPAIGN = "com.pixowl.thesandbox.android.ia.007";
	private static final String PURCHASE_ID_DINOSAURS_CAMPAIGN = "com.pixowl.thesandbox.android.ia.008";
	private static final String PURCHASE_ID_BRAINIAC0_CAMPAIGN = "com.pixowl.thesandbox.android.ia.038";
	private static final String PURCHASE_ID_ALL_FULL_ELEMENTS = "com.pixowl.thesandbox.android.ia.037";
	private static final String PURCHASE_ID_SURPRISE_BOX_3_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.032";
	
	// mana packs
	private static final String PURCHASE_ID_SMALL_MANA_PACK = "com.pixowl.thesandbox.android.ia.101";
	private static final String PURCHASE_ID_MEDIUM_MANA_PACK = "com.pixowl.thesandbox.android.ia.102";
	private static final String PURCHASE_ID_BIG_MANA_PACK = "com.pixowl.thesandbox.android.ia.103";
	private static final String PURCHASE_ID_HUGE_PACK = "com.pixowl.thesandbox.android.ia.104";
	private static final String PURCHASE_ID_GIANT_MANA_PACK = "com.pixowl.thesandbox.android.ia.106";

	private static final String PURCHASE_ID_USER1_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.107";
	private static final String PURCHASE_ID_USER2_CAMPAIGNS = "com.pixowl.thesandbox.android.ia.108";

	/**
	 * Consumables are consumed as soon as they are bought or found in the inventory, and are
	 * credited only after consumption succeeds, so they can be bought again.
	 */
	private static final List<String> consumableList = Arrays.asList(PURCHASE_ID_SMALL_MANA_PACK,
			PURCHASE_ID_MEDIUM_MANA_PACK, PURCHASE_ID_BIG_MANA_PACK,PURCHASE_ID_HUGE_PACK,
			PURCHASE_ID_GIANT_MANA_PACK,PURCHASE_ID_MEGA_MANA_PACK); //pack containing mana

	/**
	 * Ownership of every id in this list is re-reported to native code on each successful
	 * inventory load.
	 */
	private static final List<String> nonConsumableList = Arrays.asList(
			PURCHASE_ID_ALL_ELEMENTS_PACK, PURCHASE_ID_ALL_CAMPAIGNS,PURCHASE_ID_CONTRAPTIONS_CAMPAIGN,
			PURCHASE_ID_DINOSAURS_CAMPAIGN,PURCHASE_ID_PIXEL_ART_CAMPAIGN,PURCHASE_ID_MUSIC_CAMPAIGN,
			PURCHASE_ID_HUMANS_CAMPAIGN,PURCHASE_ID_LASER_AND_PIPES_CAMPAIGNS,PURCHASE_ID_ZOMBIE_ATTACK_CAMPAIGNS,
			PURCHASE_ID_ROBOT_ATTACK_CAMPAIGNS,PURCHASE_ID_INVASION_CAMPAIGNS,PURCHASE_ID_ARCADE_CAMPAIGNS,
			PURCHASE_ID_NINJA_CAMPAIGNS,PURCHASE_ID_MISCELLANEOUS_ELEMENTS_PACK,PURCHASE_ID_GAMING_ELEMENTS_PACK,
			PURCHASE_ID_TECHNOLOGY_ELEMENTS_PACK,PURCHASE_ID_HUMANS_ELEMENTS_PACK,PURCHASE_ID_ECOLOGY_CAMPAIGNS,
			PURCHASE_ID_SPECIAL_DEAL,PURCHASE_ID_SURPRISE_BOX_CAMPAIGNS,PURCHASE_ID_FARM_CAMPAIGNS,
			PURCHASE_ID_SURPRISE_BOX_2_CAMPAIGNS,PURCHASE_ID_BRAINIAC1_CAMPAIGN,
			PURCHASE_ID_BRAINIAC0_CAMPAIGN,PURCHASE_ID_ALL_FULL_ELEMENTS,PURCHASE_ID_SURPRISE_BOX_3_CAMPAIGNS,
			PURCHASE_ID_USER1_CAMPAIGNS,PURCHASE_ID_USER2_CAMPAIGNS
			);
	
	/**
	 * Passed unchanged to the IabHelper constructor.
	 */
	private static final String appPublicKey = 
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7cvDSPwrMkrgaQQX2tfI5Ss9QUDGiWiofJK1Ay1E2F3R7AChsCCjP28U9m8Eh3jN2Er2F5jAv8iLbg5Ogm5FjDQDPwpMlk8bdnMswEY3SgxspAH7pcOonTIUDZkJ497Nk/4qs2KKVP260+WgBTBTC+lAN8k3JxqHn8AjW3VaouM6u8cVfTd5yAtOYmmVFVy3xdTIZwixopPtlyIkpkK5DHp0vnIId8bcIs0WBdkD0531l5O/4iYDNW13KELbP5r/QeKhLqLveiSWyShTMIRWC5r4Ebrgzk5T+9u19EsYx1Zb+KKONcqCPQPAuBAuiBGxKhRVvAShYQ8+6FDHADA8iwIDAQAB";
	
	/**
	 * Request code given to launchPurchaseFlow; activity results reach the helper through
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10001;

    private static final String tag = "BillingManager";
    
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this object, and every runnable posted here runs on that thread.
     */
    private Handler handler = null;
    private IabHelper helper = null;
    private Context context = null;
    private Inventory _loadedInventory = null;
    private boolean isInitialized = false;
    private boolean isInventoryRequested = false;
    
    /**
     * Guards isInitialized and isInventoryRequested, which the setup callback, prepareInventory
     * and the runnables' failure paths all touch.
     */
    private Object monitor = new Object();
    
    private IabHelper.QueryInventoryFinishedListener inventoryListener = null;
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = null;
    private IabHelper.OnConsumeFinishedListener consumeListener = null;
    
    /**
     * True only between a successful setup and the first unexpected exception in a runnable, which
     * resets it.
     */
    public boolean isBillingAvailable() {	
    	synchronized (monitor) {
    		return isInitialized;
		}
    }
    
    /**
     * Before setup finishes, only a flag is recorded and SetupFinishedListener posts the query
     * later. Checking and setting under the monitor stops setup from completing between the check
     * and the flag, which would lose the request.
     */
    public void prepareInventory() {
    	synchronized (monitor) {
        	if (!isInitialized)
        	{
        		isInventoryRequested = true;
        	} else {
        		handler.post(new PrepareInventoryRunnable());
        	}
		}
    }
    
    /**
     * Records an analytics event, stores the id in Const.purchaseId, looks up the item's name and
     * price by index and pays through Const.sdk.QinPay. The outcome of this payment is not routed
     * through this class's listeners.
     */
    public void startPurchase(String purchaseId) {
        Log.d(tag, "start purchase with purchase id " + purchaseId + " called");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("purchaseId", purchaseId);
		MobclickAgent.onEvent(context, "click_purchase", map);

        Const.purchaseId = purchaseId;
        int indx = Const.getItemIndex(purchaseId);
		Const.Item item = Const.getItem(indx);
        String desc = item.name;
		int price = item.price;
        
        String channel_id = Integer.toString(GameSdkApplication.mChannelId);
		Log.e("Unity","SplashLogo =" + channel_id);
		// For this one channel id the product id comes from Const.getxmProductId. Every other
		// channel uses Const.getProductId with the item's own product id and the Const.checkSIM
		// result.
		if(channel_id.equals("80001021")) {
			Log.e("Unity","is xm");
			Const.sdk.QinPay(context, Const.getxmProductId(indx), desc,price );
		}
		else {
			Const.sdk.QinPay(context, Const.getProductId(indx,item.productId,Const.checkSIM(context)),desc,price );
		}
    }
    
    /**
     * After this call helper is null, so a later onActivityResult throws inside its try block and
     * returns false.
     */
    public void destroy() {
    	if (helper != null)
    	{
    		helper.dispose();
    	}
    	helper = null;
    }
    
    /**
     * Returns whether the helper consumed the result. Any exception, including a null helper, is
     * printed and reported as false.
     */
    public boolean onActivityResult(int requestCode,int resultCode,Intent data) {
    	boolean result = false;
    	try {
			result = helper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return result;
    }
    
    /**
     * The context must be an Activity for the purchase flow, because StartPurchaseRunnable casts
     * it. The listeners are built before startSetup so they exist when callbacks arrive.
     */
    public BillingManager(Context activityContext) {
        Log.d(tag, "BillingManager construction");
        context = activityContext;
        
        handler = new Handler();
        helper = new IabHelper(context, appPublicKey);
        inventoryListener = new QueryInventoryFinishedListenerImpl();
        purchaseFinishedListener = new PurchaseFinishedListenerImpl();
        consumeListener = new ConsumeFinishedListener();
        
        Log.d(tag, "BillingManager start setup");
        helper.startSetup(new SetupFinishedListener());
    }
    
    /**
     * When setup fails nothing changes, so isInitialized stays false and a pending inventory
     * request stays pending.
     */
    private class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

		@Override
		public void onIabSetupFinished(IabResult result) {
			Log.d(tag, "billing manager setup finished successfully");
			if (result.isSuccess()) {
				synchronized (monitor) {
					isInitialized = true;
					if (isInventoryRequested) {
						handler.post(new PrepareInventoryRunnable());
					}
				}
			}
		}
    	
    }
    
    /**
     * Queries the inventory, retrying after 1000 ms while the helper throws IllegalStateException.
     * With the default of 30, attempts run with counts 30 down to 0, so there are 31 tries over
     * about 30 seconds before a -1001 timeout.
     */
    private class PrepareInventoryRunnable implements Runnable {
    	
		private int attemptsNum = 30;
    	
    	public PrepareInventoryRunnable() {
    	}
    	
    	public PrepareInventoryRunnable(int attempts) {
    		attemptsNum = attempts;
    	}
    	
		@Override
		public void run() {
			Log.d(tag, "prepare inventory starts");
			try {
	    		List<String> skus = new ArrayList<String>();
				skus.addAll(consumableList);
				skus.addAll(nonConsumableList);
				Log.d(tag, "let's prepare inventory");
				// The first argument requests SKU details as well, which prepareInventoryDetails
				// needs; consumables and non-consumables are queried together in one call.
				helper.queryInventoryAsync(true, skus, inventoryListener);
			} catch(IllegalStateException e) {
				Log.d(tag, e.getMessage());
				if (attemptsNum > 0) {
					handler.postDelayed(new PrepareInventoryRunnable(attemptsNum - 1), 1000);
				} else {
					// The inventory listener acts only on success, so this synthetic failure sends
					// nothing to native code and is only logged.
					inventoryListener.onQueryInventoryFinished(new IabResult(-1001,
							"timeout while trying to prepare inventory"), null);
				}
			} catch (Exception ex) {
				// Any other exception marks billing unavailable; in the shown code only a
				// successful setup callback sets the flag back to true.
				ex.printStackTrace();
				synchronized (monitor) {
					isInitialized = false;
				}
				inventoryListener.onQueryInventoryFinished(new IabResult(-1008,
						"unknown error"), null);
					
			}
		}	
    }
    
    /**
     * Launches the purchase flow for one SKU with the same retry rule as PrepareInventoryRunnable.
     * Timeouts (-1001) and unexpected errors (-1008) go to the supplied listener.
     */
    private class StartPurchaseRunnable implements Runnable {

    	private String sku;
    	private int attemptsNum = 30;
    	private IabHelper.OnIabPurchaseFinishedListener listener;
    	
    	StartPurchaseRunnable(String sku, IabHelper.OnIabPurchaseFinishedListener listener) {
    		this(sku, listener, 30);
    	}
    	
    	StartPurchaseRunnable(String sku, IabHelper.OnIabPurchaseFinishedListener listener, int attemptsLeft) {
    		this.sku = sku;
    		this.listener = listener;
    		attemptsNum = attemptsLeft;
    	}
    	
		@Override
		public void run() {
			Log.d(tag, "consumePurchase starts");
			try {
				helper.launchPurchaseFlow((Activity)context, sku, RC_REQUEST, listener);
			} catch (IllegalStateException e) {
				Log.d(tag, e.getMessage());
				if (attemptsNum > 0) {
					handler.postDelayed(new StartPurchaseRunnable(sku, listener, attemptsNum - 1), 1000);
				} else {
					listener.onIabPurchaseFinished(new IabResult(-1001, "timeout while trying to launch purchase flow"), null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				synchronized (monitor) {
					isInitialized = false;
				}
				listener.onIabPurchaseFinished(new IabResult(-1008, "unknown error"), null);
					
			}
		}
    	
    }
    
    /**
     * Consumes one purchase with the same retry rule. Every failure is reported through the
     * listener with the purchase attached, so ConsumeFinishedListener can still name the SKU.
     */
    private class ConsumePurchaseRunnable implements Runnable {

    	private Purchase info;
    	private int attemptsNum = 30;
    	private IabHelper.OnConsumeFinishedListener listener;
    	
    	ConsumePurchaseRunnable(Purchase purchaseInfo, IabHelper.OnConsumeFinishedListener listener) {
    		this(purchaseInfo, listener, 30);
    	}
    	
    	ConsumePurchaseRunnable(Purchase purchaseInfo, IabHelper.OnConsumeFinishedListener listener, int attemptsLeft) {
    		info = purchaseInfo;
    		this.listener = listener;
    		attemptsNum = attemptsLeft;
    	}
    	
		@Override
		public void run() {
			Log.d(tag, "consumePurchase starts");
			try {
				helper.consumeAsync(info, listener);
			} catch (IllegalStateException e) {
				Log.d(tag, e.getMessage());
				if (attemptsNum > 0) {
					handler.postDelayed(new ConsumePurchaseRunnable(info, listener, attemptsNum - 1), 1000);
				} else {
					listener.onConsumeFinished(info, new IabResult(-1001, "timeout while trying to consume purchase"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				synchronized (monitor) {
					isInitialized = false;
				}
				listener.onConsumeFinished(info, new IabResult(-1008, ""));
					
			}
		}
    	
    }
    
    /**
     * On success it keeps the inventory in loadedInv for the helper methods, then walks the
     * consumable list and then the non-consumable list; on failure it calls nothing native.
     */
    private class QueryInventoryFinishedListenerImpl implements IabHelper.QueryInventoryFinishedListener {
    	
    	private Inventory loadedInv = null;

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.d(tag, "onQueryInventoryFinished called with result: " + result.getMessage());
			if (result.isSuccess()) {
				loadedInv = inv;
				
				for (String purchaseId: consumableList) {
					prepareInventoryDetails(purchaseId);	
					makeConsumablePurchase(purchaseId);
				}
				List<String> notPurchasedItems = new ArrayList<String>();
                for (String purchaseId: nonConsumableList) {
					prepareInventoryDetails(purchaseId);
					makeNonConsumablePurchase(purchaseId);
                    // Example: if only the ids ending 005 and 009 are owned, both get
                    // purchaseFinished(0, id), and the other non-consumable ids go to
                    // clearRestoredPurchases.
                    if(!inv.hasPurchase(purchaseId))
                        notPurchasedItems.add(purchaseId);
				}

				prepareRestoredPurchases(notPurchasedItems);
			}
		}
		
		/**
		 * A SKU without details is only logged, so native code gets no details call for it.
		 */
		private void prepareInventoryDetails(final String purchaseId) {
			Log.d(tag, "prepare inventory details for sku " + purchaseId);
			SkuDetails det = loadedInv.getSkuDetails(purchaseId);
			if (det == null)
			{
				Log.d(tag, "something strange, inventory details for sku " + purchaseId + " are not available");
			} else {
				inventoryItemDetailsLoaded(purchaseId, det.getTitle(), det.getDescription(), det.getPrice());
			}
		}
		
		/**
		 * Copies the list into an array for the native call; an empty list still produces a call
		 * with a zero-length array.
		 */
		private void prepareRestoredPurchases(List<String> notPurchasedItems) {
			String[] notPurchasedItemsArray = new String[notPurchasedItems.size()];
			for(int i = 0; i < notPurchasedItemsArray.length; i++) {
				notPurchasedItemsArray[i] = notPurchasedItems.get(i);
			}
			clearRestoredPurchases(notPurchasedItemsArray);
		}
		
		private void makeNonConsumablePurchase(final String purchaseId) {
			if (loadedInv.hasPurchase(purchaseId)) {
				Log.d(tag, "non consumable purchase available for sku " + purchaseId);
				purchaseFinished(0, purchaseId);
			}
		}
		
		/**
		 * Owned consumables are consumed through the handler rather than reported directly; native
		 * code hears of them only in ConsumeFinishedListener.
		 */
		private void makeConsumablePurchase(final String purchaseId) {
			if (loadedInv.hasPurchase(purchaseId)) {
				Log.d(tag, "consumable purchase available for sku " + purchaseId + " , let's consume it");
				handler.post(new ConsumePurchaseRunnable(loadedInv.getPurchase(purchaseId), consumeListener));
			}
		}
    }
    
    /**
     * Credits a consumable with purchaseFinished(0, sku) only when consumption succeeds; otherwise
     * it passes the result's response code. A failed consume leaves the item owned, so the next
     * successful inventory load tries again.
     */
    private class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {			
	        Log.d(tag, "onConsumeFinished called with sku " + purchase.getSku() + " and result: " + result.getMessage());
			if (result.isSuccess())
			{
		        Log.d(tag, "purchase consumed successfully for sku " + purchase.getSku());
				purchaseFinished(0, purchase.getSku());
			} else {
		        Log.d(tag, "purchase consumtption failed for sku " + purchase.getSku());
				purchaseFinished(result.getResponse(), purchase.getSku());
			}
		}
    	
    }
    
    /**
     * Failed purchases are reported with the response code and an empty id. Successful consumables
     * are consumed before being credited, and successful non-consumables are reported at once with
     * the result's response code.
     */
    private class PurchaseFinishedListenerImpl implements IabHelper.OnIabPurchaseFinishedListener {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
	        Log.d(tag, "purchase finished with result " + result.getMessage());
			
			if (result == null || info == null || !result.isSuccess()) {
				Log.d(tag, "purchase finished with error");
				purchaseFinished(result.getResponse(), "");
			} else {
            	if (consumableList.contains(info.getSku())) {
	    	        Log.d(tag, "purchase with sku " + info.getSku() + " is consumable, let's try to consume it");
            		handler.post(new ConsumePurchaseRunnable(info, consumeListener));
            	} else {
	    	        Log.d(tag, "purchase with sku " + info.getSku() + " is not consumable");
	    	        purchaseFinished(result.getResponse(), info.getSku());
            	}
			}
		}
    }

}
