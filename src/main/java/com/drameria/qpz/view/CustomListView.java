/*
 * A ListView with a pull-up footer. While the footer is on screen, dragging up stretches it by
 * growing the bottom margin of its text. Releasing past a threshold calls OnMoreListener.onMore
 * and shows a progress bar. setAdapter must run before touches arrive, since it inflates the
 * footer and sets the fields onTouchEvent reads. The list registers itself as its own scroll
 * listener and forwards events to a listener of the nested OnScrollListener type.
 * setFinished(true) hides the footer's contents and turns pulling off.
 */
package com.drameria.qpz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drameria.qpz.R;

public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = "CustomListView";

    private static final int NORMAL = 0;
    private static final int LOADING = 1;
    private static final int TOUCH_SCROLL = 2;

    private CustomListView.OnScrollListener mOnScrollListener;
    private OnMoreListener mOnMoreListener;
    private ViewGroup footer;
    /**
     * Y of the previous touch event. -1 means no drag is being tracked, and the next event starts
     * one.
     */
    private int touch_y = -1;
    private int old_y = -1;
    private int mOriginalX;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private boolean mFinished = false;
    /**
     * Set while the margin is at least 120 px, so the next ACTION_UP asks for more.
     */
    private boolean reached = false;
    private int mode = NORMAL;

    private boolean mSlider;

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Resolves to ListView's setOnScrollListener, because the list implements only
        // AbsListView.OnScrollListener. The public overload takes the nested interface and only
        // stores it; passing it an AbsListView.OnScrollListener would replace this forwarding.
        setOnScrollListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setAdapter(ListAdapter adapter) {
        // The footer is added before super.setAdapter, the order older ListView versions need for
        // a footer to show.
        footer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.listpollfooter, null);
        mTextView = (TextView) footer.findViewById(R.id.textview);
        mProgressBar = (ProgressBar) footer.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        addFooterView(footer);
        setFooterDividersEnabled(false);
        super.setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int cur_y = (int) ev.getY();
        if (old_y == -1) {
            old_y = cur_y;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                old_y = -1;
                // A release past the threshold starts one load; a shorter pull snaps the footer
                // back.
                if (!mFinished) {
                    if (reached) {
                        reached = false;
                        mTextView.setText(R.string.downloading);
                        mTextView.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        if (mOnMoreListener != null) {
                            mOnMoreListener.onMore();
                        }
                    } else {
                        resetFooter();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mFinished) {
                    // Once a footer is added, getAdapter returns the wrapping adapter, whose count
                    // includes the footer, so this holds when the footer is the last visible row.
                    if (getLastVisiblePosition() == getAdapter().getCount() - 1) {

                        // Moving the finger up gives a negative delta, which grows the margin: at
                        // 30, a 20 px move up gives delta -20 and a margin of 50. A downward move
                        // only shrinks a margin already above 30, so a resting footer is left
                        // alone.
                        int delta = cur_y - old_y;
                        old_y = cur_y;
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
                        if (delta < 0 || lp.bottomMargin > 30) {
                            // A downward move while the view has a positive scroll offset goes to
                            // ListView without touching the margin.
                            if (delta > 0 && getScrollY() > 0) {
                                return super.onTouchEvent(ev);
                            }
                            lp.bottomMargin -= delta;
                            // At 120 px or more a release loads more. Below that the text asks for
                            // a pull, and the margin never drops under 30.
                            if (lp.bottomMargin >= 120) {
                                mTextView.setText("\ufffd\u0377\u017c\ufffd\ufffd\ufffd...");
                                reached = true;
                            } else {
                                mTextView.setText(R.string.uppollmore);
                                reached = false;
                                if (lp.bottomMargin < 30) {
                                    lp.bottomMargin = 30;
                                }
                            }
                            mTextView.setLayoutParams(lp);
                        }
                    } else {
                        old_y = cur_y;
                    }
                }
                break;
            default:
                // Any other action, such as a cancel, stops tracking and drops a reached pull. The
                // margin stays as it is until the next release.
                old_y = -1;
                reached = false;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Restores the resting footer: 30 px margin, prompt shown, progress hidden. Only a release
     * short of the threshold calls it here; after onMore the progress stays until this or
     * setFinished is called.
     */
    public void resetFooter() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        lp.bottomMargin = 30;
        mTextView.setLayoutParams(lp);
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(R.string.uppollmore);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * true hides both footer views, and onTouchEvent then ignores pulls; false shows the prompt
     * again.
     */
    public void setFinished(boolean finished) {
        mFinished = finished;
        if (finished) {
            mTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
        requestLayout();
    }

    @Override
    public void computeScroll() {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public interface OnScrollListener {

        public void onScrollStateChanged(AbsListView view, int scrollState);

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    }

    public CustomListView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setOnScrollListener(CustomListView.OnScrollListener onScrollListener) {
        this.mOnScrollListener = onScrollListener;
    }

    public interface OnMoreListener {
        public void onMore();

    }

    public OnMoreListener getOnMoreListener() {
        return mOnMoreListener;
    }

    public void setOnMoreListener(OnMoreListener mOnMoreListener) {
        this.mOnMoreListener = mOnMoreListener;
    }
}
