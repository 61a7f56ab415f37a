/*
 * Supplies an ExpandableListView with categories as groups and each category's products as
 * children, both read by position from the list given to the constructor. Group rows summarize up
 * to three discounted or bestseller products and alternate their styling by position. Child rows
 * show name, price and extra info, and are highlighted when their index matches
 * LRCatalogViewController's selected row. Both row kinds load their picture from an app-private
 * file named after the record, or otherwise start an LRDownloadAndStoreImageTask for its URL.
 * Tapping a child opens LRProductDetailViewController with the product and its category as extras.
 * Views are recycled through holders kept in the row tag, so every bind must reset each text,
 * image, color and listener it touches.
 */
package com.milavia.lrshop.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.CategoryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDownloadAndStoreImageTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LRCatalogExpandableItemAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Kept by reference from the caller; group and child positions index straight into it and into
     * each record's categoryProducts, so after changing it the list must be told through
     * notifyDataSetChanged before it redraws.
     */
    private final ArrayList<CategoryRecord> categoryRecs;
    /**
     * Used for overridePendingTransition after the detail screen starts and for the default logo
     * in group rows, so it must be set before either runs.
     */
    public Activity mainAct=null;
    public LayoutInflater inflater;

    public LRCatalogExpandableItemAdapter(Activity mainact, Context context, ArrayList<CategoryRecord> recs ) {
        this.context = context;
	    categoryRecs = recs;
	    mainAct = mainact;
        // Fetched once here and reused to inflate every group and child row.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions outside the category list or its product list throw IndexOutOfBoundsException;
        // the list only asks for positions below the counts this adapter reports.
        return categoryRecs.get(groupPosition).categoryProducts.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and group reports id 0, which works only because hasStableIds returns false,
        // so the list keeps no state keyed by these ids.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent)
    {
        ProductRecord rec = (ProductRecord)getChild(groupPosition, childPosition);

        ViewHolderProduct holder;
        // A null convertView means no row is free for reuse, so the cell is inflated and its four
        // views are looked up once and stored in a holder on the tag; recycled rows skip the
        // lookups.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.lr_catalog_product_cell, null);

            holder = new ViewHolderProduct();
            holder.mainLabel = (TextView) convertView.findViewById(R.id.LRCatalogProductCell_TextMain);
            holder.priceLabel = (TextView) convertView.findViewById(R.id.LRCatalogProductCell_TextPrice);
            holder.imageProduct = (ImageView)convertView.findViewById(R.id.LRCatalogProductCell_ImageProduct);
            holder.labelAdditionalInfo = (TextView)convertView.findViewById(R.id.LRCatalogProductCell_TextAdditionalInfo);
            convertView.setTag(holder);

        }
        else
        {
            holder = (ViewHolderProduct)convertView.getTag();
        }

        holder.mainLabel.setText(rec.productNameStr);
        String priceText = "";
        // The special price replaces the regular one whenever hasSpecialPrice is true. With a
        // German default locale, 12.5 formats as 12,50 followed by the euro entity, which
        // Html.fromHtml turns into the euro sign.
        if (rec.hasSpecialPrice())
        {
            priceText = String.format(Locale.getDefault(),"%.2f &euro;",rec.productSpecialPrice);
        }
        else
        {
            priceText = String.format(Locale.getDefault(),"%.2f &euro;",rec.productPrice);
        }
        holder.priceLabel.setText(Html.fromHtml(priceText));
        holder.priceLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));

