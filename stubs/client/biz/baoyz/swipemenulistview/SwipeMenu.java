/*
 * Stand-in for the SwipeMenuListView library, which no registry serves under this package: written
 * for this project from the calls its code makes. Only the members the app calls are here.
 */
package biz.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The items a row shows when it is swiped open. */
public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(Context context) {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
