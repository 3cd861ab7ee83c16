// 替代品：代替 SlidingMenu 开源库 (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu)。
// Stand-in written for this project, not the original library: only the members the app calls.
// 左菜单、右菜单在下层，内容在上层；显示菜单时把内容移开，留下 behindOffset 宽的一条内容。
// 没有拖动手势（应用只用 TOUCHMODE_NONE），也没有动画。
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * This stub extends FrameLayout, while the library's SlidingMenu extends RelativeLayout, so code
 * that treats it or its children's layout params as RelativeLayout ones works only with the
 * library.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_NONE = 2;

	// 当前显示：内容、左菜单、右菜单
	private static final int SHOW_CONTENT = 0;
	private static final int SHOW_MENU = 1;
	private static final int SHOW_SECONDARY = 2;

	private FrameLayout mMenu;
	private FrameLayout mSecondaryMenu;
	private FrameLayout mContent;
	private View mShadow;
	private View mSecondaryShadow;

	private int mShadowWidth = 0;
	private int mBehindOffset = 0;
	private int mShowing = SHOW_CONTENT;

	public SlidingMenu(Context context) {
		super(context);
		// 绘制顺序：菜单在最下，其次阴影，内容在最上
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		mShadow = new View(context);
		mSecondaryShadow = new View(context);
		mContent = new FrameLayout(context);
		addView(mMenu);
		addView(mSecondaryMenu);
		addView(mShadow);
		addView(mSecondaryShadow);
		addView(mContent);
		updateVisibility();
	}

	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(int res) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, null));
	}

	public void setSecondaryMenu(View view) {
		mSecondaryMenu.removeAllViews();
		mSecondaryMenu.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// 左右两个菜单、不能拖动、没有渐暗是这个替代品固定的样子：这三项设置不起作用
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundDrawable(getContext().getResources().getDrawable(resId));
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow.setBackgroundDrawable(getContext().getResources().getDrawable(resId));
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeDegree(float degree) {
	}

	/** 左菜单或右菜单显示时为 true */
	public boolean isMenuShowing() {
		return mShowing != SHOW_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return mShowing == SHOW_SECONDARY;
	}

	public void showMenu() {
		show(SHOW_MENU);
	}

	public void showSecondaryMenu() {
		show(SHOW_SECONDARY);
	}

	public void showContent() {
		show(SHOW_CONTENT);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void show(int which) {
		mShowing = which;
		updateVisibility();
		requestLayout();
		invalidate();
	}

	private void updateVisibility() {
		mMenu.setVisibility(mShowing == SHOW_MENU ? View.VISIBLE : View.INVISIBLE);
		mShadow.setVisibility(mShowing == SHOW_MENU ? View.VISIBLE : View.INVISIBLE);
		mSecondaryMenu.setVisibility(mShowing == SHOW_SECONDARY ? View.VISIBLE : View.INVISIBLE);
		mSecondaryShadow.setVisibility(mShowing == SHOW_SECONDARY ? View.VISIBLE : View.INVISIBLE);
	}

	private int getMenuWidth() {
		return Math.max(0, getMeasuredWidth() - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = getMenuWidth();
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		int menuWidthSpec = MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY);
		int shadowWidthSpec = MeasureSpec.makeMeasureSpec(mShadowWidth, MeasureSpec.EXACTLY);
		mMenu.measure(menuWidthSpec, heightSpec);
		mSecondaryMenu.measure(menuWidthSpec, heightSpec);
		mShadow.measure(shadowWidthSpec, heightSpec);
		mSecondaryShadow.measure(shadowWidthSpec, heightSpec);
		mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = getMenuWidth();
		// 内容的左边位置：左菜单时右移，右菜单时左移
		int left = 0;
		if (mShowing == SHOW_MENU) {
			left = menuWidth;
		} else if (mShowing == SHOW_SECONDARY) {
			left = -menuWidth;
		}
		mMenu.layout(0, 0, menuWidth, height);
		mSecondaryMenu.layout(width - menuWidth, 0, width, height);
		mShadow.layout(left - mShadowWidth, 0, left, height);
		mSecondaryShadow.layout(left + width, 0, left + width + mShadowWidth, height);
		mContent.layout(left, 0, left + width, height);
	}
}