// Nun werden lokal im Speicher alle mitgeladenen Vorschaubilder gespeichert, welche dann gleich angezeigt werden
        Drawable d = null;
        // The cache name is lr_ plus the SKU plus the shared extension; the download below is
        // keyed by the bare SKU, which matches the part after lr_.
        String filename = "lr_" + rec.productSku + LRGlobalData.IMAGE_FILE_EXTENTION;
        try
        {
            FileInputStream fis = this.context.openFileInput(filename);
            // The tag is set only when the file opens, marking the view with the name of the image
            // it is about to show.
            holder.imageProduct.setTag(filename);
            // createFromStream can return null when the bytes don't decode, which sends the row to
            // the download branch just as a missing file does.
            d = Drawable.createFromStream(fis, "Test");
            fis.close();
            LRDbgLog.i("LRINFO", "LRCatalogExpandableItemAdapter Loaded : " + filename);
        }
        catch (IOException e)
        {
            LRDbgLog.e("LRINFO", "LRCatalogExpandableItemAdapter Loading : " + filename + " " + e.toString());
            // A missing file is the normal case before the first download; the logo fills the slot
            // meanwhile.
            holder.imageProduct.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_lr));
        }
        if (d!=null)
        {
            holder.imageProduct.setImageDrawable(d);
        }
        else
        {
            // When no cached file exists, the logo is shown and the image is fetched
            // asynchronously into this holder's ImageView; the task shows it only while the view
            // is still tagged with this file name, so a recycled row keeps its new product's image.
            new LRDownloadAndStoreImageTask(holder.imageProduct, rec.productSku, context).execute(rec.productPicURLStr);
        }


        // Color and text are set on every bind because a recycled row may still carry another
        // product's values.
        holder.labelAdditionalInfo.setTextColor(Color.LTGRAY);
        String addinfo = rec.getAdditionalInfoString();
        holder.labelAdditionalInfo.setText(addinfo);

        // A fresh selector per bind: pressed rows use 0xffaaaaaa, and the resting enabled state
        // uses the same color for the selected row or white otherwise. The pressed entry comes
        // first because a StateListDrawable uses the first state that matches.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xffaaaaaa));
        // Only childPosition is compared, so the group plays no part: with selected row 2, the
        // third child of every expanded group gets the highlight.
        if (childPosition == LRCatalogViewController.GetSelectedRow())
        {
            states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(0xffaaaaaa));
        }
        else
        {
            states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.WHITE));
        }
        convertView.setBackgroundDrawable(states);

        // A new listener is attached on every bind and captures this bind's positions, so a
        // recycled row opens the product it now shows.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LRDbgLog.i("LRINFO", "getChildView/onClick Group: " + groupPosition+ " Child: " + childPosition);
                Intent intent = new Intent(context, LRProductDetailViewController.class);
                // The records are fetched again from the list at click time rather than taken from
                // rec.
                CategoryRecord catrec = categoryRecs.get(groupPosition);
	            // putExtra takes these records only because they are Serializable or Parcelable;
	            // the detail screen reads them back under these two keys.
	            intent.putExtra("productrecord", catrec.categoryProducts.get(childPosition));
	            intent.putExtra("categoryrecord", catrec);
                context.startActivity(intent);
                // Must follow startActivity so the slide animation applies to that transition.
                mainAct.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        return convertView;
    }

    /**
     * Holds a child row's views so later binds get them from the tag without findViewById.
     */
    static class ViewHolderProduct
    {
        public TextView mainLabel;
        public TextView priceLabel;
        public TextView labelAdditionalInfo;
        public ImageView imageProduct;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Positions at or past the end yield zero children instead of an exception.
        if (groupPosition < categoryRecs.size())
        {
            return categoryRecs.get(groupPosition).categoryProducts.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categoryRecs.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categoryRecs.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent)
    {
	    ViewHolderCategory holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.lr_catalog_header_cell, null);
	        holder = new ViewHolderCategory();
	        holder.mainLabel = (TextView) convertView.findViewById(R.id.LRCatalogHeaderCell_TextMain);
	        holder.bestsellerLabel = (TextView) convertView.findViewById(R.id.LRCatalogHeaderCell_TextBestseller);
	        holder.bestsellerPercentLabel = (TextView) convertView.findViewById(R.id.LRCatalogHeaderCell_TextPercent);
	        holder.imageProduct = (ImageView) convertView.findViewById(R.id.LRCatalogHeaderCell_ImageProduct);
	        holder.imagePrice = (ImageView) convertView.findViewById(R.id.LRCatalogHeaderCell_ImagePrice);
	        holder.imageArrow = (ImageView) convertView.findViewById(R.id.LRCatalogHeaderCell_ImageArrow);
	        convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolderCategory) convertView.getTag();
        }

	    CategoryRecord rec = categoryRecs.get(groupPosition);
	    holder.myCatRec = rec;

	    holder.mainLabel.setText(rec.categorySubNameStr);
	    ArrayList<ProductRecord> discountArr = new ArrayList<>();
	    for (ProductRecord prodrec : rec.categoryProducts)
	    {
		    // Only products with a positive percent count as discounted, kept in categoryProducts
		    // order.
		    if (prodrec.productPercent > 0.0f) discountArr.add(prodrec);
	    }
	    int discNum = 0;
	    int maxbestsellers=3;
	    String labeltextBestsellers ="";
	    String labeltextPercent ="";
	    ArrayList<String> bestsellerstrarr = new ArrayList<>();
	    // Up to three discounted products first, remaining rows are filled with bestsellers
	    if (discountArr.size() > 0)
	    {
		    for (ProductRecord discrec : discountArr)
		    {
			    String discountText = discrec.productNameStr;
			    // Names over 25 characters keep their first 25 and gain an ellipsis, so a
			    // 30-character name shows as 28 characters.
			    if (discountText.length()>25)
			    {
				    discountText = discountText.substring(0,25) + "...";
			    }
			    labeltextBestsellers += discountText + "\n";
			    // The percent is rounded to a whole number, so 19.6 shows as 20%, one line per
			    // discount so it lines up with the name label.
			    labeltextPercent  += String.format(Locale.getDefault(),"%.0f%%\n",discrec.productPercent);
			    discNum++;
			    // Stops after three discounts; together with the loop below, each label never gets
			    // more than three lines.
			    if (discNum >= maxbestsellers ) break;
		    }
	    }
	    // Fills only the slots not taken by discounts, using the bestseller with the same index.
	    // With 1 discount and 3 bestsellers, slots 1 and 2 show bestsellers 1 and 2, and
	    // bestseller 0 is skipped. The price image is shown unless a slot lacks a discount.
	    holder.imagePrice.setVisibility(View.VISIBLE);
	    // With 2 discounts only ii = 2 passes the size check, adding one bestseller line and
	    // hiding the price image; with 3 or more discounts nothing is added and the image stays
	    // visible.
	    for (int ii=0; ii < maxbestsellers; ii++)
	    {
		    if (discountArr.size() < ii+1)
		    {
			    holder.imagePrice.setVisibility(View.INVISIBLE);
			    // A slot with no bestseller at that index adds no line at all, so both labels stay
			    // aligned with fewer lines.
			    if (rec.categoryBestseller.size() > ii)
			    {
				    if (rec.categoryBestseller.get(ii).length() > 25)
				    {
					    labeltextBestsellers += rec.categoryBestseller.get(ii).substring(0, 25) + "...\n";
				    }
				    else
				    {
					    labeltextBestsellers += rec.categoryBestseller.get(ii)+"\n";
				    }
				    labeltextPercent += "TOP!\n";
			    }
		    }
	    }
	    holder.bestsellerLabel.setText(labeltextBestsellers);
	    holder.bestsellerPercentLabel.setText(labeltextPercent);

	    // The logo is set first so a recycled header never shows the previous category's picture
	    // while the cache is read or a download runs.
	    Drawable drawableProduct = mainAct.getResources().getDrawable(R.drawable.logo_lr);
	    holder.imageProduct.setImageDrawable(drawableProduct);
        // Category images use the lr_cat prefix with the category id; the download key cat plus
        // the id matches the part after lr_.
        String filename = "lr_cat" + rec.categoryId + LRGlobalData.IMAGE_FILE_EXTENTION;
        Drawable drawableDownload=null;
        try
        {
	        FileInputStream fis = this.context.openFileInput(filename);
	        holder.imageProduct.setTag(filename);
	        drawableDownload = Drawable.createFromStream(fis, "Test");
	        fis.close();
	        LRDbgLog.i("LRINFO", "LRCatalogExpandableItemAdapter Loaded : " + filename);
        }
        catch (IOException e)
        {
	        LRDbgLog.e("LRINFO", "LRCatalogExpandableItemAdapter Loading : " + filename + " " + e.toString());
	        holder.imageProduct.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_lr));
        }
        if (drawableDownload!=null)
        {
	        holder.imageProduct.setImageDrawable(drawableDownload);
        }
        else
        {
            new LRDownloadAndStoreImageTask(holder.imageProduct, "cat"+rec.categoryId, context).execute(rec.categoryPicURLStr);
        }

	    StateListDrawable states = new StateListDrawable();
	    // Pressed headers turn Color.BLUE; the resting background alternates by group position,
	    // 0xffa9d175 for even and 0xffebeff5 for odd groups.
	    states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.BLUE));

	    if ((groupPosition%2)!=0)
	    {
		    states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(0xffebeff5));
	    }
	    else
	    {
		    states.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(0xffa9d175));
	    }
	    convertView.setBackgroundDrawable(states);

	    // Even groups get arrows_02, white bestseller text and a black title; odd groups get
	    // arrows_01, dark gray bestseller text and a green title and percents. All four are set on
	    // each bind because the row may come from a group of the other parity.
	    if ((groupPosition%2)==0)
	    {
		    holder.imageArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.arrows_02));
		    holder.bestsellerLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_WHITE));
		    holder.bestsellerPercentLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_WHITE));
		    holder.mainLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_BLACK));
	    }
	    else
	    {
		    holder.imageArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.arrows_01));
		    holder.bestsellerLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_DARK_GRAY));
		    holder.bestsellerPercentLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));
		    holder.mainLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));
	    }

        return convertView;
    }

	/**
	 * Holds a group row's six views and the category last bound to it.
	 */
	static class ViewHolderCategory
	{
		public TextView mainLabel;
		public TextView bestsellerLabel;
		public TextView bestsellerPercentLabel;
		public ImageView imageProduct;
		public ImageView imagePrice;
		public ImageView imageArrow;
		CategoryRecord myCatRec;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list treat every child row as enabled and selectable.
        return true;
    }
}
