/*
 * List adapter that builds one shopping-cart row per entry, where each entry is a 1-based row
 * number held as a string and resolved to a product record through LRShoppingCartViewController.
 * getView reuses recycled rows through a ViewHolder. It fills in the name, article number,
 * options, quantity, line total and extra info, and wires the plus and minus buttons to the cart
 * kept on the LRGlobalData application object. Product images are read from a file cached in app
 * storage, and an LRDownloadAndStoreImageTask fetches them when that yields no image. The row
 * background highlights the row whose index matches the controller's selected row.
 */
package com.milavia.lrshop.shopping;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.OptionEntryRecord;
import com.milavia.lrshop.Records.ProductRecord;
import com.milavia.lrshop.helper.LRDbgLog;
import com.milavia.lrshop.helper.LRDownloadAndStoreImageTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class LRShoppingCartItemAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * Kept alongside the superclass's copy so getView can read the raw string for a position.
     */
    private final String[] Ids;
    private final int rowResourceId;

    public LRShoppingCartItemAdapter(Context context, int textViewResourceId, String[] ids) {

        super(context, textViewResourceId, ids);
        this.context = context;
        Ids = ids;
        // Inflated as the row layout in getView.
        this.rowResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final ViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are cached in a ViewHolder stored as the row's tag. Otherwise the tag holds
        // the holder from an earlier inflate.
        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(rowResourceId, parent, false);

            holder = new ViewHolder();
            holder.mainLabel = (TextView) row.findViewById(R.id.LRShoppingCartCell_TextMain);
            holder.priceLabel = (TextView) row.findViewById(R.id.LRShoppingCartCell_TextPrice);
            holder.skuLabel = (TextView) row.findViewById(R.id.LRSHoppingCartCell_TextSku);
            holder.optionLabel = (TextView) row
                    .findViewById(R.id.LRShoppingCartCell_TextOptions);
            holder.buttonPlus = (Button) row.findViewById(R.id.LRSHoppingCartCell_ButtonPlus);
            holder.buttonMinus = (Button) row.findViewById(R.id.LRSHoppingCartCell_ButtonMinus);
            holder.qtyLabel = (TextView) row.findViewById(R.id.LRSHoppingCartCell_TextQty);
            holder.imageProduct = (ImageView) row
                    .findViewById(R.id.LRShoppingCartCell_ImageProduct);
            holder.labelAdditionalInfo = (TextView) row
                    .findViewById(R.id.LRShoppingCartCell_TextAdditionalInfo);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Recycled rows keep whatever opacity they had, so it is reset to fully opaque on each
        // bind.
        row.setAlpha(1.0f);

        // Entries are 1-based, so "3" maps to record index 2; a non-numeric entry makes parseInt
        // throw.
        int realRowId = Integer.parseInt(Ids[position]) - 1;
        ProductRecord proRec = LRShoppingCartViewController.GetbyId(realRowId);
        // The holder carries the current record so the button listeners, which read holder.proRec
        // when clicked, act on the product now shown rather than on one bound earlier to this
        // recycled row.
        holder.proRec = proRec;

        String name = proRec.productNameStr;

        holder.mainLabel.setText(name);

        String skuStr = String.format(Locale.getDefault(), "Artikel-Nr.:\n%s", proRec.productSku);
        holder.skuLabel.setText(skuStr);

        String optionHeader = "";
        // The header turns red with a prompt to choose while any option is still unselected.
        if (proRec.hasAllOptionsSelected()) {
            holder.optionLabel.setTextColor(context.getResources().getColor(
                    R.color.LR_COLOR_BLACK));
            optionHeader = "Option(en): ";
        } else {
            holder.optionLabel.setTextColor(context.getResources().getColor(
                    R.color.LR_COLOR_RED));
            optionHeader = "Option(en) w&auml;hlen: ";
        }

        String optionsStr = "";
        for (OptionEntryRecord oER : proRec.productOptionList) {

            // Each option adds its chosen value name, or "?" when no index is chosen or it was
            // never set. With "Rot" chosen and one option open, the label reads "Option(en)
            // wählen: Rot ? ".
            if ( (oER.optionSelectedIndex >= 0) && (oER.optionsAlreadySet) ) {
                optionsStr += oER.optionValueList.get(oER.optionSelectedIndex).optionNameStr + " ";
            } else {
                optionsStr += "? ";
            }
        }

        // Products without options get an empty label instead of a bare header.
        if (optionsStr.length() > 0) {
            optionHeader += optionsStr;
        } else {
            optionHeader = "";
        }

        // fromHtml turns entities such as &auml; and &euro; into their characters.
        holder.optionLabel.setText(Html.fromHtml(optionHeader));
        
        String strQty = String.format(Locale.getDefault(), "%d", proRec.productQuantity);
        holder.qtyLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_RED));
        holder.qtyLabel.setBackgroundResource(R.drawable.lr_text_round_shape_white);
        holder.qtyLabel.setText(strQty);
        
        float price = 0.0f;
        // The special price wins when present. The row shows the line total, for example 12.50
        // times quantity 3 gives 37.50, formatted with the default locale's decimal separator.
        if ( proRec.hasSpecialPrice() ) {
            price = proRec.productSpecialPrice;
        } else {
            price = proRec.productPrice;
        }

        float finalPrice = (price * proRec.productQuantity);
        String priceStr = String.format(Locale.getDefault(), "%.2f &euro;", finalPrice);
        holder.priceLabel.setText( Html.fromHtml(priceStr) );

        // A newPrice of 1 shows the price in red; any other value shows it in green.
        if (proRec.newPrice == 1) {
            holder.priceLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_RED));
        } else {
            holder.priceLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));
        }

        // Listeners are replaced on every bind, so a recycled row does not keep a handler tied to
        // its old content.
        holder.buttonPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                ProductRecord realProdRec = holder.proRec;

                LRGlobalData appObj = (LRGlobalData) context.getApplicationContext();
                // After changing the cart, the quantity is read back from the cart itself, so the
                // record and label show the count the cart actually holds.
                appObj.incrementShoppingCart(realProdRec, true, true);
                realProdRec.productQuantity = appObj
                        .getNrOfSKUsInShoppingChart(realProdRec);
                holder.qtyLabel.setText(String.valueOf(realProdRec.productQuantity));
            }

        });

        holder.buttonMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                ProductRecord realProdRec = holder.proRec;

                LRGlobalData appObj = (LRGlobalData) context.getApplicationContext();
                // As with plus, the cart decides the new count, which is then copied into the
                // record and the label.
                appObj.decrementShoppingCart(realProdRec, true);
                realProdRec.productQuantity = appObj
                        .getNrOfSKUsInShoppingChart(realProdRec);
                holder.qtyLabel.setText(String.valueOf(realProdRec.productQuantity));

            }

        });
        
        String productId = proRec.productSku;
        // Cached images are named "lr_" + SKU + the shared extension and live in the app's
        // internal file storage.
        String photoFileName = "lr_" + productId + LRGlobalData.IMAGE_FILE_EXTENTION;

        Drawable dr = null;

        try {
            // A missing file throws an IOException. In that case the logo is shown and dr stays
            // null, which triggers the download below.
            FileInputStream fis = context.openFileInput(photoFileName);
            holder.imageProduct.setTag(photoFileName);
            dr = Drawable.createFromStream(fis, "Test");
            fis.close();
            LRDbgLog.i("RMINFO", "LRShoppingCartItemAdapter Loaded : " + photoFileName);
        } catch (IOException e) {
            LRDbgLog.e("RMINFO", "LRShoppingCartItemAdapter Loading : " + photoFileName + " " + e.toString());
            // show the logo until the download has finished
            holder.imageProduct.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_lr));
        }

        // A null drawable, whether from a missing file or a stream that could not be decoded,
        // starts an async download of the picture URL; the task gets the ImageView and SKU so it
        // can show and store the result.
        if (dr != null) {
            holder.imageProduct.setImageDrawable(dr);
        } else {
            // load the image asynchronously
            LRDownloadAndStoreImageTask downloadImageTask = new LRDownloadAndStoreImageTask(
                    holder.imageProduct, productId, context);
            downloadImageTask.execute(proRec.productPicURLStr);
        }
        
        // Additional info
        holder.labelAdditionalInfo.setTextColor(Color.LTGRAY);
        String addInfo = proRec.getAdditionalInfoString();
        holder.labelAdditionalInfo.setText(addInfo);

        // A fresh state list is built per bind: gray while pressed, and in the enabled state gray
        // for the selected row and white for the rest. The pressed state is added first because
        // StateListDrawable uses the first matching state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {
            android.R.attr.state_pressed
        }, new ColorDrawable(0xffaaaaaa));

        if (realRowId == LRShoppingCartViewController.GetSelectedRow() ) {
            states.addState(new int[] {
                android.R.attr.state_enabled
            }, new ColorDrawable(0xffaaaaaa));
        } else {
            states.addState(new int[] {
                android.R.attr.state_enabled
            }, new ColorDrawable(Color.WHITE));
        }
        row.setBackgroundDrawable(states);

        return row;
    }

    /**
     * Caches a row's child views and the product currently bound to it, so findViewById lookups
     * happen only when a row is first inflated.
     */
    static class ViewHolder {

        public TextView mainLabel;
        public ProductRecord proRec;
        public TextView priceLabel;
        public Button buttonPlus;
        public Button buttonMinus;
        public TextView qtyLabel;
        public TextView optionLabel;
        public TextView skuLabel;
        public ImageView imageProduct;
        public TextView labelAdditionalInfo;

    }
}
