/*
 * Stand-in for the SwipeMenuListView library, which no registry serves under this package: written
 * for this project from the calls its code makes. Only the members the app calls are here.
 */
package biz.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's swipe menu: its width in pixels, title and colours. */
public class SwipeMenuItem {

    int width;
    String title;
    int titleSize;
    int titleColor;
    Drawable background;

    public SwipeMenuItem(Context context) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }
}
