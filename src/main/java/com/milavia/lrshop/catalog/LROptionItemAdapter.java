/*
 * Turns option entries into list rows, each with a title label and a spinner whose first item is a
 * placeholder prompt. Each row's one-based id string is mapped to a record through
 * LROptionViewController.GetbyId(id - 1). Choosing a real value writes its zero-based index back
 * into the OptionEntryRecord, marks it as set and turns the label green; the placeholder turns the
 * label red.
 */
package com.milavia.lrshop.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.OptionEntryRecord;
import com.milavia.lrshop.Records.OptionValueRecord;
import com.milavia.lrshop.helper.LRDbgLog;

import java.util.ArrayList;

public class LROptionItemAdapter extends ArrayAdapter<String>
{
   private final Context context;
   private final String[] Ids;
   private final int rowResourceId;
   
   public LROptionItemAdapter(Context context, int rowResourceId, String[] resourceIds)
   {
      super(context, rowResourceId, resourceIds);
      this.context = context;
      Ids = resourceIds;
      this.rowResourceId = rowResourceId;
   }
   
   /**
    * Caches the row's subviews in the row's tag, so recycled rows skip findViewById.
    */
   static class ViewHolder
   {
      public TextView mainLabel;
      public Spinner spinnerOption;
      protected ArrayAdapter<String> optionAdapter;
   }
   
   /**
    * Bound to one record and one holder per getView call, so a selection always updates the record
    * that the row currently shows.
    */
   public class optionOnItemSelectedListener implements AdapterView.OnItemSelectedListener
   {
      OptionEntryRecord optRec;
      ArrayAdapter<String> mLocalAdapter;
      ViewHolder viewHolder;
      
      public optionOnItemSelectedListener(OptionEntryRecord or, ViewHolder vh)
      {
         optRec = or;
         viewHolder = vh;
      }
      
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
         // Spinner position 0 is the placeholder. Position 2, for example, stores index 1, the
         // second option value. Choosing the placeholder later only recolors the label and leaves
         // optionsAlreadySet unchanged.
         if (position != 0)
         {
            optRec.optionSelectedIndex = position - 1;
            optRec.optionsAlreadySet = true;
            viewHolder.mainLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));
         }
         else
            viewHolder.mainLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_RED));
         
         LRDbgLog.i("LRINFO", "onItemSelected Selected: " + position);
      }
      
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // The id string is one-based, so the row id "3" reads record index 2.
      OptionEntryRecord optionRecord = LROptionViewController.GetbyId(Integer.parseInt(Ids[position]) - 1);
      
      if (convertView == null)
      {
         LayoutInflater inflater =
               (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(rowResourceId, parent, false);
         
         final ViewHolder viewHolder = new ViewHolder();
         viewHolder.mainLabel = (TextView) convertView.findViewById(R.id.LROptionCell_TextTitle);
         viewHolder.spinnerOption = (Spinner) convertView.findViewById(R.id.LROptionCell_Spinner);
         
         convertView.setTag(viewHolder);
      }
      
      // For a recycled row, the holder comes from the tag and still holds views that showed
      // another record, so everything below is reassigned.
      final ViewHolder holder = (ViewHolder) convertView.getTag();
      
      if (optionRecord.optionsAlreadySet)
         holder.mainLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_GREEN));
      else
         holder.mainLabel.setTextColor(context.getResources().getColor(R.color.LR_COLOR_RED));
      
      String optionStr = optionRecord.optionTitleStr;
      holder.mainLabel.setText(optionStr);
      
      LRDbgLog.i("LRINFO", "Spinner index " + optionRecord.optionSelectedIndex);
      
      // The prompt at index 0 shifts every option value one position up in the spinner.
      ArrayList<String> valuesArray = new ArrayList<String>();
      valuesArray.add("Bitte Auswahl treffen!");
      
      for (OptionValueRecord ovr : optionRecord.optionValueList)
      {
         valuesArray.add(ovr.optionNameStr);
      }
      
      // A new adapter and listener are created on every call, because a recycled row may now show
      // a different record.
      holder.optionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, valuesArray);
      holder.spinnerOption.setAdapter(holder.optionAdapter);
      holder.spinnerOption.setOnItemSelectedListener(new optionOnItemSelectedListener(optionRecord, holder));
      
      // A stored choice is shown at its index plus one to skip the prompt; otherwise the stored
      // index is passed unchanged, so an index of 0 shows the prompt.
      if (optionRecord.optionsAlreadySet)
      {
         holder.spinnerOption.setSelection(optionRecord.optionSelectedIndex + 1);
      }
      else
      {
         holder.spinnerOption.setSelection(optionRecord.optionSelectedIndex);
      }
      
      return convertView;
   }
   
}
