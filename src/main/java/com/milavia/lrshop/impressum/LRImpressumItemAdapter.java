/*
 * Builds the rows of an imprint list from three parallel lists of seven entries each (title,
 * description, image name), all filled in the constructor. getView turns the row's ID string into
 * an index into those lists and picks one of two row builders: an info row whose description is
 * rendered as HTML in a WebView, or a text row with a button. A button's tag carries its row
 * index, and on release button1Release maps that index to a web page opened in
 * LRWebViewController.
 */
package com.milavia.lrshop.impressum;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.lrshop.LRGlobalData;
import com.milavia.lrshop.LRWebViewController;
import com.milavia.lrshop.R;
import com.milavia.lrshop.helper.LRDbgLog;

import java.util.ArrayList;

public class LRImpressumItemAdapter extends ArrayAdapter<String> {
	private final Context       context;
	private final String[]      Ids;
	private final int rowResourceId;

	/**
	 * Ids are expected to be decimal strings "1" to "7", because getView subtracts one and uses
	 * the result as an index into the seven-entry lists.
	 */
	public           LRImpressumItemAdapter( Context context, int rowResourceId, String[] Ids ) {
		super( context, rowResourceId, Ids );
		
		this.context       = context;
		this.Ids           = Ids;
		this.rowResourceId = rowResourceId;
		
		// The version name and code feed the App-Info title; if the package lookup fails, the
		// error is logged and the title shows an empty version and build 0.
		PackageManager manager = context.getPackageManager();
		String  versionStr = "";
		int    versionCode = 0;

		try {
			versionStr  = manager.getPackageInfo( context.getPackageName(), 0 ).versionName;
			versionCode = manager.getPackageInfo( context.getPackageName(), 0 ).versionCode;
		} catch( PackageManager.NameNotFoundException e ) {
			LRDbgLog.i("LRINFO", "buildSettingsAndFavoritesString " + e.getMessage());
		}
		
		arrayTitle = new ArrayList<String>();
		arrayTitle.add("Musterfirma KG<BR>Gesch\u00e4ftsf&uuml;hrer:<BR>Max Mustermann, Erika Musterfrau<BR>Beispielweg 1<BR>12345 Beispielstadt");
		arrayTitle.add("<B>App-Entwicklung:</B><BR> Beispielentwicklung KG<BR> Beispielweg 2<BR> 12345 Beispielstadt");
		arrayTitle.add("Google play:");
		arrayTitle.add("Datenschutz:");
		arrayTitle.add("AGB:");
		arrayTitle.add("Widerrufsrecht:");
		// Title strings go through Html.fromHtml, so markup such as <BR> and <B> and entities like
		// &uuml; are rendered, not shown literally.
		arrayTitle.add("<B>App-Info:</B><BR>Name: LR Shop<BR>Version: " + versionStr + "<BR>Build: " + versionCode);
		
		// Same order and length as arrayTitle, so a single index selects matching title,
		// description and image; the last entry is empty because the App-Info row has no
		// description.
		arrayDescription = new ArrayList<String>();
		arrayDescription.add( "<TABLE><TR><TD>Tel.:</TD><TD><A HREF='tel:0123/ 456 789 00'>0123/ 456 789 00</A></TD></TR><TR><TD>Fax:</TD><TD><A HREF='tel:0123/ 456 789 99'>0123/ 456 789 99</A></TD></TR><TR><TD>Email:</TD><TD><A HREF=mailto:info@company.example>info@company.example</A></TD></TR><TR><TD>Nummer:</TD><TD>HRB 00000</TD></TR><TR><TD>USt.-IdNr.:</TD><TD>DE 000000000</TD></TR><TR><TD>Bildnachweis:</TD><TD>Fotolia</TD></TR></TABLE>");
		arrayDescription.add( "<TABLE><TR><TD>Email:</TD><TD><A HREF=mailto:app@developer.example>app@developer.example</A></TD></TR><TR><TD>Web:</TD><TD><A HREF=http://www.developer.example>www.developer.example</A><BR></TD></TR></TABLE><BR><I><center>hard- und softwareentwicklung,<BR>internet-kommunikationsl&ouml;sungen,<BR>mess-, steuer- und regelungstechnik</I>");
		arrayDescription.add("Durch Dr\u00fccken des Buttons gelangen Sie direkt zur neuesten Version auf Google play.");
		arrayDescription.add("Durch Dr\u00fccken des Buttons gelangen Sie zur Datenschutzerkl\u00e4rung");
		arrayDescription.add("Durch Dr\u00fccken des Buttons gelangen Sie zu den Allgemeinen Gesch\u00e4ftsbedingungen.");
		arrayDescription.add("Durch Dr\u00fccken des Buttons gelangen Sie zum Widerrufsrecht.");
		arrayDescription.add("");

		// Drawable resource names, not IDs; each row builder resolves them at bind time with
		// getIdentifier.
		arrayImage = new ArrayList<String>();
		arrayImage.add("logo_lr");
		arrayImage.add("milavia_sphere_512_trans");
		arrayImage.add("dat_02_green");
		arrayImage.add("dat_02_green");
		arrayImage.add("dat_02_green");
		arrayImage.add("dat_02_green");
		arrayImage.add("icon_lr_226");
	}

