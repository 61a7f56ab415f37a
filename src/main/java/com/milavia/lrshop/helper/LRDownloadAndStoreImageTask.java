package com.milavia.lrshop.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.milavia.lrshop.LRGlobalData;

import java.io.FileOutputStream;
import java.io.IOException;

//****************************************
// AsyncTask: Bild herunterladen, als "lr_" + Name + "_mini.png" speichern und anzeigen
// The picture is shown only while the ImageView's tag still holds this file name: a recycled
// list row that has since been bound to another picture keeps that one.

public class LRDownloadAndStoreImageTask extends AsyncTask<String, String, Bitmap> {

	private final ImageView imageView;
	private final String fileName;
	private final Context cContext;

	public LRDownloadAndStoreImageTask(ImageView imageView, String name, Context targetContext) {
		this.imageView = imageView;
		this.fileName = "lr_" + name + LRGlobalData.IMAGE_FILE_EXTENTION;
		this.cContext = targetContext;
		imageView.setTag(fileName);
	}

	/**
	 * Returns null for an empty URL, a failed download or data that is no picture; nothing is
	 * stored then.
	 */
	protected Bitmap doInBackground(String... urls) {
		if (urls[0] == null || urls[0].length() == 0)
			return null;
		try {
			byte[] data = LRTransferDataToServerTask.download(urls[0]);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				FileOutputStream out = cContext.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write(data);
				out.close();
			}
			return bitmap;
		} catch (IOException e) {
			LRDbgLog.e("LRINFO", "LRDownloadAndStoreImageTask " + fileName + " " + e.toString());
			return null;
		}
	}

	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null && fileName.equals(imageView.getTag()))
			imageView.setImageBitmap(bitmap);
	}
}
