/*
 * Shows a web page inside the app: the URL and header title come from the WEB_URL and title intent
 * extras, the page loads in a WebView with JavaScript enabled, and a progress bar tracks loading.
 * Links keep navigating inside the same WebView, and the back key walks its history before leaving
 * the screen.
 */
package com.xiaomi.remotecontrol.ui.settings;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrino.mipad.R;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private String mTitle;
    private String url;
    private TextView mTextTitle;
    private ProgressBar progressBar;

    @Override
    public void initView() {
        // Either extra may be absent, in which case getStringExtra returns null.
        url = getIntent().getStringExtra("WEB_URL");
        mTitle = getIntent().getStringExtra("title");

        View backBtn = findViewById(R.id.ll_back_main);
        mTextTitle = findViewById(R.id.text_title);
        mTextTitle.setText(mTitle);
        loadWebvieUrl(url);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void loadWebvieUrl(String url) {
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webview_wechat);
        WebSettings webSettings = webView.getSettings();
        //设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {


            // Loading the link in this view and returning true keeps navigation inside this
            // WebView instead of handing the URL to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String Url) {
                //使用WebView加载显示url
                view.loadUrl(Url);
                //返回true
                return true;
            }

            //加载出错时
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error, the progress bar is hidden and a short toast reports the
                // failure.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(WebViewActivity.this, R.string.failed_to_load_web_page, Toast.LENGTH_SHORT).show();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 100 means the page has finished, so the bar disappears; any lower value shows it
                // again at that percentage, so 40 sets the bar to 40.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);//设置进度值
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when it cannot go back does the default
        // handling finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //改写物理按键——返回的逻辑
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview_video;
    }

    @Override
    protected void initData() {
    }
}
