/*
 * Models a shop product with its prices, an optional time-limited special price, the unit and VAT
 * figures for the price note, and its selectable options. It copies itself through copyData,
 * builds the price note text, orders products by percentage from high to low and checks whether
 * every option has been chosen.
 */
package com.milavia.lrshop.Records;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ProductRecord implements Comparable<ProductRecord>, Serializable {
	private static final long serialVersionUID = 1002L;
	
	public int Id = -1;
	public Drawable productPicture = null;
	public String productNameStr = "?";
	public String productPicURLStr = "";
	public String productLinkURLStr = "";
	public String productShortDescrStr = "?";
	public float productPrice = 0.0f;
	public float productSpecialPrice = 0.0f;
	public String productSku = "?";
	public GregorianCalendar productSpecialPriceFrom = null;
	public GregorianCalendar productSpecialPriceTo = null;
	public boolean productBuyLimit = false;
	public String productPath = "";
	public boolean foundInSearch = false;
	public int productQuantity = 0;
	public int productLoadCnt = 0;
	public float productPercent = 0.0f;

	public ArrayList<OptionEntryRecord> productOptionList = new ArrayList<OptionEntryRecord>();
	public int productSelectedTitle = 0;

	public int newPrice = 0;
	
	public float productAmount = 0.0f;
	public String productUnit = "";
	public String productBasicPrice = "";
	public float productVat = 0.0f;
	
	public ProductRecord() {
	}
	
	/**
	 * Copies source into this record and returns this. The picture is not carried over, so the
	 * copy starts with none. The special price calendars are shared with the source, while the
	 * option list is rebuilt through OptionEntryRecord.copyData.
	 */
	public ProductRecord copyData(ProductRecord source) {
		this.Id = source.Id;
		this.productPicture = null;
		this.productNameStr = source.productNameStr;
		this.productPicURLStr = source.productPicURLStr;
		this.productLinkURLStr = source.productLinkURLStr;
		this.productShortDescrStr = source.productShortDescrStr;
		this.productPrice = source.productPrice;
		this.productSpecialPrice = source.productSpecialPrice;
		this.productSku = source.productSku;
		this.productSpecialPriceFrom = source.productSpecialPriceFrom;
		this.productSpecialPriceTo = source.productSpecialPriceTo;
		this.productBuyLimit = source.productBuyLimit;
		this.productPath = source.productPath;
		this.foundInSearch = source.foundInSearch;
		this.productQuantity = source.productQuantity;
		this.productLoadCnt = source.productLoadCnt;
		this.productPercent = source.productPercent;

		this.productOptionList = new ArrayList<OptionEntryRecord>();
		for (OptionEntryRecord aOption : source.productOptionList) {
			OptionEntryRecord newOption = new OptionEntryRecord();

			newOption.copyData(aOption);
			this.productOptionList.add(newOption);
		}
		
		this.productSelectedTitle = source.productSelectedTitle;

		this.newPrice = source.newPrice;
		
		this.productAmount = source.productAmount;
		this.productUnit = source.productUnit;
		this.productBasicPrice = source.productBasicPrice;
		this.productVat = source.productVat;
		
		return this;
	}

	/**
	 * True only when the special price is non-zero, both dates are set, the current time lies
	 * strictly between them and the special price is below the regular one. Example: price 20 with
	 * special 15, valid from yesterday to tomorrow, gives true, while a special of 25 gives false.
	 */
	public boolean hasSpecialPrice() {
		if (productSpecialPrice != 0.0f && productSpecialPriceFrom != null && productSpecialPriceTo != null) {
			GregorianCalendar aCal = (GregorianCalendar) GregorianCalendar.getInstance();
			if (productSpecialPriceFrom.before(aCal) && productSpecialPriceTo.after(aCal) && productSpecialPrice < productPrice)
				return true;
		}
		
		return false;
	}

	public String getAdditionalInfoString() {
		String aStr = "";
		
		// Example: amount 250, unit "g" and VAT 19 give "250 g <basic price> inkl. 19% MwSt. zzgl.
		// Versand". %.0f rounds to whole numbers, and Locale.ENGLISH keeps the output the same
		// whatever the device locale.
		if (productAmount > 0.0f)
			aStr = String.format(Locale.ENGLISH, "%.0f %s %s inkl. %.0f%% MwSt. zzgl. Versand", productAmount, productUnit, productBasicPrice, productVat);
		else 
			aStr = String.format(Locale.ENGLISH, "%s inkl. %.0f%% MwSt. zzgl. Versand", productBasicPrice, productVat);
		
		// Passing the text through Html.fromHtml and then toString turns HTML entities or tags in
		// productBasicPrice into plain text.
		return convertFromHTMLString(aStr).toString();
	}

	/**
	 * Builds the same note as getAdditionalInfoString, except that the text ends after the VAT
	 * part.
	 */
	public String getAdditionalInfoStringWithShipping() {
		String aStr = "";
		
		if (productAmount > 0.0f)
			aStr = String.format(Locale.ENGLISH, "%.0f %s %s inkl. %.0f%% MwSt.", productAmount, productUnit, productBasicPrice, productVat);
		else 
			aStr = String.format(Locale.ENGLISH, "%s inkl. %.0f%% MwSt.", productBasicPrice, productVat);
		
		return convertFromHTMLString(aStr).toString();
	}

	public Spanned convertFromHTMLString(String str) {
		return Html.fromHtml(str);
	}	

	/**
	 * Orders by productPercent from high to low: comparing 30 with 10 returns -1, so the 30
	 * percent product comes first.
	 */
	@Override
	public int compareTo(ProductRecord another) {
		if (this.productPercent == another.productPercent)
			return 0;
		else if (this.productPercent > another.productPercent)
			return -1;
		else
			return 1;
	}

	/**
	 * Any option with a negative index, or not yet set, makes this false. A product without
	 * options counts as fully selected.
	 */
	public boolean hasAllOptionsSelected () {
		for (OptionEntryRecord aOption : this.productOptionList) {
			if (aOption.optionSelectedIndex < 0 || !aOption.optionsAlreadySet)
				return false;
		}
		
		return true;
	}
}
