// Stand-in for Yelp's WebImageView: told when a loaded image is ready (called on the loading thread).
package com.yelp.android.webimageview;

import android.graphics.Bitmap;

public interface OnImageSetListener {
    void onImageSet(Bitmap bitmap);
}
