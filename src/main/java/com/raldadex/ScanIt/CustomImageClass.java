package com.raldadex.ScanIt;

import android.widget.ImageView;

/*
Parameter of CommonClass.URLImage: the view that shows the image, its key and its type
 */
class CustomImageClass {
    ImageView img;
    String keyName;
    CommonClass.imageType imageType_2;

    public CustomImageClass() {

    }
}
