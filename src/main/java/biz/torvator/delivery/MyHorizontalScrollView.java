/*
 * Horizontal scroll view that takes its pages as a View array and sizes them once its own size is
 * known. initViews adds the views hidden and registers a one-shot layout listener. On the first
 * global layout, that listener asks the SizeCallback for each view's size based on the scroll
 * view's measured size, re-adds the views visibly at those sizes, and scrolls to the chosen view.
 * Both touch methods return false, so the user cannot drag it and it scrolls only from code.
 */
package biz.torvator.delivery;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
	
	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    init(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    init(context);
	}

	public MyHorizontalScrollView(Context context) {
	    super(context);

	    init(context);
	}

	/**
	 * Turns off the fading edges, so the borders of the pages are drawn without a fade.
	 */
	void init(Context context) {
	    setHorizontalFadingEdgeEnabled(false);
	    setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * The scroll view must already hold a ViewGroup as its first child, because the views are
	 * added to it. scrollToViewIdx is the index in viewList of the view shown first.
	 */
	public void initViews(View[] viewList,
	        int scrollToViewIdx, SizeCallback sizeCallback) {
	    // this is Embedded Linear Layout
	    ViewGroup parent = (ViewGroup) this.getChildAt(0);

	    final int childCount = viewList.length;

	    // set views invisible
	    for (int i = 0; i < childCount; i++) {
	        // Hidden because their final sizes are not known yet; they are added only so that a
	        // first layout pass takes place.
	        viewList[i].setVisibility(View.INVISIBLE);

	        parent.addView(viewList[i]);
	    }

	    MyOnGlobalLayoutListener l = new MyOnGlobalLayoutListener(parent,
	            viewList,
	            scrollToViewIdx,
	            sizeCallback);

	    final ViewTreeObserver observer = this.getViewTreeObserver();
	    observer.addOnGlobalLayoutListener(l);
	}

	class MyOnGlobalLayoutListener
	    implements ViewTreeObserver.OnGlobalLayoutListener
	{
	    ViewGroup parent;
	    View[] children;
	    int scrollToViewIdx;
	    /**
	     * Sum of the widths of the views before scrollToViewIdx, reset on each layout run.
	     */
	    int scrollToViewPos = 0;
	    SizeCallback sizeCallback;

	    public MyOnGlobalLayoutListener(ViewGroup parent,
	            View[] children,
	            int scrollToViewIdx,
	            SizeCallback sizeCallback)
	    {
	        this.parent = parent;
	        this.children = children;
	        this.scrollToViewIdx = scrollToViewIdx;
	        this.sizeCallback = sizeCallback;
	    }

	    @SuppressWarnings("deprecation")
		@Override
	    public void onGlobalLayout() {

	        final HorizontalScrollView scrollView = MyHorizontalScrollView.this;

	        // remove listener to prevent multiple calls
	        final ViewTreeObserver observer = scrollView.getViewTreeObserver();
	        // Removed before the views are re-added, because re-adding triggers another layout
	        // that would otherwise call this again.
	        observer.removeGlobalOnLayoutListener(this);

	        sizeCallback.onGlobalLayout();

	        // Remove all views from the layout.
	        // Views will be added later with specific size
	        parent.removeViewsInLayout(0, children.length);

	        int scrollViewWidth = scrollView.getMeasuredWidth();
	        int scrollViewHeight = scrollView.getMeasuredHeight();
	        int[] size = new int[2];

	        scrollToViewPos = 0;
	        for (int i = 0; i < children.length; i++) {

	            // getViewSize writes the width into size[0] and the height into size[1] for view
	            // i. For example, with two views each 300 wide and scrollToViewIdx 1,
	            // scrollToViewPos ends at 300.
	            sizeCallback.getViewSize(i,
	                    scrollViewWidth,
	                    scrollViewHeight,
	                    size);

	            children[i].setVisibility(View.VISIBLE);

	            parent.addView(children[i], size[0], size[1]);

	            // adds sum of previous view sizes
	            if (i < scrollToViewIdx)
	                scrollToViewPos += size[0];

	        }// end for

	        // The scroll is posted so that it runs after the layout triggered by addView has
	        // placed the views at their new widths; this handler is bound to the main thread,
	        // where layout callbacks run.
	        Handler handler = new Handler();
	        handler.post(new Runnable() {

	            @Override
	            public void run() {
	                scrollView.scrollBy(scrollToViewPos, 0);
	            }

	        });// end handler

	    }// end onGlobalLayout

	}// end class MyOnGlobalLayoutListener

	/**
	 * onGlobalLayout is called once before any sizing, then getViewSize once per view in index
	 * order.
	 */
	public interface SizeCallback {
	    public void onGlobalLayout();

	    public void getViewSize(int idx, int width, int height, int[] dims);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    // Returning false leaves touches to the children, and onTouchEvent below also declines
	    // them, so finger drags never scroll this view.
	    return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
	
}
