/*
 * Turns the catalog XML stream into a list of CategoryRecord objects by walking down a pull
 * parser. parse goes through the root's children and hands each one to readCategory, which hands
 * product children to readProduct, which hands option children to readOption. Each reader starts
 * on its element's start tag and returns once nextTag reaches the matching end tag, so the
 * caller's loop goes on with the next sibling. Numbers and dates go through number and date, which
 * turn bad text into XmlPullParserException.
 */
package com.milavia.lrshop.catalog;

import android.util.Xml;

import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.OptionEntryRecord;
import com.milavia.lrshop.Records.OptionValueRecord;
import com.milavia.lrshop.Records.ProductRecord;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Parses the catalog file (lrkatalog_zwei.xml, its format is described in the README): a root
 * element "catalog" with one "category" element per category, each holding its "product" elements,
 * each product holding its "option" elements. Parsing ends with the root element, so data after
 * it (the zero bytes of the cache buffer) is never read. Unknown leaf elements are skipped.
 */
public class LRParseOperationCatalog {

	public List<CategoryRecord> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		// nextTag skips the XML declaration and whitespace; any other content before the root, or
		// a root not named catalog, makes require throw.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "catalog");

		List<CategoryRecord> categories = new ArrayList<CategoryRecord>();
		// nextTag yields END_TAG at the closing catalog tag, which ends the loop; a catalog with
		// no categories gives an empty list.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			categories.add(readCategory(parser));
		}
		return categories;
	}

	private CategoryRecord readCategory(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "category");
		CategoryRecord category = new CategoryRecord();
		// A missing attribute gives null, which number rejects, so every category needs a numeric
		// id and pid; a value such as "3.7" is accepted and cut to 3 by the cast.
		category.categoryId = (int) number(parser, parser.getAttributeValue(null, "id"));
		category.categoryPid = (int) number(parser, parser.getAttributeValue(null, "pid"));

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tag = parser.getName();
			// readProduct consumes the product through its end tag, so the next nextTag sees the
			// following sibling.
			if (tag.equals("product")) {
				category.categoryProducts.add(readProduct(parser));
				continue;
			}
			// nextText leaves the parser on this element's end tag and throws for an element with
			// child elements, so only leaf elements may sit beside products; tags missing from the
			// switch are read and dropped.
			String text = parser.nextText();
			switch (tag) {
				case "name": category.categoryNameStr = text; break;
				case "subname": category.categorySubNameStr = text; break;
				case "title": category.categoryTitleStr = text; break;
				case "url": category.categoryURLStr = text; break;
				case "pic": category.categoryPicURLStr = text; break;
				case "descr": category.categoryDescrStr = text; break;
				// Each bestseller element appends one entry, in document order.
				case "bestseller": category.categoryBestseller.add(text); break;
			}
		}
		return category;
	}

	private ProductRecord readProduct(XmlPullParser parser) throws XmlPullParserException, IOException {
		ProductRecord product = new ProductRecord();
		// No require here, because readCategory calls this only on a product start tag; a missing
		// sku stays null.
		product.productSku = parser.getAttributeValue(null, "sku");

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tag = parser.getName();
			if (tag.equals("option")) {
				product.productOptionList.add(readOption(parser));
				continue;
			}
			if (tag.equals("specialprice")) {
				// The attributes are read before nextText below, because nextText moves the parser
				// to the end tag, where they can no longer be read; the element then falls through
				// to the switch for its price text.
				product.productSpecialPriceFrom = date(parser, parser.getAttributeValue(null, "from"));
				product.productSpecialPriceTo = date(parser, parser.getAttributeValue(null, "to"));
				// The last day counts in full: the offer ends when the day after "to" begins.
				product.productSpecialPriceTo.add(Calendar.DAY_OF_MONTH, 1);
			}
			String text = parser.nextText();
			switch (tag) {
				case "name": product.productNameStr = text; break;
				case "descr": product.productShortDescrStr = text; break;
				case "pic": product.productPicURLStr = text; break;
				case "link": product.productLinkURLStr = text; break;
				case "price": product.productPrice = (float) number(parser, text); break;
				case "specialprice": product.productSpecialPrice = (float) number(parser, text); break;
				// Only the exact text "1" sets the limit; "true" or " 1" give false.
				case "buylimit": product.productBuyLimit = text.equals("1"); break;
				case "path": product.productPath = text; break;
				case "amount": product.productAmount = (float) number(parser, text); break;
				case "unit": product.productUnit = text; break;
				case "basicprice": product.productBasicPrice = text; break;
				case "vat": product.productVat = (float) number(parser, text); break;
				case "newprice": product.newPrice = (int) number(parser, text); break;
			}
		}
		return product;
	}

	private OptionEntryRecord readOption(XmlPullParser parser) throws XmlPullParserException, IOException {
		OptionEntryRecord option = new OptionEntryRecord();
		option.optionId = (int) number(parser, parser.getAttributeValue(null, "id"));
		option.optionTitleStr = parser.getAttributeValue(null, "title");

		while (parser.nextTag() == XmlPullParser.START_TAG) {
			// Any child other than value fails here, so an option holds only value elements; an
			// option without children gets an empty list.
			parser.require(XmlPullParser.START_TAG, null, "value");
			OptionValueRecord value = new OptionValueRecord();
			// Each value carries its option's id as well as its own.
			value.optionId = option.optionId;
			value.optionTypeId = (int) number(parser, parser.getAttributeValue(null, "id"));
			value.optionNameStr = parser.nextText();
			option.optionValueList.add(value);
		}
		return option;
	}

	private static double number(XmlPullParser parser, String text) throws XmlPullParserException {
		try {
			// Double.parseDouble throws NumberFormatException for bad text and
			// NullPointerException for null, and both are wrapped with the parser's position.
			return Double.parseDouble(text);
		} catch (RuntimeException e) {
			throw new XmlPullParserException("Zahl erwartet: '" + text + "'", parser, e);
		}
	}

	/**
	 * A day written as yyyy-MM-dd, at its start in the device's time zone.
	 */
	private static GregorianCalendar date(XmlPullParser parser, String text) throws XmlPullParserException {
		// setTime below replaces the time; only the default time zone and calendar system of this
		// instance remain.
		GregorianCalendar calendar = new GregorianCalendar();
		try {
			// SimpleDateFormat is lenient by default, so "2020-02-30" is accepted as 2020-03-01;
			// to="2099-12-31" gives midnight local time, and readProduct then moves it to
			// 2100-01-01 00:00.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text));
		} catch (ParseException | RuntimeException e) {
			throw new XmlPullParserException("Datum erwartet: '" + text + "'", parser, e);
		}
		return calendar;
	}
}
