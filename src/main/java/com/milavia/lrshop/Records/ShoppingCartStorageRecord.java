/*
 * Stores one cart line as a SKU, a quantity and the chosen option indices, in a serializable form.
 */
package com.milavia.lrshop.Records;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCartStorageRecord implements Serializable {
	private static final long serialVersionUID = 1006L;
	
	public int Id = -1;
	public String productSku = "";
	public int productQuantity = 0;
	public List<Integer> productSelectedOptions = new ArrayList<Integer>();

	public ShoppingCartStorageRecord copyData(ShoppingCartStorageRecord source) {
		this.Id = source.Id;
		this.productSku = source.productSku;
		this.productQuantity = source.productQuantity;
		// Copies the selected options into a new list, so later changes to either record's list
		// don't affect the other.
		productSelectedOptions = new ArrayList<Integer>();
		for (int i=0; i<source.productSelectedOptions.size(); ++i)
			productSelectedOptions.add(source.productSelectedOptions.get(i));
		
		return this;
	}
}
