package com.teltavel.connects;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Downloads one image, as ImageDownloaderToByteArray does, and sets it on the given view; a failed
 * download leaves the view as it was.
 */
public class ImageDownloaderToView extends ImageDownloaderToByteArray {
    ImageView view;

    public ImageDownloaderToView(ImageView _view) {
       super(null, "", 0, null, 0, null, null, null, 0);
       view=_view;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
       if(result!=null)
           view.setImageBitmap(result);
    }
}