	/**
	 * Inflates a new info row on every call rather than reusing the passed view, then fills in the
	 * HTML title, the WebView description and the image looked up by name.
	 */
	public View	createLRImpressumCell( View convertView, int index, String idTitle, String idDescription, String idImage ) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.lr_impressum_cell, null, false);
		
		LRImpressumCell viewHolder = new LRImpressumCell();
		viewHolder.labelTitle       = (TextView) convertView.findViewById( R.id.HKImpressumCell_TextTitle );
		viewHolder.labelDescription = (WebView ) convertView.findViewById( R.id.HKImpressumCell_TextDescription );
		// Fixes the WebView text size so the HTML tables stay readable beside the TextView title.
		viewHolder.labelDescription.getSettings().setDefaultFontSize( 14 );
		viewHolder.imageGroup       = (ImageView)convertView.findViewById( R.id.HKImpressumCell_ImageGroup );

		convertView.setTag( viewHolder );
		LRImpressumCell holder   = (LRImpressumCell)convertView.getTag();
		holder.labelTitle.setText( Html.fromHtml( idTitle ) );

		// loadData treats idDescription as a complete HTML document, so its tel: and mailto: links
		// become tappable inside the WebView.
		holder.labelDescription.loadData(idDescription, "text/html", "UTF-8");

		Resources  res       = context.getResources();
		// getIdentifier returns 0 when no drawable has this name.
		int        imageRID  = res.getIdentifier(idImage, "drawable", context.getPackageName());

		holder.imageGroup.setImageResource( imageRID );

		return convertView;
	}
	
	/**
	 * Builds a button row; unlike the info row, title and description are set as plain text, so
	 * any markup in them would show literally.
	 */
	public View	createLRTextButtonCell( View convertView, int index, String idTitle, String idDescription, String idImage, String idButton ) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.lr_settings_text_button_cell, null, false);
		
		LRTextButtonCell viewHolder = new LRTextButtonCell();
		viewHolder.labelTopSeparator      = (TextView)convertView.findViewById( R.id.RMSettingsTextButtonCell_Label_TopSeparator );
		viewHolder.labelDescription       = (TextView)convertView.findViewById( R.id.RMSettingsTextButtonCell_Label_Description );
		viewHolder.labelInfo              = (TextView)convertView.findViewById( R.id.RMSettingsTextButtonCell_Label_Info );
		viewHolder.layoutImage            = (LinearLayout)convertView.findViewById( R.id.RMSettingsTextButtonCell_Layout_Image );
		viewHolder.imageInfo              = (ImageView)convertView.findViewById( R.id.RMSettingsTextButtonCell_Image_Info );
		viewHolder.buttonValue            = (Button)convertView.findViewById( R.id.RMSettingsTextButtonCell_Button );

		convertView.setTag( viewHolder );
		LRTextButtonCell holder   = (LRTextButtonCell)convertView.getTag();

		Resources  res       = context.getResources();
		int        imageRID  = res.getIdentifier(idImage, "drawable", context.getPackageName());
		holder.imageInfo.setImageResource( imageRID );
		
		holder.labelDescription.setText(idTitle);
		holder.labelInfo.setText(idDescription);
		holder.buttonValue.setText(idButton);
		holder.buttonValue.setBackgroundResource(R.drawable.lt_button_default_gray_gradient);
		// The row index stored here is the only link between the button and the page it opens;
		// button1Release reads it back.
		holder.buttonValue.setTag(index);
		holder.buttonValue.setOnTouchListener(
			new View.OnTouchListener() {
				@ Override
				public boolean onTouch(View view, MotionEvent event) {
					final int pressedAction = event.getAction();
					switch (pressedAction) {
						case MotionEvent.ACTION_DOWN: {
							break;
						}
						// Only the release triggers navigation. Returning false below leaves the
						// event unconsumed, so the button's own pressed-state handling still runs.
						case MotionEvent.ACTION_UP: {
							button1Release(view);
							break;
						}
						case MotionEvent.ACTION_CANCEL: {
							break;
						}
					}
					return false;
				}
			});

		return convertView;
	}

	@ Override
	public View	getView( int position, View convertView, ViewGroup parent ) {
		// Converts the one-based ID to a zero-based index, e.g. Ids[position] "3" gives index 2,
		// the first button row. A non-numeric ID throws NumberFormatException, and an ID above 7
		// runs past the lists.
		final int    index    = Integer.parseInt( Ids[position] ) - 1;
		final String idTitle       = arrayTitle.get( index );
		final String idDescription = arrayDescription.get( index );
		final String idImage       = arrayImage.get( index );
		final String idButton      = "Anzeigen ...";
		
		// rows 0, 1 and 6 are plain info cells, all others get a button
		switch( index ) {
			// The default label shares the button branch, so any index not listed below is built
			// as a button row.
			default:
			case 2:
			case 3:
			case 4:
			case 5:
				convertView = createLRTextButtonCell( convertView, index, idTitle, idDescription, idImage, idButton );
				break;
			case 0:
			case 1:
			case 6:
				convertView = createLRImpressumCell( convertView, index, idTitle, idDescription, idImage );
				break;
		}
		 
		return convertView;
	}

	/**
	 * Holds the views of an info row; it is stored as the row's tag but is only read back
	 * immediately after being set.
	 */
	static class LRImpressumCell {
		public TextView      labelTitle;
		public WebView       labelDescription;
		public ImageView     imageGroup;
	}
	
	/**
	 * Holds the views of a button row; the top separator and the image layout are looked up but
	 * never set here.
	 */
	public static class LRTextButtonCell {
		public TextView      labelTopSeparator;
		public TextView      labelDescription;
		public TextView      labelInfo;
		public LinearLayout  layoutImage;
		public ImageView     imageInfo;
		public Button        buttonValue;
	}

	void button1Release( View view ) {
		// the button tag holds the row index; button rows start at row 2
		final int index = ((Integer)view.getTag()) - 2;

		// Rows 0 and 1 would give negative values and are skipped. Row 6 would give 4, which
		// matches no case, so only rows 2 to 5 open a page.
		if ( index >= 0 ) {
			switch( index ) {
				case 0: {
					Intent intent = new Intent( context, LRWebViewController.class );
					intent.putExtra("titleStr", "Google play");
					intent.putExtra("htmlStr",  "");
					intent.putExtra("urlStr",   LRGlobalData.URL_APP_GOOGLEPLAY);
					intent.putExtra("fileStr",  "");
					context.startActivity(intent);
					break;
				}
				case 1: {
					Intent intent = new Intent( context, LRWebViewController.class );
					intent.putExtra("titleStr", "Datenschutz");
					intent.putExtra("htmlStr",  "");
					intent.putExtra("urlStr",   "https://www.shop.example/datenschutzbestimmungen");
					intent.putExtra("fileStr",  "");
					context.startActivity(intent);
					break;
				}
				// For example, a button tagged 4 gives 4 − 2 = 2 and opens the AGB page.
				case 2: {
					Intent intent = new Intent( context, LRWebViewController.class );
					intent.putExtra("titleStr", "AGB");
					intent.putExtra("htmlStr",  "");
					intent.putExtra("urlStr",   "https://www.shop.example/agb");
					intent.putExtra("fileStr",  "");
					context.startActivity(intent);
					break;
				}
				case 3: {
					Intent intent = new Intent( context, LRWebViewController.class );
					intent.putExtra("titleStr", "Widerrufsrecht");
					intent.putExtra("htmlStr",  "");
					intent.putExtra("urlStr",   "https://www.shop.example/widerrufsrecht");
					intent.putExtra("fileStr",  "");
					context.startActivity(intent);
					break;
				}
			}
		}
	}

	/**
	 * The three content lists are filled once in the constructor and read by getView; each must
	 * hold an entry for every index that Ids can produce.
	 */
	ArrayList<String> arrayTitle;
	ArrayList<String> arrayDescription;
	ArrayList<String> arrayImage;
}
