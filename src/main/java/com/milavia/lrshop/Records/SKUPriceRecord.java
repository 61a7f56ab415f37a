/*
 * Pairs a product SKU with its current price, and copyData copies all three fields from another
 * record and returns this.
 */
package com.milavia.lrshop.Records;

import java.io.Serializable;

public class SKUPriceRecord implements Serializable {
	private static final long serialVersionUID = 1004L;
	
	public int Id = -1;
	public String productSku = "";
	public float productActualPrice = 0.0f;

	public SKUPriceRecord copyData(SKUPriceRecord source) {
		this.Id = source.Id;
		this.productSku = source.productSku;
		this.productActualPrice = source.productActualPrice;
		
		return this;
	}
}
