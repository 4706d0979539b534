package com.teltavel.connects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image and sets it on the given view; a failed download leaves the view as it was.
 */
public class ImageDownloaderToView extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;

    public ImageDownloaderToView(ImageView _bmImage) {
       bmImage=_bmImage;
    }

    protected Bitmap doInBackground(String... urls) {
        String url = urls[0];
        Bitmap mIcon = null;
        try {
            InputStream in = new URL(url).openStream();
            mIcon = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // a failed download leaves the result null
        }
        return mIcon;
    }

    protected void onPostExecute(Bitmap result) {
       if(result!=null)
           bmImage.setImageBitmap(result);
    }
}
