/*
 * Shows a pull-to-refresh list of articles for one of two feeds, chosen by the "near_msg" argument
 * or any other value. The list is filled first from the local article database and then replaced
 * by page one from the server. initData builds the adapter over either nearList or friendList, and
 * onSuccess clears or appends to the same list object, so that list is never reassigned.
 * currentPage is shared by requestRefresh, onShowNextPage, getRequestParams and onSuccess. Comment
 * replies are staged in the inherited apiParams map by onComment, sent by onSendContent through a
 * second requester, and cleared by cleanCommentInfo, while the host tab's badge and dot track
 * pushed notices.
 */
package com.selnovio.ichat.ui.trend.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.selnovio.cim.nio.constant.CIMConstant;
import com.selnovio.cim.nio.mutual.Message;
import com.selnovio.ichat.R;
import com.selnovio.ichat.adapter.CircleListViewAdapter;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.bean.Page;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.CirclePullRefreshListView;
import com.selnovio.ichat.component.CommentListView;
import com.selnovio.ichat.component.SimpleInputPanelView;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.db.ArticleDBManager;
import com.selnovio.ichat.db.FriendDBManager;
import com.selnovio.ichat.db.NoticeDBManager;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.network.HttpAPIRequester;
import com.selnovio.ichat.network.HttpAPIResponser;
import com.selnovio.ichat.ui.HomeActivity;
import com.selnovio.ichat.ui.base.CIMMonitorFragment;
import com.selnovio.ichat.ui.trend.CircleHomeActivity;
import com.selnovio.ichat.ui.trend.MsgDetailedActivity;
import com.selnovio.ichat.ui.trend.MyHistoryMsgActivity;
import com.selnovio.ichat.ui.trend.UCircleHomeActivity;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.FileUtil;
import com.selnovio.ichat.util.SettingsManager;
import com.selnovio.ichat.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 【动态·我的动态、动态广场】列表界面
 */
public class NearAndFrandMsgListFragment extends CIMMonitorFragment implements View.OnClickListener, CirclePullRefreshListView.OnRefreshListener, HttpAPIResponser, CircleListViewAdapter.OnCommentClickListener, SimpleInputPanelView.OnOperationListener, CirclePullRefreshListView.OnScrollingListener {

    private static final String TAG = "TabPageFragment";
    /**
     * Bundle key under which newInstance stores the feed selector that onCreate reads back into
     * pagInfo.
     */
    private static final String FRAGMENT_TAG = "fragment_tag";

    private CirclePullRefreshListView mListView;
    private SimpleInputPanelView inputPanelView;
    private WebImageView userIcon;

    private RelativeLayout layoutLoading, layoutNoData;
    protected CircleListViewAdapter adapter;
    /**
     * Backing list for the near_msg feed; the adapter is built over this exact object, so it is
     * only changed in place with clear, addAll and add.
     */
    private List<Article> nearList = new ArrayList<>();
    /**
     * Backing list for every other feed value; like nearList it is shared with the adapter and
     * mutated in place.
     */
    private List<Article> friendList = new ArrayList<>();
    private HttpAPIRequester requester;
    private User self;
    private TrendCircleFragmentListener mTrendCircleFragmentListener;

    /**
     * Page number sent by getRequestParams; requestRefresh resets it to 1, onShowNextPage raises
     * it, and onSuccess lowers it again when a later page comes back empty.
     */
    private int currentPage = 1;
    /**
     * No-photo reading setting as last seen; onResume compares it with the current setting and
     * redraws the list only when it changed.
     */
    private boolean lastIsNoPhoto = false;
    /**
     * Set by updataListData after it inserts a local article at position 0, and cleared when a
     * non-empty page one arrives; while set, text clicks on position 0 open nothing.
     */
    private boolean shouldWaitUpdate = false;
    private HttpAPIRequester commentRequester;

    private TextView newMsgTabCount;
    private View newMsgTabDot;

    /**
     * Feed selector; most code compares it with "near_msg" and treats any other value as the
     * friend feed, while onLoadLocalData tests "friend_msg" explicitly.
     */
    private String pagInfo;

