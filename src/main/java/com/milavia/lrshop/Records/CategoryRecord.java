/*
 * Holds one shop category: its texts, picture and link URLs, its products and its display state
 * for a table, and it can be filled from another category by copyData.
 */
package com.milavia.lrshop.Records;

import android.widget.Button;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryRecord implements Serializable {
	private static final long serialVersionUID = 1001L;
	
	public int Id = -1;
	public String categoryNameStr = "?";
	public String categorySubNameStr = "?";
	public String categoryTitleStr = "?";
	public String categoryURLStr = "";
	public String categoryPicURLStr = "";
	public String categoryDescrStr = "?";
	public ArrayList<ProductRecord> categoryProducts = new ArrayList<ProductRecord>();
	public Button buttonShowHide = null;
	public boolean showProducts = false;
	public int searchResults = 0;
	public int categoryId = -1;
	public int categoryPid = -1;
	public int rowInTable = -1;
	public ArrayList<String> categoryBestseller = new ArrayList<String>();
	public int logicalNr = -1;
	
	public CategoryRecord() {
	}

	/**
	 * Copies source into this record and returns this for chaining. Products are deep-copied
	 * through ProductRecord.copyData, so editing the copy's products leaves the source untouched.
	 * The Button reference is shared by both records, and the bestseller list starts out empty.
	 */
	public CategoryRecord copyData(CategoryRecord source) {
		this.Id = source.Id;
		this.categoryNameStr = source.categoryNameStr;
		this.categorySubNameStr = source.categorySubNameStr;
		this.categoryTitleStr = source.categoryTitleStr;
		this.categoryURLStr = source.categoryURLStr;
		this.categoryPicURLStr = source.categoryPicURLStr;
		this.categoryDescrStr = source.categoryDescrStr;
		
		// A new list replaces any products this record held before.
		this.categoryProducts = new ArrayList<ProductRecord>();
		for (ProductRecord aProduct : source.categoryProducts) {
			ProductRecord newProduct = new ProductRecord();

			newProduct.copyData(aProduct);
			this.categoryProducts.add(newProduct);
		}
		
		this.buttonShowHide = source.buttonShowHide;
		this.showProducts = source.showProducts;
		this.searchResults = source.searchResults;
		this.categoryId = source.categoryId;

		this.categoryPid = source.categoryPid;
		this.rowInTable = source.rowInTable;
		this.categoryBestseller = new ArrayList<String>();
		this.logicalNr = source.logicalNr;

		return this;
	}

}
