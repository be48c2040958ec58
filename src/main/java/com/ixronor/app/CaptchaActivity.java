package com.ixronor.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptchaActivity extends Activity {
    private WebView web;
    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        // The page address arrives as the "url" intent extra.
        String url=getIntent().getStringExtra("url");
        // A missing extra, or any URL outside the site (ApiConfig.SITE_URL), reports cancellation to
        // CaptchaCoordinator before closing, like every other exit that has no token.
        if(url==null||!url.startsWith(ApiConfig.SITE_URL)){CaptchaCoordinator.cancel();finish();return;}
        build();
        web.loadUrl(url);
    }
    private void build(){
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(245,247,249));
        LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(UiUtil.dp(this,16),UiUtil.dp(this,10),UiUtil.dp(this,16),UiUtil.dp(this,10));
        TextView back=UiUtil.text(this,"‹",34,Color.rgb(24,36,46)); back.setGravity(Gravity.CENTER); back.setOnClickListener(new CaptchaCloseListener()); bar.addView(back,new LinearLayout.LayoutParams(UiUtil.dp(this,48),UiUtil.dp(this,48)));
        TextView title=UiUtil.text(this,"安全验证",19,Color.rgb(24,36,46)); title.setTypeface(null,Typeface.BOLD); bar.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        root.addView(bar,new LinearLayout.LayoutParams(-1,-2));
        // JavaScript and DOM storage are on, while file and content URLs are refused and http
        // subresources are never loaded into the page.
        web=new WebView(this); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.setWebViewClient(new CaptchaWebViewClient());
        root.addView(web,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }
    /**
     * Cancellation is reported before the default back handling closes the screen.
     */
    @Override public void onBackPressed(){CaptchaCoordinator.cancel();super.onBackPressed();}
    /**
     * Stops and destroys the WebView, ignoring any exception so that super.onDestroy always runs.
     */
    @Override protected void onDestroy(){if(web!=null){try{web.stopLoading(); web.destroy();}catch(Exception ignored){}} super.onDestroy();}
    /**
     * Behaves like back and reports cancellation before finishing.
     */
    class CaptchaCloseListener implements View.OnClickListener { public void onClick(View v){CaptchaCoordinator.cancel();finish();} }
    // Only https pages of the site's host and the captcha provider may load inside the WebView; everything else is blocked.
    class CaptchaWebViewClient extends WebViewClient { @Override public boolean shouldOverrideUrlLoading(WebView view, String url){return handle(url);} private boolean handle(String url){if(url!=null&&url.startsWith("novachat://captcha/success")){try{String token=Uri.parse(url).getQueryParameter("token");CaptchaCoordinator.complete(token);finish();}catch(Exception ignored){CaptchaCoordinator.cancel();finish();}return true;}try{Uri u=Uri.parse(url); String scheme=u.getScheme(); String host=u.getHost(); if("https".equalsIgnoreCase(scheme)&&host!=null){String h=host.toLowerCase(); if(h.equals(Uri.parse(ApiConfig.SITE_URL).getHost())||h.equals("static.geetest.com")||h.equals("geetest.com")||h.endsWith(".geetest.com")||h.equals("geevisit.com")||h.endsWith(".geevisit.com")||h.equals("gsensebot.com")||h.endsWith(".gsensebot.com"))return false;}}catch(Exception ignored){}return true;} }
}
