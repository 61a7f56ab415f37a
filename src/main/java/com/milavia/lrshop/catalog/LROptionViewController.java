/*
 * Lets the user choose the values of a product's options. The product comes from the intent extra
 * "productrecord"; each of its OptionEntryRecords is one row of the list, bound by
 * LROptionItemAdapter, which reads the rows through the static GetbyId and writes the chosen index
 * into the record. Back (the key or the button) returns the product with its choices under the
 * same extra and RESULT_OK, as LRProductDetailViewController expects for request code 1.
 */
package com.milavia.lrshop.catalog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.milavia.lrshop.R;
import com.milavia.lrshop.Records.OptionEntryRecord;
import com.milavia.lrshop.Records.ProductRecord;


public class LROptionViewController extends Activity
{
	/**
	 * Product whose options are shown; static so the row adapter can reach them through GetbyId.
	 */
	static ProductRecord proRec;

	/**
	 * Returned by GetbyId for an id past the end, so the adapter always gets a record.
	 */
	static OptionEntryRecord emptyRecord = new OptionEntryRecord();

	ListView tableOptions;
	TextView infoTxt;
	Button buttonBack;
	public LROptionItemAdapter optionAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lr_option_viewcontroller);
		setTitle("LR Shop: Optionen");

		proRec = (ProductRecord) getIntent().getSerializableExtra("productrecord");

		infoTxt = (TextView) findViewById(R.id.LROption_TextInfo);
		infoTxt.setText(proRec.productNameStr);

		buttonBack = (Button) findViewById(R.id.LROption_ButtonBack);
		buttonBack.setOnClickListener(actionGoBack);

		// One row per option, numbered "1".."n" like the other lists; the adapter subtracts 1.
		String[] Ids = new String[proRec.productOptionList.size()];
		for (int i = 0; i < Ids.length; i++)
			Ids[i] = Integer.toString(i + 1);

		optionAdapter = new LROptionItemAdapter(this, R.layout.lr_option_cell, Ids);
		tableOptions = (ListView) findViewById(R.id.LROption_List);
		tableOptions.setAdapter(optionAdapter);
	}

	public static OptionEntryRecord GetbyId(int id)
	{
		if (id < proRec.productOptionList.size())
			return proRec.productOptionList.get(id);

		Log.e("LROptionViewController", "GetbyId id out of range " + id);
		return emptyRecord;
	}

	/**
	 * Returns the product with the chosen options and RESULT_OK.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = getIntent();
		intent.putExtra("productrecord", proRec);
		setResult(RESULT_OK, intent);
		finish();
	}

	View.OnClickListener actionGoBack = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	};
}
