/*
 * A panel that shows a drag handle above a content area whose height the user changes by dragging
 * the handle. At rest, the content height is sized to fit a number of list rows. The constructor
 * reads the handle, content and list ids from XML attributes, and onFinishInflate resolves them to
 * child views. Heights are computed by measuring the handle plus adapter rows, and are capped at
 * the panel's own height. On release the height animates to the nearest row boundary. The shared
 * flags mIsScrollable and mMoving decide whether the list may scroll itself and when it is
 * scrolled back to the top.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.zenrenix.tmtaxicaller.R;

public class ExpandablePanel extends LinearLayout {
	/**
	 * Lower bound, in rows, for how short a drag may make the content; only the move handler reads
	 * it.
	 */
	private int mMinimalVisibleItems = 1;
	private int mAnimationDuration = 0;
	private final int mHandleId;
	private final int mContentId;
	private final int mListViewId;

	private View mHandle;
	private View mContent;
	private ListView mListView;

	private boolean mMoving;
	/**
	 * Row count that adjustHeight sizes the content to; release snapping and setAtMostVisibleItems
	 * change it.
	 */
	private int mVisibleItems;

    public static final int AUTO_SCROLL_CHECK_TIME = 200;
	/**
	 * True when the wanted content height reaches the panel height; while false the list's own
	 * touch handling is blocked.
	 */
	private boolean mIsScrollable;
	private Handler mAutoScrollHandler;
	private Runnable mAutoScrollRunnable;

	public ExpandablePanel(Context context){
		this(context, null);
	}
	
	public ExpandablePanel(Context context, AttributeSet attrs){
		super(context, attrs);

		// Without the attribute, the visible row count defaults to 1 and the open duration to 200
		// ms; each of the three ids is required, and 0 means it is absent.
		TypedArray panelAttrs = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);
		mAnimationDuration = panelAttrs.getInteger(R.styleable.ExpandablePanel_openDuration, 200);
		mVisibleItems = panelAttrs.getInteger(R.styleable.ExpandablePanel_visibleItems,1);
		
		int handleId = panelAttrs.getResourceId(R.styleable.ExpandablePanel_dragHandle, 0);
		if (handleId == 0)
			throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");		
		
		int contentId = panelAttrs.getResourceId(R.styleable.ExpandablePanel_expandContent, 0);
		if (contentId == 0)
			throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
		
		int listViewId = panelAttrs.getResourceId(R.styleable.ExpandablePanel_itemList, 0);
		if (listViewId == 0)
			throw new IllegalArgumentException("The listView attribute is required and must refer to a valid child.");
		
		mHandleId = handleId;
		mContentId = contentId;
		mListViewId = listViewId;
		
		panelAttrs.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mHandle = findViewById(mHandleId);
		if (mHandle == null)
			throw new IllegalArgumentException("The handle attribute is must refer to an existing child.");	
		
		mContent = findViewById(mContentId);
		if (mContent == null)
			throw new IllegalArgumentException("The content attribute must refer to an existing child.");
		
		// All three ids are resolved after inflation because children do not exist yet in the
		// constructor; a missing child fails fast with IllegalArgumentException.
		mListView = (ListView)findViewById(mListViewId);
		if (mListView==null)
			throw new IllegalArgumentException("The listView attribute must refer to an existing child.");
		
		setListViewTouchListener();
		
		mHandle.setOnTouchListener(new PanelToucher());

		adjustHeight();
	}

    //interception of swipe inside list view
	private void setListViewTouchListener() {
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes the event, so the list cannot be swiped while its rows
                // all fit in the panel.
                return !mIsScrollable;
            }
		});
	}

    /*
     * sets content height according to the number of items to show,
     * then sets it once more with a posted call
     */
	public void adjustHeight() {
		// Before layout getHeight() is 0, so with an adapter set withCheckForScroll treats any
		// height as overflowing and returns 0; the posted pass runs after layout with the real
		// panel height.
		setContentHeight(calculateContentHeight(mVisibleItems));
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				setContentHeight(calculateContentHeight(mVisibleItems));
			}
		});
	}

    /*
     * set current height of content
     */
	private void setContentHeight(int height) {
		ViewGroup.LayoutParams lp = mContent.getLayoutParams();
		lp.height = height;
		mContent.setLayoutParams(lp);
	}

    /*
     * return correct panel state after swipe action
     */
	private void correctCollapseState() {
		int currentHeight = mContent.getHeight();
		ExpandAnimation correctAnimation = new ExpandAnimation(currentHeight, calculateContentHeightFromCurrent());
		correctAnimation.setDuration(mAnimationDuration);
		mContent.startAnimation(correctAnimation);
	}

    /*
     * calculate panel height depending on content / items to show
     */
	private int calculateContentHeight(int minimalVisibleItems){
		ListAdapter adapter = mListView.getAdapter();
		// measure(0, 0) is an UNSPECIFIED measure spec, so the handle reports its natural height.
		mHandle.measure(0,0);
		int measuredHeight = mHandle.getMeasuredHeight();
		if (adapter!=null){
			{
				int i;
				// Sums the first min(count, minimalVisibleItems) rows; a row view built here
				// usually has not been laid out and reports 0, so it is measured unspecified
				// instead.
				for (i = 0; i < adapter.getCount() && i< minimalVisibleItems; i ++){
					View v = adapter.getView(i, null, mListView);
			        int height = v.getHeight();
			        if (height == 0){
			        	v.measure(0,0);
			            height = v.getMeasuredHeight();
                    }
			        measuredHeight += height;
	            }
	        }
            // Only reached with an adapter; with no adapter the result is the bare handle height
            // and mIsScrollable is left unchanged.
            measuredHeight = withCheckForScroll(measuredHeight);
		}
		return measuredHeight;
	}

    /*
     * recalculate content height if panel is closed, opened, swiped and released and returned to nearest state
     */
	private int calculateContentHeightFromCurrent(){
        mHandle.measure(0,0);
        int result = mHandle.getMeasuredHeight();
		int measuredHeight = result;
		ListAdapter adapter = mListView.getAdapter();
		if (adapter!=null){
			int currentContentHeight = mContent.getHeight();
			int visibleItems = 0;
			int i;
			// Walks cumulative row boundaries until the current height falls short of the next
			// one. Example with a 40 px handle, 60 px rows, current height 130 and panel height
			// 500: at i=0, 130 < 100 is false, so the boundary moves to 100. At i=1, 130 < 160 is
			// true, so mVisibleItems becomes 2 and nearLimit = nearest(130, 100, 160) = 160
			// because ties pick the bottom. The result is nearest(130, 160, 500) = 160.
			for (i = 0; i < adapter.getCount(); i ++){
				View v = adapter.getView(i, null, mListView);
		    	int height = v.getHeight();
		        if (height == 0){
		        	v.measure(0,0);
		            height = v.getMeasuredHeight();
                }
		        if (currentContentHeight < measuredHeight + height){
                    if (i > 0) {
                        mVisibleItems = visibleItems + 1;
                        int nearLimit = getNearest(currentContentHeight, measuredHeight, measuredHeight + height);
                        result = withCheckForScroll(getNearest(currentContentHeight, nearLimit, getHeight()));
                    } else {
                        mVisibleItems = visibleItems;
                        result = withCheckForScroll(measuredHeight + height);
                    }
                    break;
                }
                visibleItems++;
		        measuredHeight += height;
            }
            // Loop ran out of rows, so the choice is between the full content height and the whole
            // panel.
            if (i == adapter.getCount()){
                result = withCheckForScroll(getNearest(currentContentHeight, measuredHeight, getHeight()));
            }

        }
        return result;
	}


    /*
     * move list view to top when no allow to swipe is set
     */
    private int withCheckForScroll(int measuredHeight) {
        // Side effect: updates mIsScrollable, which the list touch listener reads. Results at or
        // above the panel height are clamped to it.
        mIsScrollable = measuredHeight >= getHeight();
        if (!mIsScrollable){
            scrollToTop();
        }
        return mIsScrollable? getHeight() : measuredHeight;
    }

    /*
     * scroll to top. delayed when lock on touch down event is set.
     */
    private void scrollToTop() {
        // During a drag the list is not scrolled; the same runnable re-posts itself every
        // AUTO_SCROLL_CHECK_TIME ms until mMoving turns false.
        if (!mMoving) {
            mListView.smoothScrollToPosition(0);
        } else {
            getAutoScrollHandler().postDelayed(getAutoScrollRunnable(), AUTO_SCROLL_CHECK_TIME);
        }
    }

    /**
     * Handler and runnable are created lazily and reused, so repeated scroll requests post the
     * same object.
     */
    private Handler getAutoScrollHandler() {
        if (mAutoScrollHandler == null){
            mAutoScrollHandler = new Handler();
        }
        return mAutoScrollHandler;
    }

    private Runnable getAutoScrollRunnable() {
        if (mAutoScrollRunnable == null){
            mAutoScrollRunnable = new Runnable() {
                @Override
                public void run() {
                    scrollToTop();
                }
            };
        }
        return mAutoScrollRunnable;
    }

    /*
     * obtain the bound nearest to the y value, limited by panel height
     */
	private int getNearest(int y, int top, int bottom) {
        int delta1 = Math.abs(y - top);
        int delta2 = Math.abs(bottom - y);
        // Ties go to bottom; for example y=150, top=100, bottom=220 gives deltas 50 and 70, so
        // 100, then min with the panel height.
        int nearHeight = delta1 >= delta2 ? bottom : top;
        return Math.min(nearHeight, getHeight());
    }

    public void setAtMostVisibleItems(int value) {
		// Only raises the count: with 3 stored, a value of 2 leaves 3.
		mVisibleItems = Math.max(value, mVisibleItems);
	}

    /*
     * return content bottom coordinate to correct position of move down image
     */
	public int getContentBottom(){
		// Bottom edge of the content view in this panel's coordinates.
		return mContent.getBottom();
	}


	/**
	 * Returns true for every action so the handle keeps receiving the whole gesture after
	 * ACTION_DOWN.
	 */
	private class PanelToucher implements OnTouchListener {
        private int mPrevContentHeight;

        @Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:{
						mMoving = true;
						break;
					}
				// A cancel, when a parent takes the gesture, ends the drag as an up does.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:{
					mMoving = false;
					correctCollapseState();
                    break;
				}
				case MotionEvent.ACTION_MOVE:{
                    if (mMoving){
                        mPrevContentHeight = mContent.getHeight();
                        // event.getY() is relative to the handle, so a finger 30 px below the
                        // handle's top grows the content by 30 px; moves outside the minimum
                        // height and panel height are ignored rather than clamped.
                        int newContentHeight = (int) (mPrevContentHeight + event.getY());
                        if (calculateContentHeight(mMinimalVisibleItems) <= newContentHeight && newContentHeight <= getHeight()) {
                            setContentHeight(newContentHeight);
                        }
                    }

					break;
				}
			}
			return true;
		}

	}

	
	/**
	 * Animates the layout height linearly in the given interpolation from start to end height, for
	 * example 100 to 160 at time 0.5 gives 130; willChangeBounds tells the framework the view's
	 * bounds change.
	 */
	private class ExpandAnimation extends Animation{
		private final int mStartHeight;
		private final int mDeltaHeight;
		
		public ExpandAnimation(int startHeight, int endHeight){
			mStartHeight = startHeight;
			mDeltaHeight = endHeight - startHeight;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
			mContent.setLayoutParams(lp);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}



}
