/*
 * Shows a sponsorship screen: it loads settings, totals and a paged list of confirmed sponsors
 * from the server, and lets the signed-in user submit a payment record with an optional
 * screenshot. Page requests run on background threads and return their results through
 * runOnUiThread. The first page of each refresh also builds the header, QR codes and submit form;
 * later pages only append record cards. A scroll listener and a check that runs after layout fetch
 * more pages while the user nears the end or the content is shorter than the screen. A generation
 * counter, bumped by every refresh, lets late responses from an older refresh be dropped.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SponsorActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the screenshot picker's result.
     */
    private static final int PICK_PROOF = 601;
    private SessionManager session;
    private ScrollView scroll;
    private LinearLayout content;
    private ProgressBar progress;
    /**
     * Container for sponsor cards inside content; it stays null until the first header build, and
     * appendRecords does nothing until then.
     */
    private LinearLayout records;
    private EditText amountInput;
    private EditText messageInput;
    private Spinner channelInput;
    private Button proofButton;
    private Button submitButton;
    private Uri proofUri;
    private TextView loadHint;
    /**
     * Next page to request; PageLoadedHandler advances it only while the server reports more
     * pages.
     */
    private int page = 1;
    /**
     * Set while a page request is pending, so scroll and auto-fill checks don't start a second
     * one.
     */
    private boolean loading;
    private boolean hasMore = true;
    /**
     * Set by buildHeader and cleared by refresh; onResume reads it to decide whether the page
     * still needs its first load.
     */
    private boolean headerBuilt;
    /**
     * Snapshot by each PageLoader when it is created; handlers whose snapshot no longer matches
     * discard their result.
     */
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor);
        session = new SessionManager(this);
        scroll = (ScrollView) findViewById(R.id.sponsorScroll);
        content = (LinearLayout) findViewById(R.id.sponsorContent);
        progress = (ProgressBar) findViewById(R.id.progress);
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        findViewById(R.id.refresh).setOnClickListener(new RefreshClickListener());
        scroll.setOnScrollChangeListener(new ScrollLoadListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume after a refresh loads data. Because headerBuilt stays true
        // afterwards, coming back from the image picker keeps the typed form values and the chosen
        // screenshot.
        if (!session.isLoggedIn()) UiUtil.handleApiError(this, session, new ApiClient.AuthExpiredException("登录已失效"));
        else if (!headerBuilt) refresh();
    }

    private void refresh() {
        // Clearing loading lets this request start even if an older thread is still running; the
        // bumped generation makes that older result be ignored. proofUri is cleared because the
        // form it belongs to is rebuilt.
        page = 1; hasMore = true; headerBuilt = false; proofUri = null; loading = false; generation++;
        content.removeAllViews(); scroll.scrollTo(0, 0); loadPage(false);
    }

    private void loadPage(boolean append) {
        // Appends stop once the server reports no more pages. A full reload is blocked only by
        // loading, since refresh has already reset hasMore.
        if (loading || (!hasMore && append)) return;
        loading = true;
        if (append) showLoadHint(); else progress.setVisibility(View.VISIBLE);
        // PageLoader is constructed here on the UI thread, so its generation snapshot is taken
        // before the worker starts.
        new Thread(new PageLoader(page, append)).start();
    }

    private void buildHeader(JSONObject data) {
        // Removing everything first keeps the header on top; the form, QR cards, records container
        // and any hints are all recreated below it.
        content.removeAllViews();
        // Missing objects are replaced by empty ones so every opt call below falls back to its
        // default.
        JSONObject settings = data.optJSONObject("settings"); if (settings == null) settings = new JSONObject();
        JSONObject stats = data.optJSONObject("stats"); if (stats == null) stats = new JSONObject();
        ((TextView) findViewById(R.id.title)).setText(settings.optString("title", "赞助开发者"));
        LinearLayout hero = UiUtil.card(this);
        TextView title = UiUtil.text(this, settings.optString("title", "赞助开发者"), 24, getResources().getColor(R.color.text)); title.setTypeface(null, Typeface.BOLD); hero.addView(title);
        TextView desc = UiUtil.text(this, settings.optString("description", "感谢你的支持"), 15, getResources().getColor(R.color.muted)); desc.setPadding(0, UiUtil.dp(this, 8), 0, 0); desc.setLineSpacing(0, 1.18f); hero.addView(desc); content.addView(hero);
        LinearLayout statsLayout = UiUtil.card(this); statsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Three cells of weight 1 and zero width share the row equally, each 76dp tall.
        statsLayout.addView(stat("我的赞助", "¥" + money(data.optDouble("my_total", 0))), new LinearLayout.LayoutParams(0, UiUtil.dp(this, 76), 1));
        statsLayout.addView(stat("赞助总额", "¥" + money(stats.optDouble("total_amount", 0))), new LinearLayout.LayoutParams(0, UiUtil.dp(this, 76), 1));
        statsLayout.addView(stat("赞助用户", String.valueOf(stats.optInt("sponsor_count", 0))), new LinearLayout.LayoutParams(0, UiUtil.dp(this, 76), 1)); content.addView(statsLayout);
        int pending = data.optInt("my_pending_count", 0);
        // The waiting notice appears only when the pending count is above zero; otherwise nothing
        // is added.
        if (pending > 0) { TextView p = UiUtil.text(this, "你有 " + pending + " 条赞助记录正在等待管理员确认", 14, Color.parseColor("#8A5B00")); p.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 12), UiUtil.dp(this, 14), UiUtil.dp(this, 12)); p.setBackgroundResource(R.drawable.bg_chip); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0,0,0,UiUtil.dp(this,12)); content.addView(p, lp); }
        String wechat = settings.optString("wechat_qr_url"); String alipay = settings.optString("alipay_qr_url");
        content.addView(section("扫码赞助"));
        // optString without a fallback yields an empty string for a missing key. With neither code
        // present a placeholder is shown; otherwise each present code gets its own card.
        if (wechat.length()==0 && alipay.length()==0) { TextView empty = UiUtil.text(this, "管理员暂未上传收款码", 15, getResources().getColor(R.color.muted)); empty.setGravity(Gravity.CENTER); empty.setPadding(0,UiUtil.dp(this,34),0,UiUtil.dp(this,34)); content.addView(empty); }
        else { if(wechat.length()>0) addQr("微信收款码", wechat); if(alipay.length()>0) addQr("支付宝收款码", alipay); }
        buildSubmitForm();
        content.addView(section("赞助用户"));
        // The records container is added last and headerBuilt set only after it exists, because
        // appendRecords fills this container.
        records = new LinearLayout(this); records.setOrientation(LinearLayout.VERTICAL); content.addView(records, new LinearLayout.LayoutParams(-1,-2)); headerBuilt=true;
    }

    /**
     * Label and value share one centred bold TextView, split by a newline.
     */
    private TextView stat(String label, String value){TextView t=UiUtil.text(this,label+"\n"+value,15,getResources().getColor(R.color.text));t.setGravity(Gravity.CENTER);t.setTypeface(null,Typeface.BOLD);return t;}
    private TextView section(String s){TextView t=UiUtil.text(this,s,18,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);t.setPadding(UiUtil.dp(this,4),UiUtil.dp(this,12),0,UiUtil.dp(this,10));return t;}
    /**
     * Each QR card holds a 310dp image that opens full screen when tapped; UiUtil.loadImage fills
     * it from the URL.
     */
    private void addQr(String label, final String url){LinearLayout card=UiUtil.card(this);TextView t=UiUtil.text(this,label,18,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);t.setGravity(Gravity.CENTER);card.addView(t);ImageView img=new ImageView(this);img.setScaleType(ImageView.ScaleType.FIT_CENTER);img.setBackgroundColor(Color.WHITE);img.setPadding(UiUtil.dp(this,8),UiUtil.dp(this,8),UiUtil.dp(this,8),UiUtil.dp(this,8));img.setOnClickListener(new QrImageClickListener(url));LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,310));ip.setMargins(0,UiUtil.dp(this,10),0,0);card.addView(img,ip);UiUtil.loadImage(img,url);TextView hint=UiUtil.text(this,"点击可全屏查看，长按或截图后使用对应支付应用扫码",13,getResources().getColor(R.color.muted));hint.setGravity(Gravity.CENTER);hint.setPadding(0,UiUtil.dp(this,8),0,0);card.addView(hint);content.addView(card);}

    private void buildSubmitForm(){LinearLayout card=UiUtil.card(this);TextView t=UiUtil.text(this,"提交赞助记录",19,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);card.addView(t);TextView tip=UiUtil.text(this,"扫码付款后填写金额，可附付款截图。记录经管理员确认后才会计入你的赞助总额并公开显示。",13,getResources().getColor(R.color.muted));tip.setPadding(0,UiUtil.dp(this,7),0,UiUtil.dp(this,10));card.addView(tip);
        amountInput=new EditText(this);amountInput.setHint("赞助金额（元）");amountInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);styleInput(amountInput);card.addView(amountInput,new LinearLayout.LayoutParams(-1,UiUtil.dp(this,54)));
        // The option order here (index 0, 1, 2) is the one submit maps to the channel codes
        // wechat, alipay and other.
        channelInput=new Spinner(this);ArrayAdapter<String>a=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,new String[]{"微信","支付宝","其他"});a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);channelInput.setAdapter(a);channelInput.setBackgroundResource(R.drawable.bg_input);LinearLayout.LayoutParams spLp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,54));spLp.setMargins(0,UiUtil.dp(this,10),0,0);card.addView(channelInput,spLp);
        messageInput=new EditText(this);messageInput.setHint("留言（可选，最多100字）");messageInput.setMaxLines(3);styleInput(messageInput);LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,76));mp.setMargins(0,UiUtil.dp(this,10),0,0);card.addView(messageInput,mp);
        proofButton=new Button(this);proofButton.setAllCaps(false);proofButton.setText("选择付款截图（可选）");proofButton.setTextColor(getResources().getColor(R.color.text));proofButton.setBackgroundResource(R.drawable.bg_chip);proofButton.setOnClickListener(new PickProofClickListener());LinearLayout.LayoutParams pLp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,50));pLp.setMargins(0,UiUtil.dp(this,10),0,0);card.addView(proofButton,pLp);
        submitButton=new Button(this);submitButton.setAllCaps(false);submitButton.setText("提交等待确认");submitButton.setTextColor(Color.WHITE);submitButton.setBackgroundResource(R.drawable.bg_button);submitButton.setOnClickListener(new SubmitClickListener());LinearLayout.LayoutParams sLp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,52));sLp.setMargins(0,UiUtil.dp(this,10),0,0);card.addView(submitButton,sLp);content.addView(card);}

    private void styleInput(EditText e){e.setTextColor(getResources().getColor(R.color.text));e.setHintTextColor(getResources().getColor(R.color.muted));e.setBackgroundResource(R.drawable.bg_input);e.setPadding(UiUtil.dp(this,14),0,UiUtil.dp(this,14),0);}
    private void pickProof(){ImagePickerActivity.open(this, PICK_PROOF, 1);}
    /**
     * The screenshot is used only for this request code, a RESULT_OK and a non-null URI. Any
     * exception from taking the persistable read permission is ignored, so the selection stands
     * even if that grant fails.
     */
    @Override protected void onActivityResult(int request, int result, Intent data){super.onActivityResult(request,result,data);if(request==PICK_PROOF&&result==RESULT_OK&&data!=null&&data.getData()!=null){proofUri=data.getData();try{getContentResolver().takePersistableUriPermission(proofUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}proofButton.setText("已选择付款截图 · 点击可重新选择");}}
    /**
     * The amount must parse as a double above zero, so "0", "-3" and "abc" are all rejected with a
     * toast. A passing value such as "12.5" is sent as the trimmed text, not reformatted. Controls
     * are disabled before the worker starts.
     */
    private void submit(){String amount=amountInput.getText().toString().trim();if(amount.length()==0){Toast.makeText(this,"请输入赞助金额",Toast.LENGTH_SHORT).show();return;}try{if(Double.parseDouble(amount)<=0)throw new Exception();}catch(Exception e){Toast.makeText(this,"赞助金额无效",Toast.LENGTH_SHORT).show();return;}Map<String,String>f=new HashMap<String,String>();f.put("amount",amount);f.put("channel",channelInput.getSelectedItemPosition()==0?"wechat":channelInput.getSelectedItemPosition()==1?"alipay":"other");f.put("message",messageInput.getText().toString().trim());setSubmitting(true);new Thread(new SubmitTask(f)).start();}
    /**
     * Locks or unlocks every form control together and swaps the submit label, which keeps a
     * second submit from starting while one is pending.
     */
    private void setSubmitting(boolean v){submitButton.setEnabled(!v);proofButton.setEnabled(!v);amountInput.setEnabled(!v);messageInput.setEnabled(!v);channelInput.setEnabled(!v);submitButton.setText(v?"正在提交…":"提交等待确认");}
    /**
     * page has already been advanced when this runs. If a first response reports no more pages and
     * no items, page stays 1 and the placeholder appears. If it reports more pages, page is
     * already 2 and no placeholder is added.
     */
    private void appendRecords(JSONArray items){if(records==null)return;if(items==null||items.length()==0){if(page==1){TextView empty=UiUtil.text(this,"还没有已确认的赞助记录",15,getResources().getColor(R.color.muted));empty.setGravity(Gravity.CENTER);empty.setPadding(0,UiUtil.dp(this,42),0,UiUtil.dp(this,42));records.addView(empty);}return;}
        // Entries that are not JSON objects are skipped.
        for(int i=0;i<items.length();i++){JSONObject r=items.optJSONObject(i);if(r!=null)addRecord(r);}}

    /**
     * A null user shows as an anonymous name with a fixed-colour avatar; otherwise the avatar is
     * built from the user object. Unknown channel codes display as the "other" label, and
     * record_count defaults to 1.
     */
    private void addRecord(JSONObject r){JSONObject u=r.optJSONObject("user");LinearLayout card=UiUtil.card(this);card.setOrientation(LinearLayout.HORIZONTAL);card.setGravity(Gravity.CENTER_VERTICAL);String name=u==null?"匿名用户":u.optString("nickname","用户");if(u==null)card.addView(UiUtil.avatar(this,name,"#FF4F61",48));else card.addView(UiUtil.avatar(this,u,48));LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(UiUtil.dp(this,12),0,0,0);card.addView(body,new LinearLayout.LayoutParams(0,-2,1));TextView n=UiUtil.text(this,name,17,getResources().getColor(R.color.text));n.setTypeface(null,Typeface.BOLD);body.addView(n);String channel=r.optString("channel");String channelText="wechat".equals(channel)?"微信":"alipay".equals(channel)?"支付宝":"其他";body.addView(UiUtil.text(this,"累计赞助 "+r.optInt("record_count",1)+" 次 · 最近使用"+channelText+" · "+r.optString("created_at"),12,getResources().getColor(R.color.muted)));String message=r.optString("message");if(message.length()>0){TextView msg=UiUtil.text(this,message,13,getResources().getColor(R.color.muted));msg.setPadding(0,UiUtil.dp(this,4),0,0);body.addView(msg);}TextView amount=UiUtil.text(this,"¥"+money(r.optDouble("amount",0)),20,Color.parseColor("#8A5B00"));amount.setTypeface(null,Typeface.BOLD);card.addView(amount);records.addView(card);}
    private class BackClickListener implements View.OnClickListener{public void onClick(View v){finish();}}
    private class RefreshClickListener implements View.OnClickListener{public void onClick(View v){refresh();}}
    private class PickProofClickListener implements View.OnClickListener{public void onClick(View v){pickProof();}}
    private class SubmitClickListener implements View.OnClickListener{public void onClick(View v){submit();}}
    private class QrImageClickListener implements View.OnClickListener{private final String url;QrImageClickListener(String url){this.url=url;}public void onClick(View v){UiUtil.openImage(SponsorActivity.this,url);}}
    /**
     * Only downward scrolls count. Remaining distance is child height minus (viewport height + y).
     * For example, 3000 - (1800 + 800) = 400px, and at density 3 the 180dp threshold is 540px, so
     * the next page loads.
     */
    private class ScrollLoadListener implements View.OnScrollChangeListener{public void onScrollChange(View v,int x,int y,int ox,int oy){if(y<=oy||loading||!hasMore)return;View child=scroll.getChildAt(0);if(child!=null&&child.getMeasuredHeight()-(scroll.getHeight()+y)<=UiUtil.dp(SponsorActivity.this,180))loadPage(true);}}
    /**
     * requestGen is captured in the field initializer during construction on the UI thread, not
     * when run executes on the worker.
     */
    private class PageLoader implements Runnable{private final int requestPage;private final boolean append;private final int requestGen=generation;PageLoader(int requestPage,boolean append){this.requestPage=requestPage;this.append=append;}public void run(){try{JSONObject result=ApiClient.get("sponsor.php?page="+requestPage+"&per_page=20",session.token());runOnUiThread(new PageLoadedHandler(result,requestPage,append));}catch(Exception e){runOnUiThread(new PageErrorHandler(e));}}
        /**
         * page becomes the server's page plus one only while has_more is true. For example, page 1
         * with has_more true sets page to 2; has_more false leaves it at 1 and blocks further
         * appends. A missing pagination object counts as no more pages.
         */
        private class PageLoadedHandler implements Runnable{private final JSONObject result;private final int requestPage;private final boolean append;PageLoadedHandler(JSONObject result,int requestPage,boolean append){this.result=result;this.requestPage=requestPage;this.append=append;}public void run(){if(requestGen!=generation)return;loading=false;progress.setVisibility(View.GONE);removeLoadHint();JSONObject pagination=result.optJSONObject("pagination");hasMore=pagination!=null&&pagination.optBoolean("has_more");int currentPage=pagination==null?requestPage:pagination.optInt("page",requestPage);page=hasMore?currentPage+1:currentPage;if(!append)buildHeader(result);appendRecords(result.optJSONArray("items"));if(append&&!hasMore)showEndHint();autoFillIfNeeded();}}
        /**
         * page and hasMore are left unchanged, so the next scroll or refresh retries the same
         * page. The toast appears only when handleApiError returns false.
         */
        private class PageErrorHandler implements Runnable{private final Exception error;PageErrorHandler(Exception error){this.error=error;}public void run(){if(requestGen!=generation)return;loading=false;progress.setVisibility(View.GONE);removeLoadHint();if(!UiUtil.handleApiError(SponsorActivity.this,session,error))Toast.makeText(SponsorActivity.this,UiUtil.safe(error),Toast.LENGTH_LONG).show();}}
    }
    /**
     * proofUri is read when the worker runs and may be null, since the screenshot is optional. On
     * success, refresh rebuilds the form, which clears the inputs and the chosen screenshot.
     */
    private class SubmitTask implements Runnable{private final Map<String,String> fields;SubmitTask(Map<String,String> fields){this.fields=fields;}public void run(){try{JSONObject result=ApiClient.postMultipart("sponsor_submit.php",getContentResolver(),proofUri,"proof",fields,session.token());runOnUiThread(new SubmitSuccessHandler(result));}catch(Exception e){runOnUiThread(new SubmitErrorHandler(e));}}private class SubmitSuccessHandler implements Runnable{private final JSONObject result;SubmitSuccessHandler(JSONObject result){this.result=result;}public void run(){setSubmitting(false);Toast.makeText(SponsorActivity.this,result.optString("message","提交成功"),Toast.LENGTH_LONG).show();refresh();}}private class SubmitErrorHandler implements Runnable{private final Exception error;SubmitErrorHandler(Exception error){this.error=error;}public void run(){setSubmitting(false);if(!UiUtil.handleApiError(SponsorActivity.this,session,error))Toast.makeText(SponsorActivity.this,UiUtil.safe(error),Toast.LENGTH_LONG).show();}}}
    // Loads the next page when the content is too short to scroll.
    private class AutoFillChecker implements Runnable{public void run(){if(!loading&&hasMore&&scroll.getChildCount()!=0&&scroll.getChildAt(0).getMeasuredHeight()<=scroll.getHeight()+UiUtil.dp(SponsorActivity.this,80))loadPage(true);}}
    /**
     * Posting defers the check until after layout, so the measured height includes the cards just
     * added. Because each loaded page calls this again, pages keep loading until the content
     * passes the viewport by 80dp or no more remain.
     */
    private void autoFillIfNeeded(){scroll.post(new AutoFillChecker());}
    /**
     * The hint is created only once while it is active and always sits at the bottom of content,
     * below the records.
     */
    private void showLoadHint(){if(loadHint==null){loadHint=UiUtil.text(this,"正在自动加载更多赞助记录…",13,getResources().getColor(R.color.muted));loadHint.setGravity(Gravity.CENTER);loadHint.setPadding(0,UiUtil.dp(this,18),0,UiUtil.dp(this,22));content.addView(loadHint);}}
    /**
     * The parent check covers a hint already detached by removeAllViews during refresh; the field
     * is nulled either way so the next append creates a new hint.
     */
    private void removeLoadHint(){if(loadHint!=null&&loadHint.getParent()==content)content.removeView(loadHint);loadHint=null;}
    /**
     * money formats with two decimals in the default locale, so 12.5 shows as 12.50.
     */
    private void showEndHint(){TextView end=UiUtil.text(this,"已加载全部赞助记录",12,getResources().getColor(R.color.muted));end.setGravity(Gravity.CENTER);end.setPadding(0,UiUtil.dp(this,12),0,UiUtil.dp(this,18));content.addView(end);}    private String money(double value){return String.format("%.2f", value);}}
