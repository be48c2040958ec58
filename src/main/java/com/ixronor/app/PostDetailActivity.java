/*
 * Shows one forum post with its author, metadata, body, media, attachments, poll, related posts
 * and paged comments, and lets the user like, bookmark, comment, vote, follow, share and moderate
 * it. Every network call runs as a Runnable on a new Thread and posts a render or error Runnable
 * back through runOnUiThread. Most mutations end in loadDetail(false), which fetches page 1 again
 * and rebuilds the whole screen. The loading flag, commentPage and commentHasMore are shared
 * between the scroll listener, AutoFillTask and the load tasks so that at most one detail or
 * comment-page fetch is in flight. renderBase must run before appendComments, because it creates
 * the comments container the comments are added to.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for the post whose id comes from the int extra "post_id", which defaults to 0 when the
 * extra is absent. All post and comment views are built in code inside the `content` LinearLayout,
 * so each reload discards them and creates them again.
 */
public class PostDetailActivity extends BaseActivity{
 /**
  * likeButton, bookmarkButton and commentButton are FrameLayouts whose child 0 is an ImageView and
  * child 1 a TextView, which setBottomAction relies on when it casts them. `loading` is set only
  * by loadDetail and loadMoreComments and cleared by their render and error tasks. setLoading
  * toggles the spinner and the buttons but does not change it.
  */
 private SessionManager session; private int postId; private LinearLayout content,commentsContainer; private ScrollView scroll; private ProgressBar progress; private FrameLayout likeButton,bookmarkButton,commentButton; private TextView shareButton,manageButton,composerButton,headerTitle; private boolean loading;
 /**
  * currentPost is null until the first successful render; menus and the share card read it.
  * commentPage is the last page actually rendered. commentHasMore turns false once the server
  * reports no further page. shareTitle stays empty until renderBase runs, which keeps sharing
  * disabled before then. firstLoad limits the view-recording load to the first onResume.
  */
 private JSONObject currentPost; private JSONArray relatedItems; private int commentPage=1; private String shareTitle="",shareBody=""; private boolean firstLoad=true; private boolean commentHasMore=true;
 /**
  * Only reads the post id and looks up views. The first fetch is deferred to onResume, so the
  * scroll listener and button handlers below exist before any data arrives.
  */
 @Override protected void onCreate(Bundle b){ super.onCreate(b); setContentView(R.layout.activity_post_detail); session=new SessionManager(this); postId=getIntent().getIntExtra("post_id",0); content=findViewById(R.id.detailContent); scroll=findViewById(R.id.detailScroll); progress=findViewById(R.id.progress); likeButton=findViewById(R.id.likeButton); bookmarkButton=findViewById(R.id.bookmarkButton); commentButton=findViewById(R.id.commentButton); shareButton=findViewById(R.id.shareButton); manageButton=findViewById(R.id.manageButton); composerButton=findViewById(R.id.composerButton); headerTitle=findViewById(R.id.postHeaderTitle);
  // The bottom actions show 0 and no tint until renderBase fills in the server counts. In the
  // scroll listener that follows, y<=oy rejects upward or zero movement, and a fetch starts only
  // when the content bottom is within 180dp of the visible bottom edge.
  setBottomAction(likeButton,R.drawable.ic_post_thumb,0,false); setBottomAction(commentButton,R.drawable.ic_post_comment,0,false); setBottomAction(bookmarkButton,R.drawable.ic_post_favorite,0,false);
  // Load the next comment page when scrolling down close to the bottom
  shareButton.setEnabled(false); manageButton.setEnabled(false); findViewById(R.id.back).setOnClickListener(v->finish()); likeButton.setOnClickListener(v->toggleLike()); bookmarkButton.setOnClickListener(v->toggleBookmark()); bookmarkButton.setOnLongClickListener(v->{bookmarkFolderDialog();return true;}); commentButton.setOnClickListener(v->showCommentDialog(0,"")); composerButton.setOnClickListener(v->showCommentDialog(0,"")); shareButton.setOnClickListener(v->sharePost()); manageButton.setOnClickListener(v->showPostMenu()); scroll.setOnScrollChangeListener((s,x,y,ox,oy)->{if(y<=oy||loading||!commentHasMore||scroll.getChildCount()==0)return;if(scroll.getChildAt(0).getBottom()-(scroll.getHeight()+y)<=UiUtil.dp(this,180))loadMoreComments();});}
 /**
  * The detail is fetched once per activity instance, with record=true. Later resumes, such as
  * coming back from a profile or the share chooser, keep the current screen instead of reloading
  * it and counting another view.
  */
 @Override protected void onResume(){super.onResume();if(firstLoad){firstLoad=false;loadDetail(true);} }
 /**
  * Builds the detail request, 20 comments per page. For example, postId 7 with page 2 and record
  * false gives "post_detail.php?id=7&page=2&per_page=20&record_view=0". When record is true the
  * suffix is omitted.
  */
 private String detailUrl(int page,boolean record){return "post_detail.php?id="+postId+"&page="+page+"&per_page=20"+(record?"":"&record_view=0");}
 /**
  * Resets paging to page 1 before the fetch so that the render replaces every comment. A call made
  * while any detail or comment-page fetch is running is dropped. Every reload after a user action
  * passes record=false.
  */
 private void loadDetail(boolean record){if(loading)return;loading=true;commentPage=1;commentHasMore=true;setLoading(true);new Thread(new DetailLoadTask(record)).start();}
 /**
  * Requests commentPage+1 but leaves commentPage unchanged until that page renders, so after a
  * failed fetch the next scroll asks for the same page again. Only the spinner is shown;
  * setLoading is not called, so the action buttons stay usable.
  */
 private void loadMoreComments(){if(loading||!commentHasMore)return;loading=true;int next=commentPage+1;progress.setVisibility(View.VISIBLE);new Thread(new CommentPageLoadTask(next)).start();}
 /**
  * With a pagination object, the page comes from its "page" field, falling back to the requested
  * number, and has_more comes from its flag. Without one, has_more becomes false and infinite
  * scroll stops. For example, pg {page:3, has_more:false} after requesting page 3 sets commentPage
  * to 3 and blocks further loads.
  */
 private void updateCommentPage(JSONObject pg,int fallback){commentPage=pg==null?fallback:pg.optInt("page",fallback);commentHasMore=pg!=null&&pg.optBoolean("has_more");}
 /**
  * Clears and rebuilds the whole post area, and finishes by creating a fresh commentsContainer.
  * The header title falls back from nickname to username to a fixed label. Without an author, a
  * placeholder avatar is drawn and no profile click is wired. Both the avatar and the name line go
  * through requireLoginForPost before opening the profile. The identity line appears only when it
  * is non-empty and differs from the ordinary-user label.
  */
 private void renderBase(JSONObject p){content.removeAllViews(); currentPost=p; JSONObject a=p.optJSONObject("author"),board=p.optJSONObject("board"); String title=p.optString("title","未命名帖子"); shareTitle=title;shareBody=p.optString("text",""); shareButton.setEnabled(true); manageButton.setEnabled(true); headerTitle.setText(a==null?"帖子详情":a.optString("nickname",a.optString("username","帖子详情"))); LinearLayout authorRow=new LinearLayout(this); authorRow.setOrientation(LinearLayout.HORIZONTAL); authorRow.setGravity(Gravity.CENTER_VERTICAL); if(a!=null){View av=UiUtil.avatar(this,a,52); av.setOnClickListener(v->{if(UiUtil.requireLoginForPost(this,session,postId,"登录后查看用户主页"))UserProfileActivity.open(this,a.optInt("id"));}); authorRow.addView(av);}else authorRow.addView(UiUtil.avatar(this,"访","#FF4F61",52)); LinearLayout ac=new LinearLayout(this); ac.setOrientation(LinearLayout.VERTICAL); ac.setPadding(UiUtil.dp(this,12),0,0,0); authorRow.addView(ac,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); LinearLayout min=UserBadgeView.compactNameLine(this,a,"已注销用户",18,getResources().getColor(R.color.text),true); if(a!=null)min.setOnClickListener(v->{if(UiUtil.requireLoginForPost(this,session,postId,"登录后查看用户主页"))UserProfileActivity.open(this,a.optInt("id"));}); ac.addView(min); String ident=a==null?"":UiUtil.identityText(a); if(ident.length()>0&&!"普通用户".equals(ident)){TextView io=UiUtil.text(this,ident,12,getResources().getColor(R.color.muted));io.setPadding(0,UiUtil.dp(this,4),0,0);ac.addView(io);} TextView follow=detailFollowButton(a); if(follow!=null)authorRow.addView(follow); content.addView(authorRow,marginParams(4));
  // The metadata line uses relativeTime. A created_at 5400 s old gives 5400/3600 = 1 hour;
  // anything over 604800 s falls back to MM-dd. Badges are indented 64dp, which is the 52dp avatar
  // plus its 12dp gap. When comment_to_view is set and content_unlocked is not, the gate card
  // replaces the body, images, attachments and poll, while tags, the ecosystem bar and the board
  // chip still render.
  StringBuilder meta=new StringBuilder(); meta.append(relativeTime(p.optString("created_at"))).append("  浏览 ").append(p.optInt("view_count")).append("  分享 ").append(p.optInt("share_count")); if(p.optString("edited_at").length()>0)meta.append("  已编辑"); TextView time=UiUtil.text(this,meta.toString(),12,getResources().getColor(R.color.muted)); time.setPadding(UiUtil.dp(this,64),0,0,0); content.addView(time,marginParams(2)); LinearLayout cb=UserBadgeView.postBadges(this,p,17); if(cb.getChildCount()>0){LinearLayout.LayoutParams bp=marginParams(12); bp.setMargins(UiUtil.dp(this,64),UiUtil.dp(this,12),0,0); content.addView(cb,bp);} TextView t=UiUtil.text(this,title,25,getResources().getColor(R.color.text)); t.setTypeface(null,Typeface.BOLD); t.setPadding(0,UiUtil.dp(this,22),0,0); UiUtil.enableCopy(t,"帖子标题",title);content.addView(t); renderTags(p.optJSONArray("tags")); renderEcosystemBar(p); boolean gated=p.optBoolean("comment_to_view",false)&&!p.optBoolean("content_unlocked",false); if(gated){renderCommentToViewGate(p.optString("content_locked_message",session.isLoggedIn()?"发表评论后即可查看完整内容":"登录并发表评论后即可查看完整内容"));}else{String body=p.optString("text"); if(body.length()>0){TextView bodyView=linkedText(body,18);bodyView.setLineSpacing(0,1.3f);bodyView.setPadding(0,UiUtil.dp(this,18),0,UiUtil.dp(this,12));UiUtil.enableCopy(bodyView,"帖子内容",body);content.addView(bodyView);} JSONArray imgs=UiUtil.postImageUrls(p); for(int i=0;i<imgs.length();i++){String u=imgs.optString(i);ImageView iv=new ImageView(this); iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); iv.setBackgroundColor(getResources().getColor(R.color.panel2)); iv.setOnClickListener(v->UiUtil.openImage(this,u)); iv.setContentDescription("点击全屏查看图片"); content.addView(iv,marginParams(12)); UiUtil.loadImage(iv,u);} renderAttachments(p.optJSONArray("attachments"),p.optBoolean("can_edit"));renderPoll(p.optJSONObject("poll"));} if(board!=null){LinearLayout bl=new LinearLayout(this);bl.setGravity(Gravity.CENTER_VERTICAL);bl.addView(UiUtil.boardChip(this,board,"未分类",""));bl.setOnClickListener(v->{Intent i=new Intent(this,ForumBoardActivity.class);i.putExtra("board_id",board.optInt("id"));i.putExtra("board_name",board.optString("name","未分类"));i.putExtra("board_description",board.optString("description",""));i.putExtra("board_image",board.optString("image_url",""));startActivity(i);});content.addView(bl,marginParams(15));}
  // renderRelated reads relatedItems, which is why DetailRenderTask assigns that field before it
  // calls renderBase. The banner sits between the related posts and the comments heading.
  renderRelated(); AdHelper.addBanner(this,content,"post",session);
  // The heading shows the server's total comment_count, not how many comments have been loaded.
  // Like and bookmark are tinted with the accent colour when liked_by_me or bookmarked_by_me is
  // true; the comment action is passed false and is never tinted.
  TextView ch=UiUtil.text(this,"全部评论  "+p.optInt("comment_count"),20,getResources().getColor(R.color.text)); ch.setTypeface(null,Typeface.BOLD); content.addView(ch,marginParams(24)); commentsContainer=new LinearLayout(this); commentsContainer.setOrientation(LinearLayout.VERTICAL); content.addView(commentsContainer); setBottomAction(likeButton,R.drawable.ic_post_thumb,p.optInt("like_count"),p.optBoolean("liked_by_me")); setBottomAction(commentButton,R.drawable.ic_post_comment,p.optInt("comment_count"),false); setBottomAction(bookmarkButton,R.drawable.ic_post_favorite,p.optInt("bookmark_count"),p.optBoolean("bookmarked_by_me")); }
 /**
  * Related posts from the detail reply, each opening its own detail screen.
  */
 private void renderRelated(){if(relatedItems==null||relatedItems.length()==0)return;TextView h=UiUtil.text(this,"相关帖子",17,getResources().getColor(R.color.text));h.setTypeface(null,Typeface.BOLD);content.addView(h,marginParams(22));for(int i=0;i<relatedItems.length();i++){JSONObject r=relatedItems.optJSONObject(i);if(r==null)continue;TextView t=UiUtil.text(this,r.optString("title","未命名帖子"),15,getResources().getColor(R.color.accent));t.setPadding(0,UiUtil.dp(this,7),0,UiUtil.dp(this,7));t.setOnClickListener(v->startActivity(new Intent(this,PostDetailActivity.class).putExtra("post_id",r.optInt("id"))));content.addView(t);}}
 /**
  * Card shown in place of locked content. Its button sends guests to the login flow and opens the
  * top-level comment dialog for signed-in users. A successful comment triggers loadDetail, which
  * renders again from whatever content_unlocked value the server then returns.
  */
 private void renderCommentToViewGate(String message){LinearLayout box=UiUtil.card(this); box.setPadding(UiUtil.dp(this,18),UiUtil.dp(this,18),UiUtil.dp(this,18),UiUtil.dp(this,18)); TextView t=UiUtil.text(this,"评论后查看完整内容",18,getResources().getColor(R.color.text)); t.setTypeface(null,Typeface.BOLD); box.addView(t); TextView m=UiUtil.text(this,message,14,getResources().getColor(R.color.muted)); m.setLineSpacing(0,1.18f); m.setPadding(0,UiUtil.dp(this,8),0,UiUtil.dp(this,12)); box.addView(m); TextView btn=UiUtil.text(this,session.isLoggedIn()?"发表评论并解锁":"登录 / 注册后评论",14,getResources().getColor(R.color.accent)); btn.setGravity(Gravity.CENTER); btn.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,11),UiUtil.dp(this,14),UiUtil.dp(this,11)); btn.setBackgroundResource(R.drawable.bg_chip); box.addView(btn,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); btn.setOnClickListener(v->{if(!session.isLoggedIn())UiUtil.requireLoginForPost(this,session,postId,"登录并发表评论后即可查看完整内容"); else showCommentDialog(0,"");}); UiUtil.liquidPress(btn); content.addView(box,marginParams(16));}
 /**
  * Returns null, and renderBase then adds no button, when there is no author, the follow_enabled
  * config flag (default true) is off, the author id is not positive, or the author is the
  * signed-in user. The first label reads "following" and falls back to "followed_by_me".
  */
 private TextView detailFollowButton(JSONObject a){if(a==null||!AppConfig.enabled(this,"follow_enabled",true)||a.optInt("id")<=0||a.optInt("id")==session.userId())return null;TextView btn=UiUtil.text(this,a.optBoolean("following",a.optBoolean("followed_by_me",false))?"已关注":"关注",14,getResources().getColor(R.color.text));btn.setGravity(Gravity.CENTER);btn.setPadding(UiUtil.dp(this,15),UiUtil.dp(this,8),UiUtil.dp(this,15),UiUtil.dp(this,8));btn.setBackgroundResource(R.drawable.bg_chip);btn.setOnClickListener(v->toggleDetailFollow(a,btn));UiUtil.liquidPress(btn);return btn;}
 /**
  * The button is disabled before the request, so repeated taps do nothing until FollowDoneTask or
  * FollowErrorTask enables it again. The author JSON is passed along so the new state can be
  * written back into it.
  */
 private void toggleDetailFollow(JSONObject a,TextView btn){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后才能关注用户"))return;int id=a.optInt("id");if(id<=0||!btn.isEnabled())return;btn.setEnabled(false);new Thread(new FollowTask(id,a,btn)).start();}
  /**
   * Builds one row: an optional flair chip, the helpful count (0 without a helpful object) with an
   * 18dp thumb icon, and an optional bounty chip. A weight-1 spacer then pushes the 40dp overflow
   * button to the right edge. A bounty whose status is exactly "solved" shows the solved wording
   * in green; any other status shows the open-bounty wording in the accent colour.
   */
  private void renderEcosystemBar(JSONObject p){JSONObject meta=p.optJSONObject("ecosystem_meta"),helpful=p.optJSONObject("helpful"),bounty=p.optJSONObject("bounty");LinearLayout bar=new LinearLayout(this);bar.setOrientation(LinearLayout.HORIZONTAL);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(0,UiUtil.dp(this,10),0,0);if(meta!=null){TextView flair=UiUtil.text(this,meta.optString("flair","讨论"),12,getResources().getColor(R.color.accent));flair.setGravity(Gravity.CENTER);flair.setPadding(UiUtil.dp(this,10),UiUtil.dp(this,6),UiUtil.dp(this,10),UiUtil.dp(this,6));flair.setBackgroundResource(R.drawable.bg_chip);bar.addView(flair);}TextView useful=UiUtil.text(this,"有用 "+(helpful==null?0:helpful.optInt("count")),12,getResources().getColor(R.color.text));android.graphics.drawable.Drawable icon=getResources().getDrawable(R.drawable.ic_post_thumb).mutate();icon.setBounds(0,0,UiUtil.dp(this,18),UiUtil.dp(this,18));useful.setCompoundDrawables(icon,null,null,null);useful.setCompoundDrawablePadding(UiUtil.dp(this,5));useful.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,6),UiUtil.dp(this,10),UiUtil.dp(this,6));useful.setOnClickListener(v->toggleHelpful(useful));bar.addView(useful);if(bounty!=null){String bt=bounty.optString("status").equals("solved")?"已解决 · "+bounty.optInt("points")+"积分":"悬赏 "+bounty.optInt("points")+"积分";TextView bv=UiUtil.text(this,bt,12,bounty.optString("status").equals("solved")?Color.parseColor("#16805B"):getResources().getColor(R.color.accent));bv.setPadding(UiUtil.dp(this,10),UiUtil.dp(this,6),UiUtil.dp(this,10),UiUtil.dp(this,6));bv.setBackgroundResource(R.drawable.bg_chip);bar.addView(bv);}bar.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));ImageView more=new ImageView(this);more.setImageResource(R.drawable.ic_more_vertical);more.setContentDescription("内容偏好");more.setPadding(UiUtil.dp(this,9),UiUtil.dp(this,9),UiUtil.dp(this,9),UiUtil.dp(this,9));bar.addView(more,new LinearLayout.LayoutParams(UiUtil.dp(this,40),UiUtil.dp(this,40)));more.setOnClickListener(v->ecosystemMenu(p));content.addView(bar);}
 /**
  * Whether the vote is added or removed is decided by the server. HelpfulDoneTask rewrites only
  * this label from the returned state.count and does not reload the post.
  */
 private void toggleHelpful(TextView v){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后评价是否有用"))return;new Thread(new HelpfulTask(v)).start();}
 /**
  * Entries are assembled from the post. The not-interested entry is always present, the wiki entry
  * only when ecosystem_meta.wiki is true, and the bounty entry only when a bounty object exists.
  * The chosen label is routed by substring, so the final else opens the bounty center; renamed
  * labels must keep these substrings distinct.
  */
 private void ecosystemMenu(JSONObject p){JSONObject meta=p.optJSONObject("ecosystem_meta");ArrayList<String> list=new ArrayList<>();list.add("对此帖子不感兴趣");if(meta!=null&&meta.optBoolean("wiki",false))list.add("参与 Wiki 协作");if(p.optJSONObject("bounty")!=null)list.add("查看悬赏中心");String[]items=list.toArray(new String[list.size()]);new android.app.AlertDialog.Builder(this).setTitle("帖子操作").setItems(items,(d,w)->{String c=items[w];if(c.indexOf("不感兴趣")>=0)hidePostRecommendation();else if(c.indexOf("Wiki")>=0)startActivity(new Intent(this,SeriesWikiActivity.class));else startActivity(new Intent(this,BountyCenterActivity.class));}).show();}
 /**
  * The result is reported only by a toast on success, because HidePostTask ignores exceptions.
  */
 private void hidePostRecommendation(){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后调整推荐偏好"))return;new Thread(new HidePostTask()).start();}
 // Unparseable timestamps are shown as they came from the server
 private String relativeTime(String raw){if(raw==null||raw.trim().length()==0)return "刚刚";try{long ts=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).parse(raw.trim()).getTime();long s=Math.max(0,(System.currentTimeMillis()-ts)/1000);if(s<60)return "刚刚";if(s<3600)return s/60+"分钟前";if(s<86400)return s/3600+"小时前";if(s<604800)return s/86400+"天前";return new SimpleDateFormat("MM-dd",Locale.getDefault()).format(new java.util.Date(ts));}catch(Exception e){return raw;}}
 /**
  * Does nothing unless the button has at least two children. Counts above 99 show "99+" and
  * negative counts show 0; for example, 150 becomes "99+" and -3 becomes "0". The drawable is
  * mutated before the colour filter is set, so tinting one button does not recolour the shared
  * resource used elsewhere.
  */
 private void setBottomAction(FrameLayout b,int icon,int c,boolean active){if(b==null||b.getChildCount()<2)return;ImageView iv=(ImageView)b.getChildAt(0);TextView tv=(TextView)b.getChildAt(1);Drawable d=getResources().getDrawable(icon).mutate();d.setColorFilter(getResources().getColor(active?R.color.accent:R.color.text),PorterDuff.Mode.SRC_IN);iv.setImageDrawable(d);tv.setText(c>99?"99+":String.valueOf(Math.max(0,c)));tv.setBackgroundColor(Color.TRANSPARENT);tv.setTextColor(Color.parseColor("#444444"));}
 /**
  * When append is false, the container is cleared and an empty first page shows a placeholder. An
  * empty appended page adds nothing, not even the end marker. Because updateCommentPage runs first
  * in both render tasks, commentHasMore already reflects this page when the end marker is
  * considered.
  */
 private void appendComments(JSONArray comments,boolean append){if(commentsContainer==null)return;if(!append)commentsContainer.removeAllViews();if(comments==null||comments.length()==0){if(!append){TextView e=UiUtil.text(this,"还没有评论，来说两句吧",14,getResources().getColor(R.color.muted));e.setPadding(0,UiUtil.dp(this,22),0,UiUtil.dp(this,34));e.setGravity(Gravity.CENTER);commentsContainer.addView(e);}return;}for(int i=0;i<comments.length();i++)addComment(comments.optJSONObject(i));if(!commentHasMore)showCommentEnd();}
 /**
  * Builds one comment row: avatar, name line, an optional pinned chip, the linked body, then an
  * action row with time, reply, like count and more. The reply preview follows, and a 1dp
  * separator is indented 54dp, which is the 42dp avatar plus the 12dp body padding. Liking a
  * comment goes through communityAction, so it reloads the whole detail. A long press opens the
  * quote dialog.
  */
 private void addComment(JSONObject c){if(c==null)return;JSONObject u=c.optJSONObject("user"); LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.TOP);row.setPadding(0,UiUtil.dp(this,16),0,UiUtil.dp(this,15)); View av=u==null?UiUtil.avatar(this,"访","#D5D8DE",42):UiUtil.avatar(this,u,42); row.addView(av,new LinearLayout.LayoutParams(UiUtil.dp(this,42),UiUtil.dp(this,42))); if(u!=null)av.setOnClickListener(v->{if(UiUtil.requireLoginForPost(this,session,postId,"登录后查看用户主页"))UserProfileActivity.open(this,u.optInt("id"));}); LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(UiUtil.dp(this,12),0,0,0);row.addView(body,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); LinearLayout nameRow=UserBadgeView.compactNameLine(this,u,"已注销用户",14,getResources().getColor(R.color.muted),true);body.addView(nameRow);if(u!=null)nameRow.setOnClickListener(v->{if(UiUtil.requireLoginForPost(this,session,postId,"登录后查看用户主页"))UserProfileActivity.open(this,u.optInt("id"));}); if(c.optBoolean("pinned",false)){TextView pin=UiUtil.text(this,"置顶",11,getResources().getColor(R.color.accent));pin.setTypeface(null,Typeface.BOLD);pin.setPadding(UiUtil.dp(this,8),UiUtil.dp(this,3),UiUtil.dp(this,8),UiUtil.dp(this,3));pin.setBackgroundResource(R.drawable.bg_chip);LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);pp.setMargins(0,UiUtil.dp(this,6),0,0);body.addView(pin,pp);} String bodyText=c.optString("body");TextView tv=linkedText(bodyText,16);tv.setTextColor(getResources().getColor(R.color.text));tv.setLineSpacing(0,1.18f);tv.setPadding(0,UiUtil.dp(this,7),0,0);UiUtil.enableCopy(tv,"评论内容",bodyText);body.addView(tv); LinearLayout act=new LinearLayout(this);act.setGravity(Gravity.CENTER_VERTICAL);act.setPadding(0,UiUtil.dp(this,8),0,0);act.addView(UiUtil.text(this,relativeTime(c.optString("created_at")),12,getResources().getColor(R.color.subtle)));TextView reply=UiUtil.text(this,"回复",12,getResources().getColor(R.color.muted));reply.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,5),UiUtil.dp(this,12),UiUtil.dp(this,5));reply.setOnClickListener(v->showCommentDialog(c.optInt("id"),u==null?"这条评论":u.optString("nickname")));act.addView(reply);act.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));TextView likeAction=commentIconAction(R.drawable.ic_post_thumb,c.optInt("like_count"),c.optBoolean("liked_by_me")?getResources().getColor(R.color.accent):getResources().getColor(R.color.muted));likeAction.setContentDescription("点赞评论");likeAction.setOnClickListener(v->communityAction("comment_like","comment_id",c.optInt("id")));act.addView(likeAction);TextView more=commentIconAction(R.drawable.ic_more_vertical,-1,getResources().getColor(R.color.muted));more.setContentDescription("评论更多操作");more.setOnClickListener(v->showCommentMenu(c));act.addView(more);body.addView(act);addReplyPreview(body,c);row.setOnLongClickListener(v->{showQuoteDialog(c);return true;});commentsContainer.addView(row); View sep=new View(this);sep.setBackgroundColor(getResources().getColor(R.color.line));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiUtil.dp(this,1));sp.setMargins(UiUtil.dp(this,54),0,0,0);commentsContainer.addView(sep,sp);} 
 /**
  * A negative count, as passed for the more button, leaves the text empty so only the icon shows.
  * The icon is mutated, tinted with the same colour as the text, and bounded to 19dp.
  */
 private TextView commentIconAction(int icon,int count,int color){TextView tv=UiUtil.text(this,count<0?"":String.valueOf(count),12,color);tv.setGravity(Gravity.CENTER);tv.setMinWidth(UiUtil.dp(this,46));tv.setPadding(UiUtil.dp(this,7),UiUtil.dp(this,5),UiUtil.dp(this,7),UiUtil.dp(this,5));Drawable d=getResources().getDrawable(icon).mutate();d.setColorFilter(color,PorterDuff.Mode.SRC_IN);d.setBounds(0,0,UiUtil.dp(this,19),UiUtil.dp(this,19));tv.setCompoundDrawables(d,null,null,null);tv.setCompoundDrawablePadding(UiUtil.dp(this,4));return tv;}
 // Shows the first two replies; a toggle line expands or collapses the rest
 private void addReplyPreview(LinearLayout body,JSONObject c){JSONArray replies=c.optJSONArray("replies");if(replies==null||replies.length()==0)return;LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,9),UiUtil.dp(this,12),UiUtil.dp(this,9));box.setBackground(UiUtil.rounded(this,"#F5F6F8",12));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,UiUtil.dp(this,10),0,0);body.addView(box,p);boolean[]expanded={false};Runnable render=new Runnable(){public void run(){box.removeAllViews();int limit=expanded[0]?replies.length():Math.min(2,replies.length());for(int i=0;i<limit;i++)addReplyLine(box,replies.optJSONObject(i));if(replies.length()>2){TextView more=UiUtil.text(PostDetailActivity.this,expanded[0]?"收起回复":"共 "+replies.length()+" 条回复  ›",13,getResources().getColor(R.color.accent));more.setPadding(0,UiUtil.dp(PostDetailActivity.this,7),0,0);more.setOnClickListener(v->{expanded[0]=!expanded[0];run();});box.addView(more);}}};render.run();}
 /**
  * Prefix is "name 回复 target：" when reply_to_user exists, otherwise just "name：". The name falls
  * back from nickname to username, and an absent user becomes the deactivated label. Tapping the
  * line replies with this reply's own id as the parent, and the body is capped at three lines.
  */
 private void addReplyLine(LinearLayout box,JSONObject r){if(r==null)return;JSONObject u=r.optJSONObject("user"),ru=r.optJSONObject("reply_to_user");LinearLayout line=new LinearLayout(this);line.setOrientation(LinearLayout.HORIZONTAL);line.setGravity(Gravity.TOP);String prefix=(u==null?"已注销用户":u.optString("nickname",u.optString("username","用户")))+(ru==null?"":" 回复 "+ru.optString("nickname","用户"))+"：";TextView name=UiUtil.text(this,prefix,13,getResources().getColor(R.color.muted));name.setTypeface(null,Typeface.BOLD);line.addView(name);TextView txt=linkedText(r.optString("body"),13);txt.setTextColor(getResources().getColor(R.color.text));txt.setMaxLines(3);line.addView(txt,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));line.setPadding(0,UiUtil.dp(this,3),0,UiUtil.dp(this,3));line.setOnClickListener(v->showCommentDialog(r.optInt("id"),u==null?"这条回复":u.optString("nickname")));box.addView(line);} 
 /**
  * Reply, quote and report are always offered; pin, edit and delete appear only when the comment's
  * can_pin, can_edit or can_delete flag is true. The chosen label is matched exactly, and the pin
  * label alone decides whether pinned is sent as true or false.
  */
 private void showCommentMenu(JSONObject c){ArrayList<String> list=new ArrayList<>();list.add("回复");list.add("引用回复");if(c.optBoolean("can_pin",false))list.add(c.optBoolean("pinned",false)?"取消置顶":"置顶评论");if(c.optBoolean("can_edit",false))list.add("编辑");if(c.optBoolean("can_delete",false))list.add("删除");list.add("举报");String[]items=list.toArray(new String[list.size()]);new android.app.AlertDialog.Builder(this).setItems(items,(d,w)->{String a=items[w];JSONObject u=c.optJSONObject("user");if("回复".equals(a))showCommentDialog(c.optInt("id"),u==null?"这条评论":u.optString("nickname"));else if("引用回复".equals(a))showQuoteDialog(c);else if("置顶评论".equals(a)||"取消置顶".equals(a)){pinComment(c.optInt("id"),"置顶评论".equals(a));}else if("编辑".equals(a))editCommentDialog(c);else if("删除".equals(a))confirmDeleteComment(c.optInt("id"));else if("举报".equals(a))reportCommentDialog(c.optInt("id"));}).show();}
 /**
  * The same trimmed text is sent as both reason and details. An empty reason is not blocked here.
  */
 private void reportCommentDialog(int id){EditText reason=dialogInput("","举报原因",3);new android.app.AlertDialog.Builder(this).setTitle("举报评论").setView(reason).setNegativeButton("取消",null).setPositiveButton("提交",(d,w)->{try{JSONObject o=new JSONObject();o.put("action","report");o.put("target_type","comment");o.put("target_id",id);o.put("reason",reason.getText().toString().trim());o.put("details",reason.getText().toString().trim());communityBody(o);}catch(Exception ignored){}}).show();}
 /**
  * The input is prefilled with the quoted body and two newlines, with the cursor at the end. The
  * comment is sent as a reply whose parent is this comment. Because the prefix is never empty,
  * sendComment's empty-text check does not apply unless the user deletes it.
  */
 private void showQuoteDialog(JSONObject c){String quote="引用："+c.optString("body")+"\n\n";EditText input=new EditText(this);input.setText(quote);input.setSelection(input.length());input.setHint("写下回复");input.setMinLines(4);input.setTextColor(getResources().getColor(R.color.text));input.setBackgroundResource(R.drawable.bg_input);new android.app.AlertDialog.Builder(this).setTitle("引用回复").setView(input).setPositiveButton("发送",(d,w)->sendComment(input.getText().toString().trim(),c.optInt("id"))).setNegativeButton("取消",null).show();}
 /**
  * The edited body is trimmed and sent through communityBody. Success reloads the detail, so the
  * new text appears only after the refetch.
  */
 private void editCommentDialog(JSONObject c){EditText input=new EditText(this);input.setText(c.optString("body"));input.setSelection(input.length());input.setMinLines(3);input.setTextColor(getResources().getColor(R.color.text));input.setBackgroundResource(R.drawable.bg_input);new android.app.AlertDialog.Builder(this).setTitle("修改评论").setView(input).setPositiveButton("保存",(d,w)->{try{JSONObject o=new JSONObject();o.put("action","comment_edit");o.put("comment_id",c.optInt("id"));o.put("body",input.getText().toString().trim());communityBody(o);}catch(Exception ignored){}}).setNegativeButton("取消",null).show();}
 /**
  * Deletion runs only after confirmation; the dialog text warns that replies below are removed as
  * well.
  */
 private void confirmDeleteComment(int id){new android.app.AlertDialog.Builder(this).setTitle("删除评论").setMessage("确定删除这条评论吗？其下方回复也会一并删除。").setNegativeButton("取消",null).setPositiveButton("删除",(d,w)->deleteComment(id)).show();}
 private void deleteComment(int id){communityAction("comment_delete","comment_id",id);}
 /**
  * `pin` is the target state taken from the menu label, not a toggle computed here.
  */
 private void pinComment(int id,boolean pin){try{JSONObject o=new JSONObject();o.put("action","comment_pin");o.put("comment_id",id);o.put("pinned",pin);communityBody(o);}catch(Exception ignored){}}
 /**
  * Request code for the document picker; it must differ from the two SDK share codes handled first
  * in onActivityResult.
  */
 private static final int PICK_POST_ATTACHMENT=801;
 /**
  * The size suffix is shown only when "size" read as an int is positive; for example, 1536 gives "
  * · 1.5 KB". Tapping a box opens video kinds in VideoPlayerActivity and everything else as an
  * external URL, and an empty url does nothing. When canEdit is true, a long press offers open,
  * which calls performClick on the same box, or delete.
  */
 private void renderAttachments(JSONArray items,boolean canEdit){if(items==null||items.length()==0)return;TextView t=UiUtil.text(this,"附件（"+items.length()+"）",17,getResources().getColor(R.color.text));t.setTypeface(null,Typeface.BOLD);content.addView(t,marginParams(14));for(int i=0;i<items.length();i++){JSONObject a=items.optJSONObject(i);if(a==null)continue;LinearLayout box=UiUtil.card(this);String kind=a.optString("kind"),size=a.optInt("size")>0?" · "+humanSize(a.optLong("size")):"";TextView name=UiUtil.text(this,("video".equals(kind)?"视频 · ":"附件 · ")+a.optString("name","附件")+size,14,getResources().getColor(R.color.text));box.addView(name);TextView hint=UiUtil.text(this,"video".equals(kind)?"点击播放视频":"点击打开或下载附件",12,getResources().getColor(R.color.muted));hint.setPadding(0,UiUtil.dp(this,4),0,0);box.addView(hint);box.setOnClickListener(v->{String url=a.optString("url");if(url.length()==0)return;if("video".equals(a.optString("kind"))){Intent intent=new Intent(this,VideoPlayerActivity.class);intent.putExtra("video_url",url);intent.putExtra("video_name",a.optString("name","帖子视频"));startActivity(intent);}else UiUtil.openExternalUrl(this,url);});if(canEdit)box.setOnLongClickListener(v->{new android.app.AlertDialog.Builder(this).setTitle("附件操作").setItems(new String[]{"打开","删除附件"},(d,w)->{if(w==0)box.performClick();else communityAction("attachment_delete","attachment_id",a.optInt("id"));}).show();return true;});content.addView(box,marginParams(7));}}
 /**
  * Units are base 1024 with one decimal place in US format. For example, 512 gives "512 B", 1536
  * gives "1.5 KB", and 5242880 gives "5.0 MB".
  */
 private String humanSize(long bytes){if(bytes<1024)return bytes+" B";if(bytes<1024*1024)return String.format(Locale.US,"%.1f KB",bytes/1024.0);return String.format(Locale.US,"%.1f MB",bytes/(1024.0*1024.0));}
 /**
  * Does nothing before the first render. The result arrives in EditHistoryRenderTask, which clears
  * the spinner.
  */
 private void showEditHistory(){if(currentPost==null)return;setLoading(true);new Thread(new EditHistoryLoadTask()).start();}
  /**
   * All tags go into a single horizontal row, and each chip opens V4ListActivity with type "topic"
   * and the raw tag text.
   */
  private void renderTags(JSONArray tags){ if(tags==null||tags.length()==0)return; LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); for(int i=0;i<tags.length();i++){String tag=tags.optString(i); TextView chip=UiUtil.text(this,"#"+tag,13,getResources().getColor(R.color.accent)); chip.setPadding(UiUtil.dp(this,10),UiUtil.dp(this,7),UiUtil.dp(this,10),UiUtil.dp(this,7)); chip.setBackgroundResource(R.drawable.bg_chip); chip.setOnClickListener(v->V4ListActivity.open(this,"topic",tag)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,UiUtil.dp(this,9),UiUtil.dp(this,6),0); row.addView(chip,p);} content.addView(row);}
  /**
   * Every option is tappable. The login check runs first, then a closed poll only shows a toast. A
   * multiple-choice poll opens the checklist dialog, while a single-choice poll votes for the
   * tapped option at once. The percent is printed as optDouble returns it, with no rounding.
   */
  private void renderPoll(JSONObject poll){ if(poll==null)return; LinearLayout box=UiUtil.card(this); TextView q=UiUtil.text(this,"投票 · "+poll.optString("question"),18,getResources().getColor(R.color.text)); q.setTypeface(null,Typeface.BOLD); box.addView(q); JSONArray options=poll.optJSONArray("options"); if(options!=null)for(int i=0;i<options.length();i++){JSONObject o=options.optJSONObject(i); if(o==null)continue; TextView opt=UiUtil.text(this,(o.optBoolean("selected")?"已选 · ":"")+o.optString("text")+"   "+o.optInt("count")+"票 · "+o.optDouble("percent")+"%",15,getResources().getColor(o.optBoolean("selected")?R.color.accent:R.color.text)); opt.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,11),UiUtil.dp(this,12),UiUtil.dp(this,11)); opt.setBackgroundResource(R.drawable.bg_chip); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,UiUtil.dp(this,6),0,0); box.addView(opt,p); opt.setOnClickListener(v->{if(!UiUtil.requireLoginForPost(this,session,postId,"登录后才能参与投票"))return; if(poll.optBoolean("closed")){Toast.makeText(this,"投票已结束",Toast.LENGTH_SHORT).show();return;} if(poll.optBoolean("multiple"))showMultiVote(poll);else vote(new int[]{o.optInt("id")});});} box.addView(UiUtil.text(this,"共 "+poll.optInt("total_votes")+" 票"+(poll.optBoolean("multiple")?" · 可多选":"")+(poll.optBoolean("anonymous")?" · 匿名":""),12,getResources().getColor(R.color.muted))); content.addView(box,marginParams(14)); }
  /**
   * The checked array is preloaded from each option's "selected" flag and mutated by the dialog.
   * Pressing vote with nothing checked sends nothing. Otherwise the ids of the checked options are
   * collected in order; for example, checks at indexes 0 and 2 send those two option ids.
   */
  private void showMultiVote(JSONObject poll){JSONArray options=poll.optJSONArray("options"); if(options==null)return; String[]items=new String[options.length()]; boolean[]checked=new boolean[options.length()]; for(int i=0;i<options.length();i++){JSONObject o=options.optJSONObject(i); items[i]=o==null?"":o.optString("text"); checked[i]=o!=null&&o.optBoolean("selected");} new android.app.AlertDialog.Builder(this).setTitle(poll.optString("question")).setMultiChoiceItems(items,checked,(d,w,c)->checked[w]=c).setPositiveButton("投票",(d,w)->{int count=0;for(boolean b:checked)if(b)count++;if(count==0)return;int[]ids=new int[count];int k=0;for(int i=0;i<checked.length;i++)if(checked[i])ids[k++]=options.optJSONObject(i).optInt("id");vote(ids);}).setNegativeButton("取消",null).show();}
  /**
   * Sends the full set of chosen option ids as a JSON array together with the post id.
   */
  private void vote(int[]ids){try{JSONObject o=new JSONObject();o.put("action","vote");o.put("post_id",postId);JSONArray a=new JSONArray();for(int id:ids)a.put(id);o.put("option_ids",a);communityBody(o);}catch(Exception ignored){}}
  /**
   * Requires login and a rendered post. Authors who can edit see eight actions, and others see
   * four. Labels are matched exactly, and blocking runs only when the post has an author.
   */
  private void showPostMenu(){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后才能使用帖子操作")||currentPost==null)return;boolean canEdit=currentPost.optBoolean("can_edit");JSONObject author=currentPost.optJSONObject("author");String[]items=canEdit?new String[]{"分享帖子","编辑帖子","编辑历史","添加附件/视频","删除到回收站","设置收藏夹与备注","举报帖子","屏蔽作者"}:new String[]{"分享帖子","设置收藏夹与备注","举报帖子","屏蔽作者"};new android.app.AlertDialog.Builder(this).setTitle("帖子操作").setItems(items,(d,w)->{String action=items[w];if("分享帖子".equals(action))sharePost();else if("编辑帖子".equals(action))editPostDialog();else if("编辑历史".equals(action))showEditHistory();else if("添加附件/视频".equals(action))pickPostAttachment();else if("删除到回收站".equals(action))confirmDeletePost();else if("设置收藏夹与备注".equals(action))bookmarkFolderDialog();else if("举报帖子".equals(action))reportDialog();else if("屏蔽作者".equals(action)&&author!=null)communityAction("block","user_id",author.optInt("id"));}).show();}
  /**
   * Shared factory for dialog text fields with the app's input background and 12dp by 8dp padding.
   */
  private EditText dialogInput(String value,String hint,int lines){EditText e=new EditText(this);e.setText(value);e.setHint(hint);e.setMinLines(lines);e.setTextColor(getResources().getColor(R.color.text));e.setHintTextColor(getResources().getColor(R.color.muted));e.setBackgroundResource(R.drawable.bg_input);e.setPadding(UiUtil.dp(this,12),UiUtil.dp(this,8),UiUtil.dp(this,12),UiUtil.dp(this,8));return e;}
  /**
   * Accepts any MIME type and asks for a persistable read grant. onActivityResult takes that
   * grant, ignoring failures, and passes the Uri to uploadPostAttachment only when the result is
   * OK and carries data.
   */
  private void pickPostAttachment(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.setType("*/*");i.addCategory(Intent.CATEGORY_OPENABLE);i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);startActivityForResult(i,PICK_POST_ATTACHMENT);}
  // 10103 and 11103 are the QQ SDK share request codes
  @Override protected void onActivityResult(int r,int res,Intent d){super.onActivityResult(r,res,d);if((r==10103||r==11103)){try{Tencent.onActivityResultData(r,res,d,qqShareListener);}catch(Throwable ignore){}return;}if(r!=PICK_POST_ATTACHMENT||res!=RESULT_OK||d==null||d.getData()==null)return;Uri uri=d.getData();try{getContentResolver().takePersistableUriPermission(uri,d.getFlags()&Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignore){}uploadPostAttachment(uri);}
  /**
   * Skipped while a detail or comment-page fetch is running. AttachmentUploadTask chooses video or
   * file upload from the resolver's MIME type.
   */
  private void uploadPostAttachment(Uri uri){if(loading)return;setLoading(true);new Thread(new AttachmentUploadTask(uri)).start();}
  /**
   * Only reachable from showPostMenu, which has already checked that currentPost is set. Tags are
   * edited as a comma-joined string and sent untrimmed as one string, not as an array.
   */
  private void editPostDialog(){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(UiUtil.dp(this,20),0,UiUtil.dp(this,20),0);EditText title=dialogInput(currentPost.optString("title"),"标题",1);EditText text=dialogInput(currentPost.optString("text"),"正文",5);EditText tags=dialogInput(join(currentPost.optJSONArray("tags"),","),"话题标签",1);box.addView(title);box.addView(text);box.addView(tags);new android.app.AlertDialog.Builder(this).setTitle("编辑帖子").setView(box).setPositiveButton("保存",(d,w)->{try{JSONObject o=new JSONObject();o.put("action","update_post");o.put("post_id",postId);o.put("title",title.getText().toString().trim());o.put("body",text.getText().toString().trim());o.put("tags",tags.getText().toString());communityBody(o);}catch(Exception ignored){}}).setNegativeButton("取消",null).show();}
  /**
   * For example, ["a","b"] joined with "," gives "a,b"; a null array gives an empty string.
   */
  private String join(JSONArray a,String sep){if(a==null)return "";StringBuilder b=new StringBuilder();for(int i=0;i<a.length();i++){if(i>0)b.append(sep);b.append(a.optString(i));}return b.toString();}
  /**
   * On success CommunityActionDoneTask finishes the activity for delete_post instead of reloading.
   */
  private void confirmDeletePost(){new android.app.AlertDialog.Builder(this).setTitle("删除帖子").setMessage("帖子会移入回收站，可从功能中心恢复。").setPositiveButton("删除",(d,w)->communityAction("delete_post","post_id",postId)).setNegativeButton("取消",null).show();}
  /**
   * Also reachable by long-pressing bookmark before the detail has loaded, in which case
   * currentPost is null and the fields start with the default folder name and an empty note.
   */
  private void bookmarkFolderDialog(){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后才能设置收藏夹"))return;LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(UiUtil.dp(this,20),0,UiUtil.dp(this,20),0);EditText folder=dialogInput(currentPost==null?"默认收藏夹":currentPost.optString("bookmark_folder","默认收藏夹"),"收藏夹名称",1);EditText note=dialogInput(currentPost==null?"":currentPost.optString("bookmark_note"),"收藏备注",3);box.addView(folder);box.addView(note);new android.app.AlertDialog.Builder(this).setTitle("收藏分类与备注").setView(box).setPositiveButton("保存",(d,w)->{try{JSONObject o=new JSONObject();o.put("action","bookmark_meta");o.put("post_id",postId);o.put("folder",folder.getText().toString().trim());o.put("note",note.getText().toString().trim());communityBody(o);}catch(Exception ignored){}}).setNegativeButton("取消",null).show();}
  /**
   * Reports the post itself; the single field fills both reason and details.
   */
  private void reportDialog(){EditText reason=dialogInput("","举报原因和补充说明",4);new android.app.AlertDialog.Builder(this).setTitle("举报帖子").setView(reason).setPositiveButton("提交",(d,w)->{try{JSONObject o=new JSONObject();o.put("action","report");o.put("target_type","post");o.put("target_id",postId);o.put("reason",reason.getText().toString().trim());o.put("details",reason.getText().toString().trim());communityBody(o);}catch(Exception ignored){}}).setNegativeButton("取消",null).show();}
  /**
   * Builds a body with one action and one key/value pair; a JSON failure silently skips the
   * request.
   */
  private void communityAction(String action,String key,Object value){try{JSONObject o=new JSONObject();o.put("action",action);o.put(key,value);communityBody(o);}catch(Exception ignored){}}
  /**
   * The single path to community_v4.php: login is required, and calls are dropped while a fetch is
   * running. CommunityActionDoneTask then shows the server message and reloads, or finishes for
   * delete_post.
   */
  private void communityBody(JSONObject body){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后才能进行此操作")||loading)return;setLoading(true);new Thread(new CommunityActionTask(body)).start();}
  /**
   * The marker is tagged "comment_end", so calling this again when it is already the last child
   * adds no second copy. An empty container gets no marker.
   */
  private void showCommentEnd(){if(commentsContainer==null||commentsContainer.getChildCount()==0)return;View last=commentsContainer.getChildAt(commentsContainer.getChildCount()-1);if(last!=null&&"comment_end".equals(last.getTag()))return;TextView end=UiUtil.text(this,"已加载全部评论",12,getResources().getColor(R.color.muted));end.setTag("comment_end");end.setGravity(Gravity.CENTER);end.setPadding(0,UiUtil.dp(this,14),0,UiUtil.dp(this,24));commentsContainer.addView(end);}
  // Makes http(s) links clickable, leaving trailing punctuation outside the link
  private void autoFillIfNeeded(){scroll.post(new AutoFillTask());}private TextView linkedText(String raw,int sp){TextView view=UiUtil.text(this,"",sp,getResources().getColor(R.color.text));SpannableString sp2=new SpannableString(raw);Matcher m=Pattern.compile("https?://[^\\s\\u3000<>]+",Pattern.CASE_INSENSITIVE).matcher(raw);while(m.find()){int s=m.start();int e=m.end();while(e>s&&".,;:!?，。；：！？)]}）】".indexOf(raw.charAt(e-1))>=0)e--;if(e<=s)continue;final String u=raw.substring(s,e);sp2.setSpan(new ClickableSpan(){public void onClick(View w){UiUtil.showUrlOptions(PostDetailActivity.this,u);}},s,e,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);}view.setText(sp2);view.setMovementMethod(LinkMovementMethod.getInstance());view.setHighlightColor(Color.TRANSPARENT);return view;}private LinearLayout.LayoutParams marginParams(int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.setMargins(0,UiUtil.dp(this,top),0,0);return p;}
 /**
  * The server toggles the like; the screen refreshes through loadDetail(false) instead of flipping
  * the count locally.
  */
 private void toggleLike(){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后才能点赞")||loading)return; setLoading(true);new Thread(new LikePostTask()).start();}
 /**
  * Tapping toggles the bookmark; a long press on the same button opens the folder and note dialog
  * instead.
  */
 private void toggleBookmark(){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后才能收藏")||loading)return; setLoading(true);new Thread(new BookmarkPostTask()).start();}
 /**
  * Requires a rendered post, because shareTitle is empty until renderBase. The share link is
  * created on the server before the target dialog opens.
  */
 private void sharePost(){if(!UiUtil.requireLoginForPost(this,session,postId,"登录后才能分享帖子")||shareTitle.length()==0||loading)return; setLoading(true);new Thread(new SharePostTask()).start();}
 /**
  * Index 0 sends a card through the SDK, and any other choice goes to the system chooser with the
  * optional app deep link.
  */
 private void showShareTargetDialog(final String url,final String appLink){new android.app.AlertDialog.Builder(this).setTitle("分享帖子").setItems(new String[]{"QQ卡片分享","其他应用分享"},(d,idx)->{if(idx==0)sharePostToQq(url);else sharePostSystem(url,appLink);}).setNegativeButton("取消",null).show();}
 /**
  * The SDK instance is created lazily and cached in qqTencent. The permission flag is set before
  * createInstance, and any Throwable resets the instance and reports failure. Results come back
  * through onActivityResult into qqShareListener.
  */
 private final IUiListener qqShareListener=new QqShareListener();private boolean ensureQqShare(){if(qqTencent!=null)return true;try{Tencent.setIsPermissionGranted(true);qqTencent=Tencent.createInstance(QQ_APP_ID,getApplicationContext());return qqTencent!=null;}catch(Throwable t){qqTencent=null;return false;}}
 /**
  * Falls back to the system chooser when the app is not installed or the SDK throws. The title is
  * cut to 36 characters and the summary to 100, and the image URL comes from shareImageUrl.
  */
 private void sharePostToQq(String shareUrl){try{if(!ensureQqShare()){Toast.makeText(this,"QQ分享组件初始化失败",Toast.LENGTH_LONG).show();return;}if(!qqTencent.isQQInstalled(this)){Toast.makeText(this,"未检测到手机QQ，已打开系统分享",Toast.LENGTH_SHORT).show();sharePostSystem(shareUrl,"");return;}Bundle params=new Bundle();params.putInt("req_type",1);params.putString("title",qqText(shareTitle,36));params.putString("summary",qqText(shareSummary(),100));params.putString("targetUrl",shareUrl);params.putString("imageUrl",shareImageUrl());params.putString("appName","帖信社区");qqTencent.shareToQQ(this,params,qqShareListener);}catch(Throwable t){Toast.makeText(this,"QQ卡片分享失败，已切换系统分享",Toast.LENGTH_LONG).show();sharePostSystem(shareUrl,"");}}
 /**
  * createShareCard renders a PNG into the cache; when it returns null the intent falls back to
  * text/plain. The stream Uri is built from the file name under a fixed authority, with a read
  * grant. The card reuses "post_<id>.png", so each share overwrites the previous card for this
  * post.
  */
 private void sharePostSystem(String shareUrl,String appLink){ try{ File png=createShareCard(shareUrl); Intent intent=new Intent(Intent.ACTION_SEND); String text=shareTitle+"\n"+shareUrl+(appLink==null||appLink.length()==0?"":"\n"+appLink)+"\n\n来自帖信社区"; if(png!=null&&png.isFile()){ intent.setType("image/png"); intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.ixronor.app.updatefiles/share/"+png.getName())); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); }else intent.setType("text/plain"); intent.putExtra(Intent.EXTRA_SUBJECT,shareTitle); intent.putExtra(Intent.EXTRA_TEXT,text); startActivity(Intent.createChooser(intent,"分享帖子")); }catch(Throwable t){Toast.makeText(this,"分享失败",Toast.LENGTH_LONG).show();}}
 /**
  * URLs are replaced by spaces and runs of whitespace collapsed, so a body that is only links
  * becomes empty. It then falls back to a sentence naming the author, or a generic user label.
  */
 private String shareSummary(){String body=shareBody==null?"":shareBody;body=body.replaceAll("https?://\\S+"," ").replaceAll("\\s+"," ").trim();if(body.length()==0){JSONObject author=currentPost==null?null:currentPost.optJSONObject("author");String name=author==null?"社区用户":author.optString("nickname",author.optString("username","社区用户"));body="来自"+name+"的帖信社区帖子";}return body;}
 /**
  * Without an image, the site logo is used. A path starting with "/" is joined after SITE_URL
  * minus its final character, which avoids a doubled slash when that character is "/". Other
  * relative paths are appended to SITE_URL, and absolute http(s) URLs are returned unchanged.
  */
 private String shareImageUrl(){String img=ApiConfig.secureSiteUrl(UiUtil.firstPostImageUrl(currentPost));if(img==null||img.length()==0)return ApiConfig.SITE_URL+"assets/tiexin-logo.png";if(img.startsWith("/"))return (ApiConfig.SITE_URL.substring(0,ApiConfig.SITE_URL.length()-1))+img;if(!img.startsWith("http://")&&!img.startsWith("https://"))return ApiConfig.SITE_URL+img;return img;}
 /**
  * Keeps max-1 characters and adds an ellipsis, so the result is exactly max long. For example, a
  * 40-character title with max 36 becomes 35 characters plus "…". Math.max(1, ...) keeps at least
  * one character for tiny limits.
  */
 private String qqText(String value,int max){String s=value==null?"":value.trim();if(s.length()>max)s=s.substring(0,Math.max(1,max-1))+"…";return s;}
 /**
  * A parent id of 0 means a top-level comment; a positive id makes the hint and title name the
  * reply target. The text is trimmed before sending.
  */
 private void showCommentDialog(int parent,String name){if(!UiUtil.requireLoginForPost(this,session,postId,"登录或注册后即可评论"))return;EditText input=new EditText(this); input.setHint(parent>0?"回复 "+name:"写下评论"); input.setMinLines(3); input.setMaxLines(6); input.setTextColor(getResources().getColor(R.color.text)); input.setHintTextColor(getResources().getColor(R.color.muted)); input.setBackgroundResource(R.drawable.bg_input); input.setPadding(UiUtil.dp(this,14),UiUtil.dp(this,12),UiUtil.dp(this,14),UiUtil.dp(this,12)); new android.app.AlertDialog.Builder(this).setTitle(parent>0?"回复评论":"评论帖子").setView(input).setNegativeButton("取消",null).setPositiveButton("发送",(d,w)->sendComment(input.getText().toString().trim(),parent)).show();}
 /**
  * Empty text, a missing login or a running fetch drop the request silently.
  */
 private void sendComment(String text,int parent){if(!UiUtil.requireLoginForPost(this,session,postId,"登录或注册后即可评论")||text.length()==0||loading)return; setLoading(true);new Thread(new SendCommentTask(text,parent)).start();}
 /**
  * Share is enabled only once a title exists, and manage only once a post has rendered, so
  * clearing the spinner never enables them early.
  */
 private void setLoading(boolean value){progress.setVisibility(value?View.VISIBLE:View.GONE); likeButton.setEnabled(!value); bookmarkButton.setEnabled(!value); commentButton.setEnabled(!value); if(composerButton!=null)composerButton.setEnabled(!value); shareButton.setEnabled(!value&&shareTitle.length()>0); manageButton.setEnabled(!value&&currentPost!=null);}

 /**
  * App id passed to Tencent.createInstance.
  */
 private static final String QQ_APP_ID="YOUR_QQ_APP_ID";
 /**
  * Cached SDK instance, null until ensureQqShare succeeds.
  */
 private Tencent qqTencent;

 /**
  * Throws, and so shows the error state, when the response has no "item" or its id is not
  * positive. Pagination and related posts are optional and passed through as they are, possibly
  * null.
  */
 class DetailLoadTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;private final boolean record;DetailLoadTask(boolean record){this.record=record;}@Override public void run(){try{JSONObject data=ApiClient.get(owner.detailUrl(1,record),owner.session.token());JSONObject post=data.optJSONObject("item");if(post==null||post.optInt("id",0)<=0)throw new Exception("帖子数据不完整");JSONObject pg=data.optJSONObject("comment_pagination");JSONArray related=data.optJSONArray("related");owner.runOnUiThread(new DetailRenderTask(related,post,pg));}catch(Exception e){owner.runOnUiThread(new DetailErrorTask(e));}}
   /**
    * Runs on the UI thread with the page-1 post, its pagination and the related list.
    */
   class DetailRenderTask implements Runnable{private final DetailLoadTask loadTask=DetailLoadTask.this;private final JSONArray related;private final JSONObject post;private final JSONObject pg;DetailRenderTask(JSONArray related,JSONObject post,JSONObject pg){this.related=related;this.post=post;this.pg=pg;}@Override public void run(){
    // The order matters. relatedItems must be set before renderBase reads it, renderBase must
    // create commentsContainer before appendComments, and updateCommentPage must run before
    // appendComments so the end marker reflects this page. autoFillIfNeeded then pulls page 2 if
    // the screen is not yet full.
    loadTask.owner.loading=false;loadTask.owner.setLoading(false);loadTask.owner.relatedItems=related;loadTask.owner.renderBase(post);loadTask.owner.updateCommentPage(pg,1);loadTask.owner.appendComments(post.optJSONArray("comments"),false);loadTask.owner.autoFillIfNeeded();
   }}
   /**
    * Clears both the flag and the spinner first, so a retry is possible.
    */
   class DetailErrorTask implements Runnable{private final DetailLoadTask loadTask=DetailLoadTask.this;private final Exception e;DetailErrorTask(Exception e){this.e=e;}@Override public void run(){
    // If handleApiError deals with the exception, the current content stays. Otherwise share and
    // manage are disabled and the content area is replaced with an empty state whose button
    // retries.
    loadTask.owner.loading=false;loadTask.owner.setLoading(false);if(UiUtil.handleApiError(loadTask.owner,loadTask.owner.session,e))return;loadTask.owner.shareButton.setEnabled(false);loadTask.owner.manageButton.setEnabled(false);UiStateViews.replace(loadTask.owner.content,R.drawable.img_holder_empty_style2,"帖子暂不可用","帖子资源为空、返回格式不正确或已经失效。","重新加载",new DetailRetryListener(this));
   }
    /**
     * A retry reloads without recording a view.
     */
    class DetailRetryListener implements View.OnClickListener{private final DetailErrorTask errorTask;DetailRetryListener(DetailErrorTask errorTask){this.errorTask=errorTask;}@Override public void onClick(View v){errorTask.loadTask.owner.loadDetail(false);}}}
  }
 /**
  * Fetches the requested page without recording a view. getJSONObject throws when "item" is
  * missing, which routes to the error task.
  */
 class CommentPageLoadTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;private final int requestPage;CommentPageLoadTask(int requestPage){this.requestPage=requestPage;}@Override public void run(){try{JSONObject data=ApiClient.get(owner.detailUrl(requestPage,false),owner.session.token());JSONObject post=data.getJSONObject("item");JSONObject pg=data.optJSONObject("comment_pagination");owner.runOnUiThread(new CommentPageRenderTask(pg,requestPage,post));}catch(Exception e){owner.runOnUiThread(new CommentPageErrorTask(e));}}
  /**
   * Runs on the UI thread with the fetched page, its pagination and the post object.
   */
  class CommentPageRenderTask implements Runnable{private final CommentPageLoadTask loadTask=CommentPageLoadTask.this;private final JSONObject pg;private final int requestPage;private final JSONObject post;CommentPageRenderTask(JSONObject pg,int requestPage,JSONObject post){this.pg=pg;this.requestPage=requestPage;this.post=post;}@Override public void run(){
   // Hides only the spinner, matching loadMoreComments, then appends. autoFillIfNeeded chains
   // another page while the content is still shorter than the viewport plus 80dp.
   loadTask.owner.loading=false;loadTask.owner.progress.setVisibility(View.GONE);loadTask.owner.updateCommentPage(pg,requestPage);loadTask.owner.appendComments(post.optJSONArray("comments"),true);loadTask.owner.autoFillIfNeeded();
  }}
  /**
   * commentPage was not advanced, so the next scroll or auto-fill asks for the same page again.
   */
  class CommentPageErrorTask implements Runnable{private final CommentPageLoadTask loadTask=CommentPageLoadTask.this;private final Exception e;CommentPageErrorTask(Exception e){this.e=e;}@Override public void run(){loadTask.owner.loading=false;loadTask.owner.progress.setVisibility(View.GONE);if(!UiUtil.handleApiError(loadTask.owner,loadTask.owner.session,e))Toast.makeText(loadTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
  /**
   * Posts a follow action for the author id. The reply's "following" value is the new state.
   */
  class FollowTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;private final int uid;private final JSONObject a;private final TextView btn;FollowTask(int uid,JSONObject a,TextView btn){this.uid=uid;this.a=a;this.btn=btn;}@Override public void run(){try{JSONObject body=new JSONObject();body.put("action","follow");body.put("user_id",uid);JSONObject data=ApiClient.postJson("profile_v53.php",body,owner.session.token());owner.runOnUiThread(new FollowDoneTask(data,a,btn));}catch(Exception e){owner.runOnUiThread(new FollowErrorTask(btn,e));}}
   /**
    * Writes the new state under both keys in the author JSON, so the object matches the button
    * label.
    */
   class FollowDoneTask implements Runnable{private final JSONObject data;private final JSONObject a;private final TextView btn;FollowDoneTask(JSONObject data,JSONObject a,TextView btn){this.data=data;this.a=a;this.btn=btn;}@Override public void run(){boolean following=data.optBoolean("following");try{a.put("following",following);a.put("followed_by_me",following);}catch(Exception ignored){}btn.setText(following?"已关注":"关注");btn.setEnabled(true);}}
   /**
    * Enables the button again so the user can retry.
    */
   class FollowErrorTask implements Runnable{private final FollowTask followTask=FollowTask.this;private final TextView btn;private final Exception e;FollowErrorTask(TextView btn,Exception e){this.btn=btn;this.e=e;}@Override public void run(){btn.setEnabled(true);if(!UiUtil.handleApiError(followTask.owner,followTask.owner.session,e))Toast.makeText(followTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
  /**
   * Sends a helpful action for this post. The reply's "state" object carries the updated count.
   */
  class HelpfulTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;private final TextView v;HelpfulTask(TextView v){this.v=v;}@Override public void run(){try{JSONObject body=new JSONObject();body.put("action","helpful");body.put("post_id",owner.postId);JSONObject data=ApiClient.postJson("ecosystem_v54.php",body,owner.session.token());owner.runOnUiThread(new HelpfulDoneTask(data,v));}catch(Exception e){owner.runOnUiThread(new HelpfulErrorTask(e));}}
   /**
    * Missing state shows a count of 0.
    */
   class HelpfulDoneTask implements Runnable{private final JSONObject data;private final TextView v;HelpfulDoneTask(JSONObject data,TextView v){this.data=data;this.v=v;}@Override public void run(){JSONObject s=data.optJSONObject("state");v.setText("有用 "+(s==null?0:s.optInt("count")));}}
   /**
    * Unlike the other tasks, this one shows the error text directly without calling
    * handleApiError.
    */
   class HelpfulErrorTask implements Runnable{private final HelpfulTask helpfulTask=HelpfulTask.this;private final Exception e;HelpfulErrorTask(Exception e){this.e=e;}@Override public void run(){Toast.makeText(helpfulTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
 /**
  * Any exception is ignored, so a failure shows nothing at all.
  */
 class HidePostTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;@Override public void run(){try{JSONObject body=new JSONObject();body.put("action","hide");body.put("type","post");body.put("value",String.valueOf(owner.postId));ApiClient.postJson("ecosystem_v54.php",body,owner.session.token());owner.runOnUiThread(new HidePostDoneTask());}catch(Exception ignored){}}
  /**
   * Confirmation toast, shown only after the request returned without throwing.
   */
  class HidePostDoneTask implements Runnable{private final HidePostTask hideTask=HidePostTask.this;@Override public void run(){Toast.makeText(hideTask.owner,"已减少此类内容推荐",Toast.LENGTH_SHORT).show();}}}
  /**
   * Fetches earlier versions of the post.
   */
  class EditHistoryLoadTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;@Override public void run(){try{JSONObject data=ApiClient.get("community_v4.php?action=post_edit_history&post_id="+owner.postId,owner.session.token());owner.runOnUiThread(new EditHistoryRenderTask(data));}catch(Exception e){owner.runOnUiThread(new EditHistoryErrorTask(e));}}
   /**
    * Labels combine captured_at and title, with a fallback title. Tapping a label opens that
    * version; an empty or missing list only shows a toast.
    */
   class EditHistoryRenderTask implements Runnable{private final EditHistoryLoadTask loadTask=EditHistoryLoadTask.this;private final JSONObject data;EditHistoryRenderTask(JSONObject data){this.data=data;}@Override public void run(){loadTask.owner.setLoading(false);JSONArray items=data.optJSONArray("items");if(items==null||items.length()==0){Toast.makeText(loadTask.owner,"这个帖子还没有旧版本",Toast.LENGTH_SHORT).show();return;}String[]labels=new String[items.length()];for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);labels[i]=item.optString("captured_at")+" · "+item.optString("title","旧版本");}new android.app.AlertDialog.Builder(loadTask.owner).setTitle("编辑历史").setItems(labels,new EditHistoryItemListener(items)).show();}
    /**
     * Shows the selected version's title and text together in a read-only dialog.
     */
    class EditHistoryItemListener implements android.content.DialogInterface.OnClickListener{private final EditHistoryRenderTask renderTask=EditHistoryRenderTask.this;private final JSONArray copy;EditHistoryItemListener(JSONArray copy){this.copy=copy;}@Override public void onClick(android.content.DialogInterface d,int which){JSONObject r=copy.optJSONObject(which);if(r==null)return;TextView body=UiUtil.text(renderTask.loadTask.owner,r.optString("title")+"\n\n"+r.optString("text"),15,renderTask.loadTask.owner.getResources().getColor(R.color.text));body.setPadding(UiUtil.dp(renderTask.loadTask.owner,20),UiUtil.dp(renderTask.loadTask.owner,12),UiUtil.dp(renderTask.loadTask.owner,20),UiUtil.dp(renderTask.loadTask.owner,12));new android.app.AlertDialog.Builder(renderTask.loadTask.owner).setTitle("历史版本").setView(body).setPositiveButton("关闭",null).show();}}}
   /**
    * Clears the spinner and shows the error text.
    */
   class EditHistoryErrorTask implements Runnable{private final EditHistoryLoadTask loadTask=EditHistoryLoadTask.this;private final Exception e;EditHistoryErrorTask(Exception e){this.e=e;}@Override public void run(){loadTask.owner.setLoading(false);Toast.makeText(loadTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
  /**
   * A MIME type starting with "video/", compared in lower case, sends kind "video" through the
   * video upload. A null or other type sends kind "file" with the part name "file".
   */
  class AttachmentUploadTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;private final Uri uri;AttachmentUploadTask(Uri uri){this.uri=uri;}@Override public void run(){try{Map<String,String>fields=new HashMap<>();fields.put("post_id",String.valueOf(owner.postId));String type=owner.getContentResolver().getType(uri);if(type!=null&&type.toLowerCase().startsWith("video/")){fields.put("kind","video");ApiClient.postMultipartVideo("post_attachment.php",owner.getContentResolver(),uri,fields,owner.session.token());}else{fields.put("kind","file");ApiClient.postMultipartFile("post_attachment.php",owner.getContentResolver(),uri,"file",fields,owner.session.token());}owner.runOnUiThread(new AttachmentUploadDoneTask());}catch(Exception e){owner.runOnUiThread(new AttachmentUploadErrorTask(e));}}
   /**
    * Reloads so the new attachment appears in the list.
    */
   class AttachmentUploadDoneTask implements Runnable{private final AttachmentUploadTask uploadTask=AttachmentUploadTask.this;@Override public void run(){uploadTask.owner.setLoading(false);Toast.makeText(uploadTask.owner,"附件已添加",Toast.LENGTH_SHORT).show();uploadTask.owner.loadDetail(false);}}
   /**
    * Clears the spinner and shows the error text.
    */
   class AttachmentUploadErrorTask implements Runnable{private final AttachmentUploadTask uploadTask=AttachmentUploadTask.this;private final Exception e;AttachmentUploadErrorTask(Exception e){this.e=e;}@Override public void run(){uploadTask.owner.setLoading(false);Toast.makeText(uploadTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
 /**
  * Posts the prepared body to community_v4.php. The body travels on to the done task so the action
  * name can be checked there.
  */
 class CommunityActionTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;private final JSONObject body;CommunityActionTask(JSONObject body){this.body=body;}@Override public void run(){try{JSONObject data=ApiClient.postJson("community_v4.php",body,owner.session.token());owner.runOnUiThread(new CommunityActionDoneTask(data,body));}catch(Exception e){owner.runOnUiThread(new CommunityActionErrorTask(e));}}
  /**
   * Shows the server's message or a default. It finishes the screen after delete_post and reloads
   * for every other action.
   */
  class CommunityActionDoneTask implements Runnable{private final CommunityActionTask actionTask=CommunityActionTask.this;private final JSONObject data;private final JSONObject body;CommunityActionDoneTask(JSONObject data,JSONObject body){this.data=data;this.body=body;}@Override public void run(){actionTask.owner.setLoading(false);Toast.makeText(actionTask.owner,data.optString("message","操作成功"),Toast.LENGTH_SHORT).show();if("delete_post".equals(body.optString("action")))actionTask.owner.finish();else actionTask.owner.loadDetail(false);}}
  /**
   * Clears the spinner; the screen keeps its current content.
   */
  class CommunityActionErrorTask implements Runnable{private final CommunityActionTask actionTask=CommunityActionTask.this;private final Exception e;CommunityActionErrorTask(Exception e){this.e=e;}@Override public void run(){actionTask.owner.setLoading(false);if(!UiUtil.handleApiError(actionTask.owner,actionTask.owner.session,e))Toast.makeText(actionTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
 // Loads more comments right away when the content does not fill the screen
 class AutoFillTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;@Override public void run(){if(!owner.loading&&owner.commentHasMore&&owner.scroll.getChildCount()!=0&&owner.scroll.getChildAt(0).getMeasuredHeight()<=owner.scroll.getHeight()+UiUtil.dp(owner,80))owner.loadMoreComments();}}
 /**
  * The like endpoint takes the post id under the key "moment_id".
  */
 class LikePostTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;@Override public void run(){try{JSONObject body=new JSONObject();body.put("moment_id",owner.postId);ApiClient.postJson("moment_like.php",body,owner.session.token());owner.runOnUiThread(new LikePostDoneTask());}catch(Exception e){owner.runOnUiThread(new LikePostErrorTask(e));}}
  /**
   * Reloads to show the new like count and tint.
   */
  class LikePostDoneTask implements Runnable{private final LikePostTask likeTask=LikePostTask.this;@Override public void run(){likeTask.owner.setLoading(false);likeTask.owner.loadDetail(false);}}
  /**
   * Clears the spinner; the like state is left as it was.
   */
  class LikePostErrorTask implements Runnable{private final LikePostTask likeTask=LikePostTask.this;private final Exception e;LikePostErrorTask(Exception e){this.e=e;}@Override public void run(){likeTask.owner.setLoading(false);if(!UiUtil.handleApiError(likeTask.owner,likeTask.owner.session,e))Toast.makeText(likeTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
 /**
  * The server toggles the bookmark and may return a message.
  */
 class BookmarkPostTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;@Override public void run(){try{JSONObject body=new JSONObject();body.put("post_id",owner.postId);JSONObject data=ApiClient.postJson("post_bookmark.php",body,owner.session.token());owner.runOnUiThread(new BookmarkPostDoneTask(data));}catch(Exception e){owner.runOnUiThread(new BookmarkPostErrorTask(e));}}
  /**
   * Shows the server message or a default, then reloads.
   */
  class BookmarkPostDoneTask implements Runnable{private final BookmarkPostTask bookmarkTask=BookmarkPostTask.this;private final JSONObject data;BookmarkPostDoneTask(JSONObject data){this.data=data;}@Override public void run(){bookmarkTask.owner.setLoading(false);Toast.makeText(bookmarkTask.owner,data.optString("message","收藏状态已更新"),Toast.LENGTH_SHORT).show();bookmarkTask.owner.loadDetail(false);}}
  /**
   * Clears the spinner; the bookmark state is left as it was.
   */
  class BookmarkPostErrorTask implements Runnable{private final BookmarkPostTask bookmarkTask=BookmarkPostTask.this;private final Exception e;BookmarkPostErrorTask(Exception e){this.e=e;}@Override public void run(){bookmarkTask.owner.setLoading(false);if(!UiUtil.handleApiError(bookmarkTask.owner,bookmarkTask.owner.session,e))Toast.makeText(bookmarkTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
 /**
  * A missing share_url aborts with an error. The share-card request is optional: its failure
  * leaves the deep link empty and does not stop sharing.
  */
 class SharePostTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;@Override public void run(){try{JSONObject body=new JSONObject();body.put("post_id",owner.postId);JSONObject share=ApiClient.postJson("post_share_create.php",body,owner.session.token());String url=share.optString("share_url","");if(url.length()==0)throw new RuntimeException("服务器没有返回分享链接");JSONObject card=null;try{card=ApiClient.get("ecosystem_v54.php?action=share_card&post_id="+owner.postId,owner.session.token());}catch(Exception ignored){}String app=card==null?"":card.optString("deep_link","");owner.runOnUiThread(new SharePostDoneTask(url,app));}catch(Exception e){owner.runOnUiThread(new SharePostErrorTask(e));}}
  /**
   * Hands the link and the optional deep link to the target dialog.
   */
  class SharePostDoneTask implements Runnable{private final SharePostTask shareTask=SharePostTask.this;private final String url;private final String app;SharePostDoneTask(String url,String app){this.url=url;this.app=app;}@Override public void run(){shareTask.owner.setLoading(false);shareTask.owner.showShareTargetDialog(url,app);}}
  /**
   * Clears the spinner; no share dialog is shown.
   */
  class SharePostErrorTask implements Runnable{private final SharePostTask shareTask=SharePostTask.this;private final Exception e;SharePostErrorTask(Exception e){this.e=e;}@Override public void run(){shareTask.owner.setLoading(false);if(!UiUtil.handleApiError(shareTask.owner,shareTask.owner.session,e))Toast.makeText(shareTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
 /**
  * parent_comment_id is sent only for positive parents, so 0 posts a top-level comment. The post
  * id goes under "moment_id".
  */
 class SendCommentTask implements Runnable{private final PostDetailActivity owner=PostDetailActivity.this;private final String text;private final int parent;SendCommentTask(String text,int parent){this.text=text;this.parent=parent;}@Override public void run(){try{JSONObject body=new JSONObject();body.put("moment_id",owner.postId);body.put("body",text);if(parent>0)body.put("parent_comment_id",parent);ApiClient.postJson("moment_comment.php",body,owner.session.token());owner.runOnUiThread(new SendCommentDoneTask());}catch(Exception e){owner.runOnUiThread(new SendCommentErrorTask(e));}}
  /**
   * Reloads from page 1, which replaces any pages loaded so far.
   */
  class SendCommentDoneTask implements Runnable{private final SendCommentTask sendTask=SendCommentTask.this;@Override public void run(){sendTask.owner.setLoading(false);sendTask.owner.loadDetail(false);}}
  /**
   * Clears the spinner; the typed text is not kept after a failure.
   */
  class SendCommentErrorTask implements Runnable{private final SendCommentTask sendTask=SendCommentTask.this;private final Exception e;SendCommentErrorTask(Exception e){this.e=e;}@Override public void run(){sendTask.owner.setLoading(false);if(!UiUtil.handleApiError(sendTask.owner,sendTask.owner.session,e))Toast.makeText(sendTask.owner,UiUtil.safe(e),Toast.LENGTH_LONG).show();}}}
 /**
  * Turns SDK callbacks into toasts; a non-blank error message is trimmed and appended, and
  * warnings are ignored.
  */
 class QqShareListener implements IUiListener{private final PostDetailActivity owner=PostDetailActivity.this;@Override public void onComplete(Object response){Toast.makeText(owner,"已分享到QQ",Toast.LENGTH_SHORT).show();}@Override public void onError(UiError error){String msg="QQ分享失败";if(error!=null&&error.errorMessage!=null&&error.errorMessage.trim().length()>0)msg+="："+error.errorMessage.trim();Toast.makeText(owner,msg,Toast.LENGTH_LONG).show();}@Override public void onCancel(){Toast.makeText(owner,"已取消QQ分享",Toast.LENGTH_SHORT).show();}@Override public void onWarning(int code){}}
 // Draws a 1080x600 PNG preview card into the cache for system sharing
 private File createShareCard(String shareUrl){try{int w=1080,h=600;Bitmap bmp=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(bmp);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setColor(Color.WHITE);c.drawRect(0,0,w,h,p);p.setColor(getResources().getColor(R.color.accent));c.drawRect(0,0,18,h,p);Bitmap logo=BitmapFactory.decodeResource(getResources(),R.drawable.ic_logo);if(logo!=null){Rect src=new Rect(0,0,logo.getWidth(),logo.getHeight());Rect dst=new Rect(64,52,174,162);c.drawBitmap(logo,src,dst,p);}p.setColor(getResources().getColor(R.color.text));p.setTextSize(44);p.setFakeBoldText(true);c.drawText("帖信社区",198,112,p);p.setFakeBoldText(false);p.setColor(getResources().getColor(R.color.muted));p.setTextSize(25);c.drawText("把有用的资源和经验带给更多人",198,153,p);p.setColor(getResources().getColor(R.color.text));p.setTextSize(54);p.setFakeBoldText(true);drawWrapped(c,shareTitle,64,252,940,p,68,2);p.setFakeBoldText(false);JSONObject author=currentPost==null?null:currentPost.optJSONObject("author");String name=author==null?"社区用户":author.optString("nickname",author.optString("username","社区用户"));p.setColor(getResources().getColor(R.color.muted));p.setTextSize(28);c.drawText("作者："+name+"   浏览 "+(currentPost==null?0:currentPost.optInt("view_count"))+"   评论 "+(currentPost==null?0:currentPost.optInt("comment_count")),64,438,p);p.setColor(Color.parseColor("#F4F5F7"));c.drawRoundRect(64,478,1016,552,22,22,p);p.setColor(getResources().getColor(R.color.muted));p.setTextSize(23);String u=shareUrl==null?"":shareUrl;if(u.length()>74)u=u.substring(0,74)+"…";c.drawText(u,88,525,p);File dir=new File(getCacheDir(),"share_cards");if(!dir.exists())dir.mkdirs();File out=new File(dir,"post_"+postId+".png");FileOutputStream fos=new FileOutputStream(out);bmp.compress(Bitmap.CompressFormat.PNG,95,fos);fos.flush();fos.close();bmp.recycle();return out;}catch(Throwable t){return null;}}
 // Draws text over at most maxLines lines, ending with an ellipsis if it is cut off
 private void drawWrapped(Canvas c,String raw,float x,float y,float width,Paint p,float lineHeight,int maxLines){String s=raw==null?"":raw.trim();int line=0;while(line<maxLines&&s.length()>0){int count=p.breakText(s,true,width,null);if(count<=0)break;String part=s.substring(0,count);s=s.substring(count).trim();if(line==maxLines-1&&s.length()>0&&part.length()>1)part=part.substring(0,part.length()-1)+"…";c.drawText(part,x,y+line*lineHeight,p);line++;}}
}
