/*
 * Stand-in for the SwipeMenuListView library, which no registry serves under this package: written
 * for this project from the calls its code makes. Only the members the app calls are here.
 */
package biz.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list whose rows open their menu when swiped to the left (and close when swiped to the right).
 * The menu of each row comes from the SwipeMenuCreator; a tap on an item goes to the
 * OnMenuItemClickListener, and the row closes unless it answers true.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private boolean swipeHabilitado = true;
    private int openPosition = INVALID_POSITION;
    private int swipePosition = INVALID_POSITION;
    private float downX, downY;
    private final int touchSlop;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    /** Closes the open row; swipes are ignored until habilitarSwipe. */
    public void deshabilitarSwipe() {
        swipeHabilitado = false;
        setOpenPosition(INVALID_POSITION);
    }

    public void habilitarSwipe() {
        swipeHabilitado = true;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swipePosition = INVALID_POSITION;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swipePosition = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipePosition == INVALID_POSITION && isHorizontalDrag(ev)) {
                    swipePosition = pointToPosition((int) downX, (int) downY);
                    if (swipePosition != INVALID_POSITION && swipeListener != null) {
                        swipeListener.onSwipeStart(swipePosition);
                    }
                }
                if (swipePosition != INVALID_POSITION) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipePosition != INVALID_POSITION) {
                    int position = swipePosition;
                    swipePosition = INVALID_POSITION;
                    // In this stub nothing moves during the drag, and the row jumps open or shut
                    // when the finger lifts. In the library the row follows the finger and then
                    // scrolls into place.
                    setOpenPosition(ev.getX() < downX ? position : INVALID_POSITION);
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd(position);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return swipeHabilitado && menuCreator != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    private void setOpenPosition(int position) {
        openPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeRow) {
                ((SwipeRow) child).setOpen(((SwipeRow) child).position == openPosition);
            }
        }
    }

    /** Wraps each row of the app's adapter in a SwipeRow that holds its menu. */
    private class MenuAdapter extends BaseAdapter {

        /**
         * Only getCount, getItem, getItemId and getView reach the app's adapter here. View types,
         * isEnabled and hasStableIds keep BaseAdapter's defaults, whereas the library's wrapper
         * passes them on to the wrapped adapter.
         */
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(getContext());
            View content = adapter.getView(position, row.content, row);
            row.setContent(content);
            row.position = position;
            row.setOpen(position == openPosition);
            return row;
        }
    }

    /** A row: the app's view, and its menu at the right, shown when the row is open. */
    private class SwipeRow extends FrameLayout {

        View content;
        int position;
        SwipeMenu menu;
        final LinearLayout menuView;

        SwipeRow(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuView.setVisibility(GONE);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        void setContent(View view) {
            if (view != content) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        void setOpen(boolean open) {
            if (open && menu == null && menuCreator != null) {
                buildMenu();
            }
            boolean shown = open && menu != null;
            menuView.setVisibility(shown ? VISIBLE : GONE);
            int width = 0;
            if (shown) {
                for (SwipeMenuItem item : menu.getMenuItems()) {
                    width += item.width;
                }
            }
            content.setTranslationX(-width);
        }

        private void buildMenu() {
            menu = new SwipeMenu(getContext());
            menuCreator.create(menu);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(getContext());
                button.setText(item.title);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                button.setTextColor(item.titleColor);
                button.setBackground(item.background);
                button.setGravity(Gravity.CENTER);
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean keepOpen = menuItemClickListener != null
                                && menuItemClickListener.onMenuItemClick(position, menu, index);
                        if (!keepOpen) {
                            setOpenPosition(INVALID_POSITION);
                        }
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }
}
