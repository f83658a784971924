/*
 * Shows one friend's article feed, with a header of name, motto and icon above a load-more list.
 * The list first shows page 1 from the local ArticleDBManager cache, then asks the server page by
 * page. currentPage is shared by onShowNextPage, getRequestParams and both callbacks. It goes up
 * before each next-page request and back down when that page is empty or fails. The launching
 * intent must carry a Friend under "friend".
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public  class BaseCircleHomeActivity extends CommonBaseActivity implements
        LoadMoreListView.OnRefreshListener, HttpAPIResponser,AdapterView.OnItemClickListener ,View.OnClickListener {

    MyCircleLoadMoreListView circleListView;//朋友圈列表
   protected  MyCircleListViewAdapter adapter;//适配器
     HttpAPIRequester requester;//http请求
     /**
      * The same instance is handed to the adapter, so adding to it and calling
      * notifyDataSetChanged refreshes the list.
      */
     private  List<Article>list=new ArrayList<Article>();
     /**
      * Starts at 1; getRequestParams sends it, so it must be updated before execute.
      */
     int currentPage=1;
    Friend friend;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_trend_my_circle);
        initComponents();
    }

    public void initComponents() {
        friend=(Friend) getIntent().getSerializableExtra("friend");
       
        ((TextView) findViewById(R.id.TITLE_TEXT)).setText(friend.name);
        findViewById(R.id.TOP_BACK_BUTTON).setOnClickListener(this);
        findViewById(R.id.TOP_BACK_BUTTON).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.TOP_BACK_BUTTON))
                .setText(R.string.common_back);
        
        circleListView = (MyCircleLoadMoreListView) findViewById(R.id.circleListView);
        ((TextView) circleListView.findViewById(R.id.tv_name)).setText(String.valueOf(friend.name));
        //若有个性签名
        if (friend.motto != null) {
            ((TextView) circleListView.findViewById(R.id.tv_sign)).setText(friend.motto);
        } 
        
        circleListView.setOnRefreshListener(this);
        ((WebImageView) circleListView.findViewById(R.id.icon)).load(Constant.BuildIconUrl.geIconUrl(friend.icon));
        circleListView.setOnItemClickListener(this);
        circleListView.findViewById(R.id.icon).setOnClickListener(this);
        // Shows cached page 1 at once; the first server reply clears it and replaces it.
        list.addAll(ArticleDBManager.getManager().queryArticles(friend.account, currentPage));
        adapter = new MyCircleListViewAdapter(this,list);
        circleListView.setAdapter(adapter);
        
        
        requester = new HttpAPIRequester(this);
        // The first request goes out with currentPage 1.
        requester.execute(null, new TypeReference<List<Article>>(){}.getType(), "http://203.0.113.1:8080/ichat/cgi/article_myList.api");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.icon) {
            Intent intent =new Intent(this, UserDetailActivity.class);
            intent.putExtra("user", friend);
            startActivity(intent);
        }if (v.getId()==R.id.TOP_BACK_BUTTON) {
           finish();
        }
    }

    @Override
    public void onShowNextPage() {
        // Increments before execute so getRequestParams asks for the new page; the callbacks undo
        // this if the page is empty or fails.
        currentPage++;
        requester.execute(null, new TypeReference<List<Article>>(){}.getType(), "http://203.0.113.1:8080/ichat/cgi/article_myList.api");
    }
    @Override
    public void onSuccess(Object data, List datalist,
            Page page, String code, String url) {
        // More pages are offered only when the reply is a non-empty multiple of 10: 10 or 20 items
        // allow more, 7 or none do not.
        circleListView.showMoreComplete(datalist != null && !datalist.isEmpty() && datalist.size() % 10 == 0);
        setProgressBarIndeterminateVisibility(false);
        if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
            if( ( datalist!= null)&&(!datalist.isEmpty()) )  {
               // Page 1 replaces the list, dropping the cached rows. Later pages append to it.
               if(currentPage==1){
            	   list.clear();
               }
               // 保存到本地数据库并刷新列表
               ArticleDBManager.getManager().save(datalist);
               list.addAll(datalist);
               adapter.notifyDataSetChanged();
               
            } else {
            	// An empty page rolls back the counter, so the next load-more asks for the same
            	// page; page 1 never drops below 1.
            	if(currentPage>1){
                currentPage--;
            	}
            }
        }
    }

    @Override
    public void onFailed(Exception e) {
    	if(circleListView!=null){
       	 // Passing true keeps load-more available, so the user can try again.
       	 circleListView.showMoreComplete(true);
    	}
    	// A failed next page is asked again by the next load-more.
    	if(currentPage>1){
    	    currentPage--;
    	}
    	setProgressBarIndeterminateVisibility(false);
    	
    }

    @Override
    public Map<String, Object> getRequestParams() {
        apiParams.put("account", friend.account);
        apiParams.put("currentPage", currentPage);
        return apiParams;
    }

    @Override
    public void onRequest() {
        setProgressBarIndeterminateVisibility(true);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, MsgDetailedActivity.class);
        // Article rows start at position 1, so position 1 opens list.get(0).
        intent.putExtra("article", list.get(position - 1));
        startActivity(intent);
		
	}
    
    
}
