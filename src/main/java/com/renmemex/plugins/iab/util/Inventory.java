/*
 * Maps each SKU to one verified purchase; IabHelper fills it while querying owned items, and
 * callers read it by SKU afterwards.
 */
package com.renmemex.plugins.iab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The verified purchases the store reports as owned, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	/**
	 * A second purchase with the same SKU replaces the first. getAllOwnedSkus returns a new list
	 * in no set order.
	 */
	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
