/*
 * Shows a three-page swipeable introduction with a row of indicator dots and an enter button that
 * starts the login binding step. initView inflates each layout in guids into a view list for the
 * pager adapter, then wires the dots and the button and sets the orientation by device type. Page
 * changes, from a swipe or a dot tap, go through PageChangeListener, which keeps currentPage and
 * currentIndex in step with the pager. The enter button is disabled while binding runs and is
 * enabled again whenever the activity resumes.
 */
package com.melrino.mipad.activity.guide;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.melrino.mipad.R;
import com.melrino.mipad.activity.BaseActivity;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.activity.LoginActivity;
import com.melrino.mipad.activity.LoginPresenter;
import com.melrino.mipad.activity.guide.adapter.GuideViewPagerAdapter;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.melrino.mipad.service.BusinessService;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends BaseActivity
{
    /**
     * Layouts inflated in this order as guide pages; the array length also sets the dot count, so
     * the dots container must hold at least this many ImageView children.
     */
    private static final int[] guids = {
            R.layout.guid_view1,
            R.layout.guid_view2,
            R.layout.guid_view3,
    };
    ViewPager viewPager;
    View btnEnter;
    View buttons;
    private List<View> views;
    private GuideViewPagerAdapter adapter;
    private ImageView[] dots;
    /**
     * Index of the dot that is currently enabled; setCurDot reads it to turn the previous dot off.
     */
    private int currentIndex;
    /**
     * Page the pager shows. onPageSelected updates it, and the auto-scroll task reads it to
     * advance one page.
     */
    private int currentPage = 0;
    /**
     * Created by startAutoScroll, then cancelled and cleared in onDestroy so its thread stops with
     * the activity.
     */
    private Timer timer;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_guide;
    }

    @Override
    protected void initData()
    {
    }

    @Override
    public void initView()
    {
        btnEnter = findViewById(R.id.btn_enter);

        viewPager = (ViewPager) findViewById(R.id.vp_guide);
        buttons = findViewById(R.id.ll_buttons);

        views = new ArrayList<View>();
        for (int i = 0; i < guids.length; i++) {
            // Inflated with no parent, so the adapter attaches each page itself.
            View view = LayoutInflater.from(this).inflate(guids[i], null);
            views.add(view);
        }

        viewPager = (ViewPager) findViewById(R.id.vp_guide);
        adapter = new GuideViewPagerAdapter(views);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // initDots and initButtons use the views found above, so they must run after those
        // lookups.
        initDots();
        initButtons();
        // Tablets follow the sensor in landscape; phones are held in portrait.
        if (ScreenUtils.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The timer waits 3 s and then fires every 3 s on its own thread. Each tick posts the page
     * step to the main thread, because ViewPager must only be changed from the UI thread.
     */
    private void startAutoScroll()
    {
        // 创建一个主线程的 Handler
        Handler handler = new Handler(Looper.getMainLooper());

        // 创建一个定时器，每隔 3 秒钟执行一次任务
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // 在主线程中执行滑动操作
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (currentPage <= viewPager.getAdapter().getCount() - 1) {
                            currentPage++;
                            // Scrolls smoothly to the next page. onPageSelected then writes the
                            // selected index back into currentPage.
                            viewPager.setCurrentItem(currentPage, true);
                        }
                    }
                });
            }
        }, 3000, 3000);  // 3 seconds
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The timer exists only if startAutoScroll ran, so null is expected here.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initButtons()
    {
        btnEnter.setOnClickListener(view -> {
            // Disabled so repeated taps cannot start a second binding. onResume and onRestart
            // enable it again.
            btnEnter.setEnabled(false);
            LoginPresenter.getInstance().loginStageBinding(GuideActivity.this, new MiOkGoHelper.CommonCallBack()
            {
                @Override
                public void onOk(Object o)
                {
                    Logger.d("GuideActivity bind ok");
                    finish();
                }

                @Override
                public void onError(Object o)
                {
                    // A "recheckPrivacy" error sends the user back through SplashActivity. Any
                    // other error stops the decoder and the background service, then falls back to
                    // LoginActivity.
                    if ("recheckPrivacy".equals(o)) {
                        Intent intent = new Intent(GuideActivity.this, SplashActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        ServiceConnectionManager.getMyService(BusinessService::stopDecoder);
                        ServiceConnectionManager.stopService(GlobalConfig.getInstance().getCtx());
                        Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
                        startActivity(intent);
                        GuideActivity.this.finish();
                    }
                }
            });
        });

    }


    private void initDots()
    {
        LinearLayout dotsContainer = (LinearLayout) findViewById(R.id.ll);
        dots = new ImageView[guids.length];
        for (int i = 0; i < guids.length; i++) {
            // Dots are the container's existing children, taken by position rather than created
            // here; the enabled state marks the current page.
            dots[i] = (ImageView) dotsContainer.getChildAt(i);
            dots[i].setEnabled(false);
            // Copied into an effectively final local so each lambda captures its own loop index.
            int index = i;
            dots[i].setOnClickListener(view -> {
                setCurrentView(index);
                setCurDot(index);
            });
        }
        currentIndex = 0;
        dots[currentIndex].setEnabled(true);
    }

    private void setCurDot(int position)
    {
        // Returns when the dot is already current. Otherwise enabling and then disabling the same
        // dot would leave it off.
        if (position < 0 || position > guids.length || currentIndex == position) {
            return;
        }
        dots[position].setEnabled(true);
        dots[currentIndex].setEnabled(false);

        currentIndex = position;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int pos)
        {
            // Keeps the auto-scroll counter in line with manual swipes and dot taps.
            currentPage = pos;
            setCurDot(pos);
        }
    }

    private void setCurrentView(int position)
    {
        if (position < 0 || position > guids.length) {
            return;
        }

        // When the page changes, onPageSelected already calls setCurDot with this index. The dot
        // click's own setCurDot call that follows then returns early on the equality check.
        viewPager.setCurrentItem(position);
    }

    @Override
    protected void onRestart()
    {
        // Enables the button again after a binding attempt that left this screen and came back.
        btnEnter.setEnabled(true);
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        btnEnter.setEnabled(true);
        super.onResume();
    }

    private void enterConnectStatusActivity()
    {
    }

    private void enterPermissionsActivity()
    {
        // Replaces this screen with the permissions screen instead of stacking it.
        Intent intent = new Intent(this, PermissionsActivity.class);
        startActivity(intent);
        finish();
    }

}
