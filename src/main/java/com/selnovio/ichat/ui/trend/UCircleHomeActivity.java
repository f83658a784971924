/*
 * Shows one user's article timeline below a profile header with their icon, name, motto and
 * background. If the intent carries a Friend, the header and the cached articles appear at once,
 * and then the friend article list is requested from the server. With only an account extra, the
 * user's details are fetched first, and the reply drives the same setup using the stranger list.
 * The currentPage counter is shared by paging, getRequestParams and both reply callbacks, which
 * move it back when a page comes back empty or fails. Server pages are saved through
 * ArticleDBManager before they are shown.
 */
package com.selnovio.ichat.ui.trend;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.selnovio.cim.nio.constant.CIMConstant;
import com.selnovio.ichat.R;
import com.selnovio.ichat.adapter.MyCircleListViewAdapter;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Page;
import com.selnovio.ichat.component.LoadMoreListView;
import com.selnovio.ichat.component.MyCircleLoadMoreListView;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.db.ArticleDBManager;
import com.selnovio.ichat.network.HttpAPIRequester;
import com.selnovio.ichat.network.HttpAPIResponser;
import com.selnovio.ichat.ui.base.CommonBaseActivity;
import com.selnovio.ichat.ui.contact.UserDetailActivity;
import com.selnovio.ichat.util.AppTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class UCircleHomeActivity extends CommonBaseActivity implements LoadMoreListView.OnRefreshListener,
		HttpAPIResponser,AdapterView.OnItemClickListener,View.OnClickListener{

	/**
	 * Comes from the intent extra or, failing that, from the user-detail reply; getRequestParams
	 * prefers its account over the account extra.
	 */
	private Friend friend;
	private String account;
	private MyCircleLoadMoreListView circleListView;
	protected MyCircleListViewAdapter adapter;
	private List<Article> list = new ArrayList<Article>();
	private WebImageView friendIcon;
	private TextView friendSign;
	private TextView friendName;
	/**
	 * One-based page number sent with each request; raised by load-more and lowered again when a
	 * page comes back empty or fails.
	 */
	private int currentPage = 1;
	/**
	 * True only when the Friend came in the intent; it picks the friend list over the stranger
	 * list and decides whether the spinner shows.
	 */
	private boolean isFriend;
	private TextView tvTitleName;
	private TextView tvBack;
	private HttpAPIRequester requester;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trend_my_circle);
		initView();
		if (AppTools.netWorkAvailable(this)) {// 网络连接正常
		} else {
			findViewById(R.id.networkWarnPanel).setVisibility(View.VISIBLE);// 显示网络错误提示
		}
		initComponents();
	}
	
	private void initView() {
		tvTitleName = (TextView) findViewById(R.id.TITLE_TEXT);
		 tvBack = (TextView) findViewById(R.id.TOP_BACK_BUTTON);
		circleListView = (MyCircleLoadMoreListView) findViewById(R.id.circleListView);
		friendName = (TextView) circleListView.findViewById(R.id.tv_name);
		friendIcon = (WebImageView) circleListView.findViewById(R.id.icon);
		friendSign = (TextView) circleListView.findViewById(R.id.tv_sign);
		tvTitleName.setText("");
		tvBack.setVisibility(View.VISIBLE);
		tvBack.setText(R.string.common_back);
		tvBack.setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	public void initComponents() {
		account=getIntent().getStringExtra("account");
		friend =(Friend) getIntent().getSerializableExtra("friend");
		// Without a Friend extra only the account is known, so the details are fetched first, and
		// onSuccess then calls setViewData with isFriend false.
		if (friend==null) {
			requester =new HttpAPIRequester(this);
			requester.execute(new TypeReference<Friend>(){}.getType(), null, "http://203.0.113.1:8080/ichat/cgi/user_detailed.api");
		}else {
			setViewData(friend,true);
		}
	}

	private void setViewData(Friend friend,boolean isFriend) {
		this.isFriend=isFriend;
		tvTitleName.setText(friend.name);
		 circleListView.setOnRefreshListener(this);
		friendIcon.load(Constant.BuildIconUrl.geIconUrl(friend.icon));
		circleListView.setOnItemClickListener(this); 
		friendIcon.setOnClickListener(this);
		friendName.setText(friend.name+"");
		if (friend.motto!=null) {
			friendSign.setText(friend.motto+"");
		}
		// Cached articles for the current page fill the list at once; the server reply for page 1
		// later clears and replaces them.
		list.addAll(ArticleDBManager.getManager().queryArticles(friend.account,currentPage));
		adapter = new MyCircleListViewAdapter(this, list);
		circleListView.setAdapter(adapter);
		circleListView.setHeaderImageBgByUrl(friend.bgpic);
		// This requester is kept in the field, and onShowNextPage reuses it for later pages.
		requester=new HttpAPIRequester(this);
		requester.execute(null,new TypeReference<List<Article>>(){}.getType(), isFriend?"http://203.0.113.1:8080/ichat/cgi/article_myList.api":"http://203.0.113.1:8080/ichat/cgi/article_strangerList.api");
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.icon) {
			Intent intent = new Intent(this, UserDetailActivity.class);
			intent.putExtra("user", friend);
			this.startActivity(intent);
		}
		if (v.getId()==R.id.TOP_BACK_BUTTON) {
			finish();
		}
	}
	
	@Override
	public void onShowNextPage() {
		// Friends page forward; for a stranger the page is reset to 1, so each load-more asks for
		// page 1 again and onSuccess clears the list before adding.
		if (isFriend) {
			currentPage++;
			requester.execute(null,new TypeReference<List<Article>>(){}.getType(), "http://203.0.113.1:8080/ichat/cgi/article_myList.api");
		}else {
			currentPage=1;
			requester.execute(null,new TypeReference<List<Article>>(){}.getType(), "http://203.0.113.1:8080/ichat/cgi/article_strangerList.api");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Object data,List datalist,Page page,String code,String url) {
		// Only the detail request from initComponents asks for a single Friend type; any other
		// reply is treated as an article list.
		if (data instanceof Friend) {
			friend = (Friend) data;
			setViewData(friend,false);
		} else {
			// Load-more stays offered only after a full, non-empty page: 10 or 20 items give true,
			// while 7 or 0 give false.
			circleListView.showMoreComplete(datalist!=null&&!datalist.isEmpty()&&datalist.size()%10==0);
			setProgressBarIndeterminateVisibility(false);
			if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
				if (datalist!=null&&!datalist.isEmpty()) {
					// Page 1 replaces the cached rows added in setViewData instead of appending
					// after them.
					if (currentPage==1) {
						list.clear();
					}
					ArticleDBManager.getManager().save(datalist);
					list.addAll(datalist);
					adapter.notifyDataSetChanged();
				} else {
					// An empty page undoes the increment: asking for page 3 and getting nothing
					// sets the counter back to 2.
					if (currentPage>1) {
						currentPage--;
					}
				}
			}
		}
	}


	@Override
	public void onFailed(Exception e) {
		if(circleListView != null){
			// Passes true, so load-more is still offered after a failure.
			circleListView.showMoreComplete(true);
		}
		// A failed next page is asked again by the next load-more.
		if (currentPage > 1) {
			currentPage--;
		}
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public Map<String, Object> getRequestParams() {
		// The account comes from the Friend once it is known, else from the intent extra; the
		// current page goes with every request.
		if (friend!=null) {
			apiParams.put("account", friend.account);
		}else {
			apiParams.put("account", account);
		}
		apiParams.put("currentPage", currentPage);
		return apiParams;
	}

	@Override
	public void onRequest() {
		// The spinner is shown only for friend lists; onSuccess and onFailed hide it again.
		if (isFriend) {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, MsgDetailedActivity.class);
		// Row positions run one ahead of list, so position 1 maps to the first article.
		intent.putExtra("article",list.get(position -1));
		startActivity(intent);
	}
}
