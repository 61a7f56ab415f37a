/*
 * Activity that shows the imprint as a seven-row list backed by LRImpressumItemAdapter and reports
 * a screen view to analytics each time it resumes.
 */
package com.milavia.lrshop.impressum;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.milavia.lrshop.LRMainActivity;
import com.milavia.lrshop.R;

public class LRImpressumViewController extends Activity {
	private GoogleAnalytics mGaInstance;
	private Tracker         defaultGATracker;
	
	ListView tableDetails;
	private TextView infoTxt;
	
	public LRImpressumItemAdapter contentAdapter = null;

	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		this.setContentView(R.layout.lr_impressum_viewcontroller);
		mGaInstance      = GoogleAnalytics.getInstance(this);
		defaultGATracker = LRMainActivity.getDefaultTracker();

		tableDetails             = (ListView)findViewById(R.id.LRImpressum_ListView);
		infoTxt                  = (TextView)findViewById(R.id.LRImpressum_TextInfo);

		// filterEvents must run before updateGUI, because updateGUI hands contentAdapter to the
		// ListView and that field is null until filterEvents creates it.
		filterEvents();
		updateGUI();
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// The shared tracker may be null, in which case no screen view is sent.
		if ( defaultGATracker != null ) {
			defaultGATracker.setScreenName("LR Impressum");
			defaultGATracker.send( new HitBuilders.ScreenViewBuilder().build() );
		}
		
		setTitle( "LR Shop: Impressum" );
		// Also sets the title on the parent activity when this activity is embedded in one.
		if ( getParent() != null )
			getParent().setTitle( "LR Shop: Impressum" );
	}


	void updateGUI() {
		tableDetails.setAdapter( contentAdapter );
		infoTxt.setText( "" );
	}
	
	
	public void filterEvents() {
		// Must equal the number of entries in the adapter's lists; the loop below yields IDs "1"
		// to "7", which the adapter converts back to indexes 0 to 6.
		int linesTotal = 7;
		
		String[]	IDs = new String[linesTotal];
		
		for ( int index = 0; index < IDs.length; index++ ) {
			IDs[index] = Integer.toString( index + 1 );
		}
		
		contentAdapter = new LRImpressumItemAdapter(this, R.layout.lr_impressum_cell, IDs);
	}
}
