// Stand-in for CarouselView's ImageListener (com.synnapps.carouselview): sets the image of a page.
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {

    void setImageForPosition(int position, ImageView imageView);
}
