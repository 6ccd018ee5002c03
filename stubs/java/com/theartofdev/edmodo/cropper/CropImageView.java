// Stand-in for Android-Image-Cropper: only the guidelines setting of the crop view.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    /**
     * Not a view here, unlike the library's widget.
     */
    private CropImageView() {
    }

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
