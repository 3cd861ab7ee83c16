/*
 * Adds pull-to-refresh to a ListView through a header row that a negative top padding, equal to
 * its measured height, keeps hidden. onTouchEvent records where a drag starts once the list is at
 * the top, turns the drag into an offset of a third of the finger distance, and moves between the
 * DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH states while revealing the header by that offset.
 * Lifting in RELEASE_TO_REFRESH enters REFRESHING and calls the listener, and the list stays there
 * until the owner calls onRefreshComplete. changeHeaderView is the one place that sets state
 * together with the header's padding, arrow, spinner and text.
 */
package cn.net.welvatro.dlnationtax.view.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新列表<br>
 * 列表头（R.layout.head）作为第0行加入，平时隐藏；列表在顶部时下拉显示列表头，
 * 完全显示后松开则进入刷新状态并调用OnRefreshListener.onRefresh()
 */
public class MyListView extends ListView {

	/** 手指移动距离与列表头移动距离的比例 */
	private static final int RATIO = 3;

	/** 状态：完成（隐藏） */
	private static final int DONE = 0;
	/** 状态：下拉刷新 */
	private static final int PULL_TO_REFRESH = 1;
	/** 状态：松开刷新 */
	private static final int RELEASE_TO_REFRESH = 2;
	/** 状态：正在刷新 */
	private static final int REFRESHING = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	/**
	 * The full header height, measured once in init; top padding between -headContentHeight and 0
	 * takes the header from hidden to fully shown.
	 */
	private int headContentHeight;
	private int startY;
	/**
	 * True while a drag has a recorded startY; cleared on up or cancel.
	 */
	private boolean isRecored;
	private int state = DONE;

	private OnRefreshListener refreshListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// 测量列表头高度，并以负的上边距隐藏
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Measured with unspecified specs because the header is not attached yet, which gives its
		// natural height.
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Added as a non-selectable header, so it is row 0 and getFirstVisiblePosition() == 0
		// means the list is scrolled to the top.
		addHeaderView(headView, null, false);

		animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		changeHeaderView(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// Also records here when a drag began below the top and the list has since scrolled
			// back to it, so the pull is measured from that point.
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecored) {
				// E.g. a 300-pixel drag gives offset 100, which with a 90-pixel header reaches
				// RELEASE_TO_REFRESH.
				int offset = (tempY - startY) / RATIO;
				if (state == RELEASE_TO_REFRESH) {
					// Keeps the header row in view while the user is pulling.
					setSelection(0);
					if (offset <= 0) {
						changeHeaderView(DONE);
					} else if (offset < headContentHeight) {
						changeHeaderView(PULL_TO_REFRESH);
					}
				} else if (state == PULL_TO_REFRESH) {
					setSelection(0);
					if (offset <= 0) {
						changeHeaderView(DONE);
					} else if (offset >= headContentHeight) {
						changeHeaderView(RELEASE_TO_REFRESH);
					}
				} else if (state == DONE && offset > 0) {
					changeHeaderView(PULL_TO_REFRESH);
				}
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					// Padding runs from -headContentHeight toward 0 and beyond as the offset
					// grows, e.g. offset 100 with a 90-pixel header gives 10 pixels of extra top
					// space.
					headView.setPadding(0, offset - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Up and cancel are handled the same way, so a cancelled gesture past the threshold
			// still starts a refresh.
			if (state == RELEASE_TO_REFRESH) {
				changeHeaderView(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				changeHeaderView(DONE);
			}
			isRecored = false;
			break;
		}
		// The event is always passed on, so normal list scrolling keeps working.
		return super.onTouchEvent(event);
	}

	/**
	 * 按状态改变列表头的显示
	 */
	private void changeHeaderView(int newState) {
		// The old state is kept to decide whether the arrow must rotate back.
		int oldState = state;
		state = newState;
		switch (newState) {
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			if (oldState == RELEASE_TO_REFRESH) {
				// Rotates back only when coming from RELEASE_TO_REFRESH, since only that state
				// turned the arrow.
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			// Zero padding pins the header fully visible while refreshing.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText("正在刷新...");
			break;
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 刷新完成：隐藏列表头，显示最近更新时间
	 */
	public void onRefreshComplete() {
		// The refresh owner must call this; until then the state stays REFRESHING and drag moves
		// leave the header alone.
		lastUpdatedTextView.setText("最近更新：" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
		changeHeaderView(DONE);
	}

	/**
	 * 刷新监听接口
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}
}
