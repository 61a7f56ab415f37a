package com.milavia.lrshop.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// Hintergrund der Listen (Angebote, Favoriten, Warenkorb) aus einem Bild

public class LRTableBackgroundBuilder {

	/**
	 * The bitmap stretched over the list's bounds.
	 */
	public Drawable createDrawable(Activity activity, Bitmap bitmap) {
		return new BitmapDrawable(activity.getResources(), bitmap);
	}
}
