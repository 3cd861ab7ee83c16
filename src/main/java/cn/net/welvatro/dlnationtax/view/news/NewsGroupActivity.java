/*
 * Hosts a four-page ViewPager of list fragments under a row of tab labels, with a sliding menu on
 * each side. onCreate builds both menus and measures the screen to size a bottom indicator line,
 * then creates the pages and wires the labels. The pager's page-change listener slides that line
 * between quarter-width offsets and records the current page in currIndex. Two delayed tasks run
 * on the main thread: one hides the splash view two seconds after each onStart, the other starts
 * an update check ten seconds after onCreate. Back is turned into a jump to the home screen.
 */
package cn.net.welvatro.dlnationtax.view.news;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.welvatro.android.utils.VersionCtrlService;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.menu.MenuLeftFragment;
import cn.net.welvatro.dlnationtax.view.menu.MenuRightFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

public class NewsGroupActivity extends SlidingFragmentActivity {
	private ViewPager  mPager;                         //页卡内容
    private ArrayList<Fragment> fragmentsList;         //Tab页面列表
    private ImageView ivBottomLine;                    //动画图片
    private TextView tvTabNotice,tvTabLaw,tvTabCourse,tvTabRule;    //页卡头标
    private  int position_one ;                        //页卡1->页卡2偏移量 
    private  int position_two;                         //页卡1->页卡3偏移量 
    private  int position_three;                       //页卡1->页卡4偏移量 
    private int currIndex = 0;                         //当前页卡编号 
	private Resources resources;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Above API level 9 the thread policy is replaced with one that permits everything, so
        // StrictMode does not flag disk or network work done on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
    	}
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.news_group);
	    // The content view must exist before the menus and buttons are set up. btn_menu toggles
	    // the left menu and btn_setting the right one, because initSlidingMenu stops swipes on the
	    // content from opening them.
	    initSlidingMenu();
	    findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toggle();
			}
	    });
	    findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SlidingMenu sm = getSlidingMenu();
				// Closes the right-hand menu back to the content if it is open; otherwise shows
				// it.
				if(sm.isSecondaryMenuShowing())
					sm.showContent();
				else
					sm.showSecondaryMenu();
			}
	    });
		// InitWidth has to run before InitViewPager, because the page-change listener reads
		// ivBottomLine and the offsets that InitWidth sets. The tab listeners from InitTextView
		// use mPager, which InitViewPager assigns.
		resources = getResources();
		InitWidth();
	    InitViewPager();
	    InitTextView();
	    // 版本升级检测
		Handler handler = new Handler();
		// Posted to run 10,000 ms later on the main thread, with this activity and the package
		// name taken from the R class.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				VersionCtrlService version = new VersionCtrlService(NewsGroupActivity.this, R.class.getPackage().getName());
				version.checkUpdate();
			}
		};
		// 延迟几秒，单位毫秒
		handler.postDelayed(runnable, 10000);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
		// 启动图延迟
		Handler mainHandler = new Handler();
		Runnable mainRunner = new Runnable() {
			public void run() {
				findViewById(R.id.splash).setVisibility(View.INVISIBLE);
			}
		};
		// 延迟2秒，单位毫秒
		mainHandler.postDelayed(mainRunner, 2000);
    }
    
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	// Only the first back press counts, not key repeats. It opens the home screen and keeps the
    	// key from the default handling, which would finish this screen.
    	if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {  
    		// 实现Home键效果    
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // A main intent with the HOME category brings up the home app; this activity is not
            // finished and stays in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
       return super.onKeyDown(keyCode, event);  
    } 
	
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
       // The options-menu callback toggles the left sliding menu instead and returns false, so no
       // options menu is shown.
       toggle();
       return false;  
    } 
    
	/**
	 * LEFT_RIGHT enables a primary (left) menu and a secondary (right) menu, each backed by a
	 * layout frame that is filled with a fragment.
	 */
	private void initSlidingMenu() {
		// customize the SlidingMenu
		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		// TOUCHMODE_NONE means swipes on the content never open a menu, so only the buttons wired
		// in onCreate do.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
		getSlidingMenu().setShadowDrawable(R.drawable.shadow);
		getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
		getSlidingMenu().setFadeDegree(0.35f);
		
		// 左
		setBehindContentView(R.layout.f_menu_left_frame);
		// Each menu container is filled by a replace transaction; commit schedules the transaction
		// rather than running it at once.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_left_frame, new MenuLeftFragment()).commit();
		
		// 右
		getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
		getSlidingMenu().setSecondaryMenu(R.layout.f_menu_right_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_right_frame, new MenuRightFragment()).commit();
		
	}
    /**
     * 初始化頭標
     */
    private void InitTextView() {
         // The four labels map in order to pages 0 to 3. A click only moves the pager, and the
         // indicator line then follows through onPageSelected.
         tvTabNotice = (TextView)findViewById(R.id.tv_tab_1);
         tvTabLaw = (TextView)findViewById(R.id.tv_tab_2);
         tvTabCourse = (TextView)findViewById(R.id.tv_tab_4);
         tvTabRule=(TextView)findViewById(R.id.tv_tab_5);

         tvTabNotice.setOnClickListener(new MyOnClickListener(0));
         tvTabLaw.setOnClickListener(new MyOnClickListener(1));
         tvTabCourse.setOnClickListener(new MyOnClickListener(2));
         tvTabRule.setOnClickListener(new MyOnClickListener(3));
    }
    /**
     * 初始化ViewPager
     */
    private void InitViewPager() {
        mPager=(ViewPager)findViewById(R.id.vPager);
        fragmentsList = new ArrayList<Fragment>();
        // newInstance returns other fragment classes for 2 and 3, so not every page is a
        // NewsListFragment. The list order fixes the index that onActivityResult forwards to.
        Fragment noticeFragment = NewsListFragment.newInstance(0);
        Fragment lawFragment = NewsListFragment.newInstance(1);
        Fragment courseFragment = NewsListFragment.newInstance(2);
        Fragment ruleFragment = NewsListFragment.newInstance(3);
         
        fragmentsList.add(noticeFragment);
        fragmentsList.add(lawFragment);
        fragmentsList.add(courseFragment);
        fragmentsList.add(ruleFragment);
         
        mPager.setAdapter(new NewsGroupAdapter(getSupportFragmentManager(), fragmentsList));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mPager.setCurrentItem(0);
    }
    /**
     * 初始化宽度偏移量
     */
    private void InitWidth() {
        ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
        ViewGroup.LayoutParams para;
        para = ivBottomLine.getLayoutParams();
 
        DisplayMetrics dm = new DisplayMetrics();  
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);  
        int screenW = dm.widthPixels; 
 
        // Each tab takes a quarter of the screen width, truncated to whole pixels. A 1080 px
        // screen gives 270, 540 and 810; a 1078 px screen gives 269 (from 269.5), 538 and 807.
        position_one=(int) (screenW/4.0);
        position_two=position_one*2;
        position_three=position_one*3;
        // The line is made exactly one tab wide, so translating it by these offsets places it
        // under each label.
        para.width = position_one;
        ivBottomLine.setLayoutParams(para);
    }
 
    /**
     * 头标点击监听
     */
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Fixed at construction; a click always jumps to this page.
         */
        private int index=0;
        public MyOnClickListener(int i) {
            index=i;
        }
         
        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(index);
        }
    }
    /**
     * 页卡切换监听
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
 
        @Override
        public void onPageScrollStateChanged(int arg0) {
 
        }
 
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
 
        }
 
        @Override
        public void onPageSelected(int position) {
             
            Animation animation = null;
            // Each case builds a horizontal translation from the old page's offset to the new
            // one's, with page 0 at offset 0. With 270 px tabs, going from page 1 to page 3
            // animates x from 270 to 810.
            switch (position) {
            case 0:
                if (currIndex == 1) {
                //  0-1                                                                                                          
                animation = new TranslateAnimation(position_one, 0, 0, 0);}
                else if (currIndex == 2) {
                //  0-2
                animation = new TranslateAnimation(position_two, 0, 0, 0);}
                else if (currIndex == 3) {
                    //  0-3
                    animation = new TranslateAnimation(position_three, 0, 0, 0);}
                break;
            case 1:
                if (currIndex == 0) {
                //  1-0
                animation = new TranslateAnimation(0, position_one, 0, 0);}
                else if (currIndex == 2) {
                //  1-2
                animation = new TranslateAnimation(position_two, position_one, 0, 0);
                }
                else if (currIndex == 3) {
                    //  1-3
                    animation = new TranslateAnimation(position_three, position_one, 0, 0);}
                break;
            case 2:
                if (currIndex == 0) {
                //  2-0
                animation = new TranslateAnimation(0, position_two, 0, 0);}
                else if (currIndex == 1) {
                //  2-1
                animation = new TranslateAnimation(position_one, position_two, 0, 0);}
                else if (currIndex == 3) {
                    //  2-3
                    animation = new TranslateAnimation(position_three, position_two, 0, 0);}
                break;
            case 3:
                if (currIndex == 0) {
                //  3-0
                animation = new TranslateAnimation(0, position_three, 0, 0);}
                else if (currIndex == 1) {
                //  3-1
                animation = new TranslateAnimation(position_one, position_three, 0, 0);}
                else if (currIndex == 2) {
                //  3-2
                animation = new TranslateAnimation(position_two, position_three, 0, 0);}
                break;
            }
            // currIndex is updated before the animation starts, so the next selection starts from
            // this page's offset.
            currIndex = position;
            animation.setFillAfter(true);// True:                                                                                                图片停在动画结束位置
            // The view's layout position never moves; only the animation's end state is kept. That
            // is why each translation is measured from page 0's position rather than from where
            // the line currently appears.
            animation.setDuration(300);
            ivBottomLine.startAnimation(animation);
        }
    }

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d("NewsGroupActivity",Integer.valueOf(requestCode).toString()); 
		Log.d("NewsGroupActivity",Integer.valueOf(resultCode).toString()); 
		// Only the fragment at index 3 receives the result, and the activity's own handling runs
		// after it.
		fragmentsList.get(3).onActivityResult(requestCode, resultCode, data); //调用每个Fragment的onActivityResult
        super.onActivityResult(requestCode, resultCode, data);
	}
}
