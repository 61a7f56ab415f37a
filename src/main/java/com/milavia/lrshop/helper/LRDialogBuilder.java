/*
 * Gives alert dialogs a common look in two steps. setLRDialogGUI fills an AlertDialog.Builder with
 * an inflated custom title view and content view, showing both strings as HTML.
 * setLRDialogButtonGUI then restyles the positive and negative buttons of the dialog once it is
 * built, since an AlertDialog has no buttons to style until it has been created, usually by
 * show().
 */
package com.milavia.lrshop.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milavia.lrshop.R;

public class LRDialogBuilder {
    
    public LRDialogBuilder() {
        
    }
    
    public void setLRDialogGUI(Activity activity, AlertDialog.Builder dialog,
            String titleStr, String messageBodyStr) {
        
        // ## Titel Dialog
        // ###############
        // Die Kommandos müssen zwischen setView usw. oder die Dialoge sind
        // sonst immer sehr klein!
        LayoutInflater inflater = activity.getLayoutInflater();
        
        View titleLayout = inflater.inflate(R.layout.lr_dialog_title, null);
        TextView titleTextView = (TextView) titleLayout
                .findViewById(R.id.LRDialog_TextTitle);
        // Html.fromHtml renders markup such as bold tags in the title, while plain text passes
        // through unchanged.
        titleTextView.setText(Html.fromHtml(titleStr));
        
        dialog.setCustomTitle(titleLayout);
        
        // ## Content Dialog
        // ##############
        View contentLayout = inflater
                .inflate(R.layout.lr_dialog_content, null);
        TextView contentTextView = (TextView) contentLayout
                .findViewById(R.id.LRDialog_TextMessage);
        contentTextView.setText(Html.fromHtml(messageBodyStr));
        
        // Only the content view gets the white background; the title layout keeps its own.
        contentLayout.setBackgroundColor(activity.getResources().getColor(
                R.color.LR_COLOR_WHITE));
        dialog.setView(contentLayout);
    }
    
    public void setLRDialogButtonGUI(Activity activity, AlertDialog dialog) {
        
        // Buttons:
        Button LRDialogButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns null for a button the dialog lacks or before creation, so each button
        // is styled only if it exists.
        if (LRDialogButton != null) {
            LRDialogButton
                    .setBackgroundResource(R.drawable.lr_button_start_white_green);
            LRDialogButton.setTextColor(activity.getResources().getColor(
                    R.color.LR_COLOR_GREEN));
        }
        LRDialogButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (LRDialogButton != null) {
            LRDialogButton
                    .setBackgroundResource(R.drawable.lr_button_start_white_green);
            LRDialogButton.setTextColor(activity.getResources().getColor(
                    R.color.LR_COLOR_GREEN));
        }
        
    }
}
