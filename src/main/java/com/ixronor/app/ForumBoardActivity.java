/*
 * Shows a paged feed of forum posts, either for one board or for all boards, and loads further
 * pages as the user scrolls. onResume triggers a full refresh that resets paging state and calls
 * loadPosts, which fetches one page on a background thread and hands the JSON back to the UI
 * thread for render or error handling. The shared fields page, loading and hasMore gate every
 * fetch, so only one request runs at a time. After each render, a posted check requests the next
 * page when the content is too short to scroll.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumBoardActivity extends BaseActivity {
  /**
   * A boardId of 0 or below puts the screen into all-posts mode. loadedOnce and
   * refreshAfterPublish together decide whether onResume reloads.
   */
  private LinearLayout postList; private ProgressBar progress; private ScrollView postScroll; private TextView endHint, loadMoreHint; private SessionManager session; private int boardId; private String boardName, boardImageUrl; private boolean allPosts, refreshAfterPublish; private boolean loadedOnce;
  /**
   * page is the last page requested or confirmed by the server. loading blocks overlapping
   * requests, and hasMore stops paging once the server reports no further pages.
   */
  private int page = 1; private boolean loading, hasMore = true;
  /**
   * allPosts is forced on when no positive board id arrives. The title falls back to a fixed label
   * that depends on the mode.
   */
  @Override protected void onCreate(Bundle b){super.onCreate(b);setContentView(R.layout.activity_forum_board);session=new SessionManager(this);boardId=getIntent().getIntExtra("board_id",0);allPosts=getIntent().getBooleanExtra("all_posts",false)||boardId<=0;boardName=getIntent().getStringExtra("board_name");if(boardName==null||boardName.length()==0)boardName=allPosts?"全部帖子":"论坛板块";((TextView)findViewById(R.id.boardTitle)).setText(boardName);
    // A missing description becomes a mode-specific default in all-posts mode and an empty string
    // for a single board.
    String boardDesc = getIntent().getStringExtra("board_description"); if(boardDesc==null||boardDesc.length()==0) boardDesc = allPosts ? "显示所有板块中审核通过的帖子摘要" : ""; ((TextView)findViewById(R.id.boardDescription)).setText(boardDesc);
    // The board image is only shown for a single board. boardImageUrl is normalised to an empty
    // string so later board chips never receive null.
    postList=(LinearLayout)findViewById(R.id.postList);postScroll=(ScrollView)findViewById(R.id.postScroll);progress=(ProgressBar)findViewById(R.id.progress);boardImageUrl=getIntent().getStringExtra("board_image"); if(boardImageUrl==null)boardImageUrl=""; ImageView boardImage=(ImageView)findViewById(R.id.boardImage); if(!allPosts){ boardImage.setVisibility(View.VISIBLE); UiUtil.loadImageWithPlaceholder(boardImage, boardImageUrl, R.drawable.ic_nav_boards);} else { boardImage.setVisibility(View.GONE); } findViewById(R.id.back).setOnClickListener(new BackClickListener()); findViewById(R.id.publishPost).setOnClickListener(new PublishClickListener());postScroll.setOnScrollChangeListener(new ScrollChangeListener()); }

  class BackClickListener implements View.OnClickListener { private final ForumBoardActivity owner = ForumBoardActivity.this; @Override public void onClick(View v){owner.finish();} }

  /**
   * Requires login first. refreshAfterPublish is set before the publish screen opens, so the next
   * onResume reloads the feed from page one. The board id sent is 0 in all-posts mode.
   */
  class PublishClickListener implements View.OnClickListener { private final ForumBoardActivity owner = ForumBoardActivity.this; @Override public void onClick(View v){if(!UiUtil.requireLogin(owner, owner.session, "登录或注册后即可发帖")) return;refreshAfterPublish=true;try{owner.startActivity(new Intent(owner, Class.forName("com.ixronor.app.MomentPublishActivity")).putExtra("board_id",owner.allPosts?0:owner.boardId));}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}} }

  /**
   * The first resume loads page one. Later resumes reload only after a publish attempt, so
   * returning from a post detail keeps the scroll position and loaded pages.
   */
  @Override protected void onResume(){super.onResume();if(!loadedOnce||refreshAfterPublish){refreshAfterPublish=false;refreshPosts();}}

  /**
   * Resets paging and clears the list before loading, so stale cards never mix with the fresh
   * first page. loadedOnce stays false until render succeeds, so a failed refresh is retried on
   * the next resume.
   */
  private void refreshPosts(){page=1;hasMore=true;loadedOnce=false;postList.removeAllViews();postScroll.scrollTo(0,0);loadPosts(false);}

  /**
   * Reacts only to downward scrolls (sy greater than oy) while idle. Example: content 3000px, view
   * 1000px, scrollY 1700 leaves 300px below. At density 2 the threshold is 360px, so the next page
   * loads.
   */
  class ScrollChangeListener implements View.OnScrollChangeListener { private final ForumBoardActivity owner = ForumBoardActivity.this; @Override public void onScrollChange(View v,int sx,int sy,int ox,int oy){ if(sy>oy&&!loading&&hasMore){View child=postScroll.getChildAt(0);if(child!=null&&child.getMeasuredHeight()-(postScroll.getHeight()+sy)<=UiUtil.dp(ForumBoardActivity.this,180))loadNextPage();}} }

  /**
   * Advances page before fetching. FetchErrorTask rolls the increment back if the request fails.
   */
  private void loadNextPage(){ if(loading||!hasMore) return; page++; loadPosts(true);}

  /**
   * The append flag chooses between the inline bottom hint and the full progress bar. requestPage
   * is copied so the URL uses the page value from the moment of the call.
   */
  private void loadPosts(final boolean append){ if(loading) return; loading=true; if(append) showLoadMoreHint(); else progress.setVisibility(View.VISIBLE); final int requestPage=page; new Thread(new PostsFetcher(requestPage, append)).start(); }

  /**
   * Requests 20 posts per page with the session token. The success path and any exception from the
   * request are each posted back to the UI thread. On failure the page number is decremented for
   * appends, so the same page is retried. A failed first load replaces the list with an error
   * state whose retry button resets paging. A failed append only shows a toast. Neither is shown
   * when UiUtil.handleApiError returns true.
   */
  class PostsFetcher implements Runnable { private final ForumBoardActivity owner = ForumBoardActivity.this; private final int requestPage; private final boolean append; PostsFetcher(int requestPage, boolean append){this.requestPage=requestPage;this.append=append;} @Override public void run(){try{JSONObject r=ApiClient.get("moments.php?board_id="+(owner.allPosts?0:owner.boardId)+"&page="+requestPage+"&per_page=20",owner.session.token());owner.runOnUiThread(new RenderResultTask(append, r));}catch(Exception e){owner.runOnUiThread(new FetchErrorTask(append, e));}} class RenderResultTask implements Runnable { private final PostsFetcher fetcher = PostsFetcher.this; private final boolean append; private final JSONObject r; RenderResultTask(boolean append, JSONObject r){this.append=append;this.r=r;} @Override public void run(){finishLoading(append); render(r.optJSONArray("items"), r.optJSONObject("pagination"), append);} } class FetchErrorTask implements Runnable { private final PostsFetcher fetcher = PostsFetcher.this; private final boolean append; private final Exception e; FetchErrorTask(boolean append, Exception e){this.append=append;this.e=e;} @Override public void run(){ if(append&&owner.page>1) owner.page--; finishLoading(append); if(!UiUtil.handleApiError(owner, owner.session, e)) { if(!append) UiStateViews.replace(owner.postList, R.drawable.img_holder_empty_style2, "帖子暂不可用", "帖子数据为空、格式异常或暂时无法加载。", "重新加载", new RetryClickListener()); else Toast.makeText(owner,"加载更多失败",Toast.LENGTH_SHORT).show(); } } class RetryClickListener implements View.OnClickListener { private final FetchErrorTask task = FetchErrorTask.this; @Override public void onClick(View v){task.fetcher.owner.page=1;task.fetcher.owner.hasMore=true;task.fetcher.owner.loadPosts(false);} } } }

  /**
   * Runs before rendering or error handling, so the bottom hint is gone before new cards are
   * appended beneath it.
   */
  private void finishLoading(boolean append){ loading=false; progress.setVisibility(View.GONE); removeLoadMoreHint(); }

  /**
   * Empty results show the empty state only on a first-page load, and an empty appended page
   * leaves existing cards untouched. Page and hasMore are taken from the server's pagination
   * object. Without that object, hasMore becomes false and paging stops. The end hint is added
   * only when paging is finished and the list has children.
   */
  private void render(JSONArray arr,JSONObject pagination,boolean append){ removeEndHint(); if(!append) postList.removeAllViews(); if(arr==null||arr.length()==0){if(!append)UiStateViews.replace(postList, R.drawable.img_holder_empty_style2, "暂无内容", allPosts ? "暂时没有可显示的帖子" : "这个板块暂时没有可显示的帖子", null, null);} else for(int i=0;i<arr.length();i++){JSONObject p=arr.optJSONObject(i);if(p!=null)renderFullPost(p);}int current=pagination==null?page:pagination.optInt("page",page);int total=pagination==null?current:pagination.optInt("total_pages",current);page=current;hasMore=pagination!=null&&pagination.optBoolean("has_more"); loadedOnce=true; if(!hasMore&&postList.getChildCount()>0) showEndHint(); autoFillNextPageIfNeeded(); }

  /**
   * Posting to the scroll view delays the height check until after the current UI work, so the
   * newly added cards can be measured.
   */
  private void autoFillNextPageIfNeeded(){ postScroll.post(new AutoFillRunnable()); }

  /**
   * Fills short screens. If the content is no taller than the viewport plus 80dp, no scroll event
   * could ever trigger loading, so the next page is requested directly.
   */
  class AutoFillRunnable implements Runnable { private final ForumBoardActivity owner = ForumBoardActivity.this; @Override public void run(){ if(owner.loading||!owner.hasMore)return; View child=owner.postScroll.getChildAt(0); if(child!=null&&child.getMeasuredHeight()<=owner.postScroll.getHeight()+UiUtil.dp(owner,80)) owner.loadNextPage(); } }

  /**
   * Removes both hints first, so at most one hint sits at the bottom of the list at any time.
   */
  private void showLoadMoreHint(){removeEndHint();removeLoadMoreHint();loadMoreHint=UiUtil.text(this,"正在加载更多帖子…",13,getResources().getColor(R.color.muted));loadMoreHint.setGravity(Gravity.CENTER);loadMoreHint.setPadding(0,UiUtil.dp(this,18),0,UiUtil.dp(this,22));postList.addView(loadMoreHint,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
  /**
   * Checks the parent because refreshPosts or an error-state replacement may already have detached
   * the view. The field is cleared either way.
   */
  private void removeLoadMoreHint(){ if(loadMoreHint!=null&&loadMoreHint.getParent()==postList)postList.removeView(loadMoreHint); loadMoreHint=null; }
  /**
   * Added as the last child, after all rendered cards.
   */
  private void showEndHint(){removeEndHint();endHint=UiUtil.text(this,"已经到底了",12,getResources().getColor(R.color.muted));endHint.setGravity(Gravity.CENTER);endHint.setPadding(0,UiUtil.dp(this,16),0,UiUtil.dp(this,24));postList.addView(endHint,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
  private void removeEndHint(){ if(endHint!=null&&endHint.getParent()==postList)postList.removeView(endHint); endHint=null; }

  /**
   * Builds a horizontal card with title, optional excerpt, author line and stats on the left. When
   * has_image is true, an 86dp square cover with tap-to-open is added on the right.
   */
  private void renderCompactPost(JSONObject p){JSONObject user=p.optJSONObject("author");LinearLayout card=UiUtil.card(this);card.setOrientation(LinearLayout.HORIZONTAL);LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);card.addView(content,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));LinearLayout badges=UserBadgeView.postBadges(this,p,16);if(badges.getChildCount()>0)content.addView(badges);TextView title=UiUtil.text(this,p.optString("title","未命名帖子"),18,getResources().getColor(R.color.text));title.setTypeface(null,Typeface.BOLD);title.setMaxLines(2);if(badges.getChildCount()>0)title.setPadding(0,UiUtil.dp(this,5),0,0);content.addView(title);String excerpt=p.optString("excerpt");if(excerpt.length()>0){TextView ex=UiUtil.text(this,excerpt,14,getResources().getColor(R.color.muted));ex.setMaxLines(2);ex.setPadding(0,UiUtil.dp(this,7),0,0);content.addView(ex);}content.addView(authorLine(user,p));LinearLayout status=UiUtil.postStatsRow(this,p);status.setPadding(0,UiUtil.dp(this,6),0,0);content.addView(status);if(p.optBoolean("has_image")){final String imageUrl=UiUtil.firstPostImageUrl(p);ImageView cover=new ImageView(this);cover.setScaleType(ImageView.ScaleType.CENTER_CROP);cover.setBackgroundColor(getResources().getColor(R.color.panel2));cover.setOnClickListener(new CoverImageClickListener(imageUrl));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(UiUtil.dp(this,86),UiUtil.dp(this,86));cp.setMargins(UiUtil.dp(this,12),0,0,0);card.addView(cover,cp);UiUtil.loadImage(cover,imageUrl);}setPostOpen(card,p);postList.addView(card);
  }

  /**
   * Assembles a vertical full-width card in the order given by the existing comment. It ends with
   * a 1dp divider and appends the card to postList.
   */
  private void renderFullPost(final JSONObject p){
    JSONObject user=p.optJSONObject("author"); JSONObject board=p.optJSONObject("board");
    LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(0,UiUtil.dp(this,16),0,UiUtil.dp(this,14)); card.setBackgroundColor(getResources().getColor(R.color.panel));
    // 结构：顶部头像 + 用户名 + 时间；帖子徽章；标题；摘要；图片；板块；底部统计数据。
    LinearLayout header=new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(UiUtil.dp(this,14),0,UiUtil.dp(this,14),0); card.addView(header,new LinearLayout.LayoutParams(-1,-2));
    // A post without an author gets a fixed placeholder avatar with no click handler.
    View avatar=user!=null?UiUtil.avatar(this,user,48):UiUtil.avatar(this,"访","#FF4F61",48); header.addView(avatar);
    if(user!=null) avatar.setOnClickListener(new AvatarClickListener(user));
    LinearLayout nameInfo=new LinearLayout(this); nameInfo.setOrientation(LinearLayout.VERTICAL); nameInfo.setPadding(UiUtil.dp(this,11),0,0,0); header.addView(nameInfo,new LinearLayout.LayoutParams(0,-2,1));
    LinearLayout nameLine=UserBadgeView.compactNameLine(this,user,"已注销用户",17,getResources().getColor(R.color.text),true); nameInfo.addView(nameLine);
    if(user!=null)nameLine.setOnClickListener(new NameClickListener(user));
    // Shows the creation time, plus a last-reply suffix only when last_reply_at is non-empty. The
    // text is kept to one line with an end ellipsis.
    TextView time=UiUtil.text(this,new StringBuffer().append(p.optString("created_at")).append(p.optString("last_reply_at").length()>0?" · 最后回复 "+p.optString("last_reply_at"):"").toString(),12,getResources().getColor(R.color.muted)); time.setSingleLine(true); time.setEllipsize(TextUtils.TruncateAt.END); time.setPadding(0,UiUtil.dp(this,4),0,0); nameInfo.addView(time);
    // The badge row is attached only if it has children, and the title's top padding below shrinks
    // from 14dp to 8dp to match.
    LinearLayout badgeRow=UserBadgeView.postBadges(this,p,17); badgeRow.setGravity(Gravity.LEFT); if(badgeRow.getChildCount()>0){LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2); bp.setMargins(UiUtil.dp(this,14),UiUtil.dp(this,9),UiUtil.dp(this,14),0); card.addView(badgeRow,bp);} 
    TextView title=UiUtil.text(this,p.optString("title","未命名帖子"),20,getResources().getColor(R.color.text)); title.setTypeface(null,Typeface.BOLD); title.setGravity(Gravity.LEFT); title.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,badgeRow.getChildCount()>0?8:14),UiUtil.dp(this,14),0); title.setMaxLines(2); card.addView(title);
    // Uses the "text" field only when "excerpt" is absent. previewText trims and caps the result
    // at 180 characters, and the view itself shows at most three lines.
    String body=previewText(p.optString("excerpt",p.optString("text","")),180); if(body.length()>0){TextView content=UiUtil.text(this,body,15,getResources().getColor(R.color.ink_soft)); content.setGravity(Gravity.LEFT); content.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,7),UiUtil.dp(this,14),0); content.setLineSpacing(0,1.16f); content.setMaxLines(3); content.setEllipsize(TextUtils.TruncateAt.END); card.addView(content);} 
    addCenteredImages(card,p);
    // In all-posts mode the chip gets an uncategorised fallback label and no image. Otherwise it
    // falls back to this board's name and image.
    LinearLayout boardRow=new LinearLayout(this); boardRow.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); boardRow.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,10),UiUtil.dp(this,14),0); boardRow.addView(UiUtil.boardChip(this,board,allPosts?"未分类":boardName,allPosts?"":boardImageUrl)); card.addView(boardRow);
    LinearLayout stats=UiUtil.postStatsRow(this,p); stats.setPadding(UiUtil.dp(this,6),UiUtil.dp(this,10),UiUtil.dp(this,6),0); card.addView(stats,new LinearLayout.LayoutParams(-1,-2));
    View divider=new View(this); divider.setBackgroundColor(getResources().getColor(R.color.line)); LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,1)); dp.setMargins(UiUtil.dp(this,14),UiUtil.dp(this,13),UiUtil.dp(this,14),0); card.addView(divider,dp);
    setPostOpen(card,p); postList.addView(card);
  }

  /**
   * Shows at most the first three image URLs in a 132dp-high row of equal-weight cells. One image
   * fills the width and three split it into thirds, with 5dp gaps. Clipping to the card outline
   * needs API 21 or later.
   */
  private void addCenteredImages(LinearLayout parent, JSONObject p){ final JSONArray urls=UiUtil.postImageUrls(p); if(urls.length()==0) return; LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.LEFT); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,UiUtil.dp(this,132)); rp.setMargins(UiUtil.dp(this,14),UiUtil.dp(this,11),UiUtil.dp(this,14),0); parent.addView(row,rp); for(int i=0;i<urls.length()&&i<3;i++){ final String url=urls.optString(i); ImageView img=new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); img.setBackgroundResource(R.drawable.bg_card); if(Build.VERSION.SDK_INT>=21) img.setClipToOutline(true); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(0,-1,1); if(i>0) ip.setMargins(UiUtil.dp(this,5),0,0,0); row.addView(img,ip); UiUtil.loadImage(img,url); img.setOnClickListener(new PostImageClickListener(url)); }
  }

  /**
   * Opens the single cover image from a compact card.
   */
  class CoverImageClickListener implements View.OnClickListener { private final ForumBoardActivity owner = ForumBoardActivity.this; private final String imageUrl; CoverImageClickListener(String imageUrl){this.imageUrl=imageUrl;} @Override public void onClick(View v){UiUtil.openImage(owner,imageUrl);} }
  class PostImageClickListener implements View.OnClickListener { private final ForumBoardActivity owner = ForumBoardActivity.this; private final String url; PostImageClickListener(String url){this.url=url;} @Override public void onClick(View v){UiUtil.openImage(owner,url);} }
  /**
   * Avatar, name line and author line each have their own listener. All of them require login
   * before opening the profile for the author's id.
   */
  class AvatarClickListener implements View.OnClickListener { private final ForumBoardActivity owner = ForumBoardActivity.this; private final JSONObject user; AvatarClickListener(JSONObject user){this.user=user;} @Override public void onClick(View v){if(UiUtil.requireLogin(owner, owner.session, "登录后查看用户主页"))UserProfileActivity.open(owner,user.optInt("id"));} }
  class NameClickListener implements View.OnClickListener { private final ForumBoardActivity owner = ForumBoardActivity.this; private final JSONObject user; NameClickListener(JSONObject user){this.user=user;} @Override public void onClick(View v){if(UiUtil.requireLogin(owner, owner.session, "登录后查看用户主页"))UserProfileActivity.open(owner,user.optInt("id"));} }
  class AuthorLineClickListener implements View.OnClickListener { private final ForumBoardActivity owner = ForumBoardActivity.this; private final JSONObject user; AuthorLineClickListener(JSONObject user){this.user=user;} @Override public void onClick(View v){if(UiUtil.requireLogin(owner, owner.session, "登录后查看用户主页"))UserProfileActivity.open(owner,user.optInt("id"));} }

  /**
   * Shows the author's name line, then an identity label and the creation time. A missing author
   * gets a generic identity label and no click handler.
   */
  private View authorLine(JSONObject u,JSONObject p){LinearLayout line=new LinearLayout(this);line.setOrientation(LinearLayout.VERTICAL);line.setPadding(0,UiUtil.dp(this,10),0,UiUtil.dp(this,2));line.addView(UserBadgeView.compactNameLine(this,u,"已注销用户",12,getResources().getColor(R.color.accent),true));TextView txt=UiUtil.text(this,new StringBuffer().append(u==null?"普通用户":UiUtil.identityText(u)).append(" · ").append(p.optString("created_at")).toString(),11,getResources().getColor(R.color.muted));txt.setPadding(0,UiUtil.dp(this,3),0,0);line.addView(txt);if(u!=null)line.setOnClickListener(new AuthorLineClickListener(u));return line;}

  /**
   * Opens the detail screen with the post id. optInt yields 0 when the id is missing.
   */
  class PostOpenClickListener implements View.OnClickListener { private final ForumBoardActivity owner = ForumBoardActivity.this; private final JSONObject p; PostOpenClickListener(JSONObject p){this.p=p;} @Override public void onClick(View v){try{owner.startActivity(new Intent(owner, Class.forName("com.ixronor.app.PostDetailActivity")).putExtra("post_id",p.optInt("id")));}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}} }
  private void setPostOpen(LinearLayout card,final JSONObject p){card.setOnClickListener(new PostOpenClickListener(p)); UiUtil.enablePostCopy(card,p);}

  /**
   * Returns an empty string for null. Text longer than max is cut, re-trimmed and given an
   * ellipsis. For example, a 200-character text with max 180 becomes at most 181 characters.
   */
  private String previewText(String text,int max){if(text==null)return "";String one=text.trim();if(one.length()>max)one=one.substring(0,max).trim()+"…";return one;}
}