    /**
     * Passes index through the arguments Bundle, which Android keeps across fragment recreation;
     * onCreate falls back to near_msg when there are no arguments.
     */
    public static NearAndFrandMsgListFragment newInstance(String index) {
        NearAndFrandMsgListFragment newFragment = new NearAndFrandMsgListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(FRAGMENT_TAG, index);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement the listener, because onRefresh, onSuccess and onFailed call it
        // without a null check.
        try {
            mTrendCircleFragmentListener = (TrendCircleFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass() + " must implement TrendCircleFragmentListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        pagInfo = (args != null ? args.getString(FRAGMENT_TAG) : "near_msg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_trend_circle, container, false);
        // Records the setting at view creation so the first onResume does not redraw the list
        // without need.
        lastIsNoPhoto = SettingsManager.getInstance(getActivity()).isNoPhotoReading();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: initData uses the views found by initViews, and initListener registers on
        // the adapter that initData creates.
        initViews();
        initData();
        initListener();
    }


    private void initListener() {
        mListView.setOnRefreshListener(this);
        mListView.setOnScrollingListener(this);
        inputPanelView.setOnOperationListener(this);
        adapter.setCommentClickListener(this);
        layoutNoData.setOnClickListener(this);
        adapter.setOnTextClickListener(new CircleListViewAdapter.OnTextClickListener() {
            @Override
            public void onTextClick(int position) {
                // Position 0 is skipped only while shouldWaitUpdate is true, that is while the
                // locally inserted article has not been replaced by server data; for example,
                // position 0 with the flag set opens nothing, while position 2 opens its article
                // either way.
                if (position != 0 || (!shouldWaitUpdate)) {//没有置顶信息
                    Intent intent = new Intent(getActivity(), MsgDetailedActivity.class);
                    if(pagInfo.equals("near_msg")){
                        intent.putExtra("article", nearList.get(position));
                    }else{
                        intent.putExtra("article", friendList.get(position));
                    }
                    // Started through the parent fragment with request code 10, so the result is
                    // delivered to the parent rather than to this fragment's onActivityResult.
                    getParentFragment().startActivityForResult(intent, 10);
                }
            }
        });
    }

    private void initData() {
        requester = new HttpAPIRequester(this);
        self = UserDBManager.getManager().getCurrentUser();
        // Requires a current user in the database; its icon is loaded into the list header.
        userIcon.load(Constant.BuildIconUrl.geIconUrl(self.icon));
        commentRequester = new HttpAPIRequester(commentResponser);
        // Cached articles are shown before any network reply; showView runs before the adapter
        // exists, which works because it only toggles visibility.
        if (pagInfo.equals("near_msg")) {
            nearList.addAll(ArticleDBManager.getManager().queryArticle(1));
            showView();
            adapter = new CircleListViewAdapter(getActivity(), this, nearList);
        } else {
            friendList.addAll(ArticleDBManager.getManager().queryArticles(self.account, 1));
            showView();
            adapter = new CircleListViewAdapter(getActivity(), this, friendList);
        }
        mListView.setAdapter(adapter);
        mListView.removeHeaderView();

        // Page one is requested from the server every time the view is set up, even when cached
        // articles were found.
        requestRefresh();
    }

    private void showView() {
        // Checks both lists, so the list view shows whenever either list has items; only when both
        // are empty does the loading layout show instead.
        if (friendList.size() <= 0 && nearList.size() <= 0) {
            mListView.setVisibility(View.GONE);
            layoutLoading.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            layoutLoading.setVisibility(View.GONE);
        }
    }

    public void initViews() {
        // Casts the host to HomeActivity; the tab's dot and count views live in the activity,
        // outside this fragment's layout.
        View tabView = ((HomeActivity) getActivity()).lebaTab;
        newMsgTabDot = tabView.findViewById(R.id.unchecked_msg_icon);
        newMsgTabCount = (TextView) tabView.findViewById(R.id.unread_msg_label);

        mListView = (CirclePullRefreshListView) findViewById(R.id.circleListView);
        inputPanelView = (SimpleInputPanelView) findViewById(R.id.inputPanelView);
        // The header icon is found inside the list view, not in the fragment's root layout.
        userIcon = (WebImageView) mListView.findViewById(R.id.icon);
        layoutLoading = (RelativeLayout) findViewById(R.id.layout_loading);
        layoutNoData = (RelativeLayout) findViewById(R.id.layout_no_data);
        ((TextView) findViewById(R.id.TITLE_TEXT)).setText(R.string.label_circle);
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Seeds the tab count from stored notices of types 801 and 802, the same types
        // onMessageReceived counts up for.
        int count = NoticeDBManager.getManager().countNotice(new String[]{"801", "802"});
        if (count > 0) {
            newMsgTabCount.setText(String.valueOf(count));
            newMsgTabCount.setVisibility(View.VISIBLE);
        } else {
            newMsgTabCount.setText("");
            newMsgTabCount.setVisibility(View.GONE);
        }
        newMsgTabDot.setVisibility(View.GONE);

//      动态--我未读的评论/赞的信息更新
        mListView.showMessageRemind(NoticeDBManager.getManager().queryCircleNewNotice(3));
        if (lastIsNoPhoto != SettingsManager.getInstance(getActivity()).isNoPhotoReading()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            lastIsNoPhoto = SettingsManager.getInstance(getActivity()).isNoPhotoReading();
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        // A type 800 message only turns on the tab dot.
        if ("800".equals(msg.getType())) {
            Article article = JSON.parseObject(msg.getContent(), Article.class);
            newMsgTabDot.setVisibility(View.VISIBLE);
        }

//        更新我的评论/赞的信息
        if ("801".equals(msg.getType()) || "802".equals(msg.getType())) {
            final Comment comment = JSON.parseObject(msg.getContent(), Comment.class);
            newMsgTabDot.setVisibility(View.GONE);
            newMsgTabCount.setVisibility(View.VISIBLE);
            // Adds one to the visible count text, starting from 1 when it is empty; for example
            // "3" becomes "4". The next onResume resets it from the database count.
            if (StringUtils.isNotEmpty(newMsgTabCount.getText())) {
                int count = Integer.parseInt(newMsgTabCount.getText().toString()) + 1;
                newMsgTabCount.setText(String.valueOf(count));
            } else {
                newMsgTabCount.setText("1");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon:
//                私人账号可查看详情
                if (v.getTag().toString().equals(self.account)) {
                    startActivity(new Intent(getActivity(), MyHistoryMsgActivity.class));
                } else {
                    Intent uintent = new Intent(getActivity(), UCircleHomeActivity.class);
                    uintent.putExtra("account", v.getTag().toString().trim());
                    uintent.putExtra("friend", FriendDBManager.getManager().queryFriend(v.getTag().toString()));
                    startActivity(uintent);
                }
                break;
            case R.id.circleItem:
                startActivity(new Intent(getActivity(), CircleHomeActivity.class));
                break;
            case R.id.layout_no_data:
                // Tapping the empty-data layout runs the same refresh as a pull, including the
                // title-bar progress.
                onRefresh();
            default:

        }
    }

    @Override
    public void onRefresh() {
        // The progress shown here is hidden again in onSuccess or onFailed.
        mTrendCircleFragmentListener.showTitleBarProgress(true);
        requestRefresh();
    }

    //    有网络情况下还做了网络请求
    public void onLoadLocalData(boolean isMustReflashRemote) {
        // Refills the current feed's list from the database only if it is empty, and asks the
        // server only when the database has nothing; isMustReflashRemote requests page one
        // regardless.
        if (pagInfo.equals("near_msg") && nearList.size() == 0) {
            List<Article> list = ArticleDBManager.getManager().queryArticle(1);
            if (list != null && list.size() > 0) {
                nearList.addAll(list);
            } else {
                requestRefresh();
            }
        }
        if (pagInfo.equals("friend_msg") && friendList.size() == 0) {
            List<Article> list = ArticleDBManager.getManager().queryArticles(self.account, 1);
            if (list != null && list.size() > 0) {
                friendList.addAll(list);
            } else {
                requestRefresh();
            }
        }
        if (isMustReflashRemote) {
            requestRefresh();
        }
        adapter.notifyDataSetChanged();
        showView();
    }

    //    todo 为何有两个访问链接
    private void requestRefresh() {
        // Resetting to page one makes onSuccess clear the list and save the reply instead of
        // appending it.
        currentPage = 1;
        if (pagInfo.equals("near_msg")) {
            // near_msg uses the all-articles endpoint and other feeds the relevant-articles
            // endpoint; onSuccess tells the two replies apart by comparing this URL.
            requester.execute(null, new TypeReference<List<Article>>() {
            }.getType(), "http://203.0.113.10:8080/ichat/cgi/article_allArticleList.api");
        } else {
            requester.execute(null, new TypeReference<List<Article>>() {
            }.getType(), "http://203.0.113.10:8080/ichat/cgi/article_relevantList.api");
        }
    }

    @Override
    public void onShowNextPage() {
        // Raised before the request so getRequestParams sends the new page number; onSuccess takes
        // it back if that page is empty.
        currentPage++;
        if (pagInfo.equals("near_msg")) {
            requester.execute(null, new TypeReference<List<Article>>() {
            }.getType(), "http://203.0.113.10:8080/ichat/cgi/article_allArticleList.api");
        } else {
            requester.execute(null, new TypeReference<List<Article>>() {
            }.getType(), "http://203.0.113.10:8080/ichat/cgi/article_relevantList.api");
        }
    }

    @Override
    public void onSuccess(Object data, List datalist, Page page, String code, String url) {
        // Both list indicators and the title-bar progress stop for every reply, including non-200
        // codes.
        mListView.refreshComplete();
        mListView.showMoreComplete();
        mTrendCircleFragmentListener.showTitleBarProgress(false);
        if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
            if (datalist != null && !datalist.isEmpty()) {
                // Page one replaces the list and is saved to the database, while later pages only
                // append; for example, page 1 with 10 articles clears nearList and adds 10, then
                // page 2 with 10 more leaves 20.
                if (currentPage == 1) {
                    shouldWaitUpdate = false;
                    //           前者访问链接针对存储在本地的动态广场文章，后者针对我的动态文章
                    if (pagInfo.equals("near_msg") && url.equals("http://203.0.113.10:8080/ichat/cgi/article_allArticleList.api")) {
                        nearList.clear();
                    } else {
                        friendList.clear();
                    }
                    ArticleDBManager.getManager().save(datalist);
                    newMsgTabDot.setVisibility(View.GONE);
                }
                if (pagInfo.equals("near_msg") && url.equals("http://203.0.113.10:8080/ichat/cgi/article_allArticleList.api")) {
                    nearList.addAll(datalist);
                } else {
                    friendList.addAll(datalist);
                }
                adapter.notifyDataSetChanged();
                showView();
            } else if (currentPage > 1) {
                currentPage--;
            }
        }
    }

    @Override
    public void onFailed(Exception e) {
        // mListView is still null if a failure arrives before onViewCreated has run, so the whole
        // reset, including the listener call, is guarded.
        if (mListView != null) {
            mListView.refreshComplete();
            mListView.showMoreComplete();
            mTrendCircleFragmentListener.showTitleBarProgress(false);
        }
    }

    @Override
    public Map<String, Object> getRequestParams() {
        // The list request has its own map, so a reply in progress keeps its fields in apiParams.
        Map<String, Object> params = new HashMap<String, Object>();
        // Sends the current user's account and the page number that onShowNextPage or
        // requestRefresh last set.
        params.put("account", self.account);
        params.put("currentPage", currentPage);
        return params;
    }

    @Override
    public void onRequest() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 9 passes the chosen image Uri on to the zoom step; code 11 takes the bitmap from
        // the "data" extra, saves it under the cache directory with the account in its file name,
        // and shows it as the list header image.
        switch (requestCode) {
            case 9:
                if (data != null) {
                    AppTools.startPhotoZoom(this, data.getData());
                }
                break;
            case 11:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        FileUtil.saveFile(new File(Constant.CACHE_DIR + "/" + UserDBManager.getManager().getCurrentUser().account + "profile_header.png"), photo);
                        mListView.setHeaderImageBitmap(photo);
                    }
                }
                break;
            default:

        }
    }

    public void updataListData(Intent data) {
        // Flags position 0 as a local insert until a non-empty page-one reply clears the flag and
        // replaces the list; the refresh is asynchronous, so the insert below shows first.
        shouldWaitUpdate = true;
        requestRefresh();
        Article article = (Article) data.getSerializableExtra("article");
        // The article is added to both lists, so it appears at the top of whichever feed this
        // fragment shows.
        nearList.add(0, article);
        friendList.add(0, article);
        adapter.notifyDataSetChanged();
        mListView.setSelection(0);
    }


    /* 与评论有关的部分 */
    @Override
    public void onComment(TextView tvNums, int index, CommentListView currentView, String articleId,
                          String commentId, String authorAccount, String account, String name, String type) {
        // Tapping one's own comment drops any staged reply and hides the panel; tapping another
        // user's comment stages the reply target and its views in apiParams for onSendContent and
        // appendComment.
        if (self.account.equals(account)) {
            cleanCommentInfo();
            inputPanelView.hide();
            // TODO 弹出删除评论？
        } else {
            apiParams.put("articleId", articleId);
            apiParams.put("authorAccount", authorAccount);
            apiParams.put("replyAccount", account);
            apiParams.put("replyName", name);
            apiParams.put("name", self.name);
            apiParams.put("account", self.account);
            apiParams.put("type", type);
            // These two view references are removed by commentResponser before the map is sent,
            // and cleanCommentInfo removes them too.
            apiParams.put("currentView", currentView);
            apiParams.put("currentNumsView", tvNums);
            apiParams.put("commentId", commentId);
            inputPanelView.show();
            inputPanelView.setHint(getString(R.string.hint_comment, name));
            // Scrolls the tapped article into view above the opened input panel.
            mListView.setSelection(index);
        }
    }

    @Override
    public void onSendContent(String content) {
        // The request's content field holds a JSON string made of the reply fields plus the typed
        // text; commentId is included only when type is "1".
        HashMap<String, String> map = new HashMap<>();
        map.put("replyAccount", apiParams.get("replyAccount").toString());
        map.put("replyName", apiParams.get("replyName").toString());
        map.put("name", apiParams.get("name").toString());
        map.put("content", content);
        map.put("type", apiParams.get("type").toString());
        if ("1".equals(apiParams.get("type"))) {//图片评论添加
            map.put("commentId", String.valueOf(apiParams.get("commentId")));
        }
        apiParams.put("content", JSON.toJSONString(map));
        // Builds a local comment and appends it before the server answers, so the reply appears at
        // once; appendComment reads the two views from apiParams, which commentResponser's
        // getRequestParams removes, so it runs before the request is made.
        Comment comment = new Comment();
        comment.account = self.account;
        comment.articleId = apiParams.get("articleId").toString();
        comment.content = apiParams.get("content").toString();
        comment.type = apiParams.get("type").toString();
        comment.timestamp = String.valueOf(System.currentTimeMillis());
        appendComment(comment);
        commentRequester.execute(null, null, "http://203.0.113.10:8080/ichat/cgi/comment_publish.api");
        inputPanelView.hide();
    }

    /**
     * articleId and account are left in apiParams.
     */
    public void cleanCommentInfo() {
        apiParams.remove("replyName");
        apiParams.remove("name");
        apiParams.remove("content");
        apiParams.remove("replyAccount");
        apiParams.remove("type");
        apiParams.remove("commentId");
        apiParams.remove("currentView");
        apiParams.remove("currentNumsView");
        apiParams.remove("authorAccount");
        if (inputPanelView.isShown()) {
            inputPanelView.setHint(null);
            inputPanelView.setContent(null);
        }
    }

    public void appendComment(Comment comment) {
        // Requires onComment to have staged currentView and currentNumsView in apiParams; the new
        // comment is appended to that article's comment list.
        CommentListView listView = (CommentListView) apiParams.get("currentView");
        listView.appendComment(comment);
        TextView tv = (TextView) apiParams.get("currentNumsView");
        String nums = (String) tv.getText();
        // Count text that does not parse falls back to 1; for example "4" becomes "5", while an
        // empty text throws NumberFormatException and is set to "1".
        try {
            int n = Integer.valueOf(nums);
            tv.setText((n + 1) + "");
        } catch (Exception e) {
            e.printStackTrace();
            tv.setText("1");
        }
    }

    /**
     * Separate responder for the comment request; only a 200 reply clears the staged comment, so
     * after a failure the fields stay in apiParams.
     */
    HttpAPIResponser commentResponser = new HttpAPIResponser() {

        @Override
        public void onSuccess(Object data, List<?> datalist, Page page, String code, String url) {
            if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
                cleanCommentInfo();
            }
        }

        @Override
        public void onFailed(Exception e) {
        }

        // apiParams holds the reply in progress. Dropping the two views leaves only the comment
        // fields, which are then sent.
        @Override
        public Map<String, Object> getRequestParams() {// 保证该接口中仅有评论相关参数
            apiParams.remove("currentView");
            apiParams.remove("currentNumsView");// 删除两个view后，apiParams中的参数就与添加评论的Api所需参数一致
            return apiParams;
        }

        @Override
        public void onRequest() {
        }
    };

    @Override
    public void onScrolling() {
        // Scrolling hides the input panel and drops any staged reply, so a later send needs a new
        // onComment.
        inputPanelView.hide();
        cleanCommentInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


//用于Activity联系Fragment,使用mProgress
    public interface TrendCircleFragmentListener {

        /**
         * Lets the host show or hide its title-bar progress; this fragment passes true on a manual
         * refresh and false when a list reply or failure arrives.
         */
        void showTitleBarProgress(boolean show);

    }

}
