/*
 * Stand-in for the SwipeMenuListView library, which no registry serves under this package: written
 * for this project from the calls its code makes. Only the members the app calls are here.
 */
package biz.baoyz.swipemenulistview;

/** Fills the menu of each row of a SwipeMenuListView. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
