/*
 * Hosts two message pages, nearby and friends, in a ViewPager that is kept in step with a
 * two-button radio group, plus a header button that opens the publish screen. Pages are reused
 * from the child fragment manager after a restart, else created fresh. Selecting a page asks it to
 * load local data, passing isMustReflashRemote, which a returned activity result sets and the
 * selection clears. Publish results are handed to the page currently showing.
 */
package com.selnovio.ichat.ui.trend.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.network.ContactsRequester;
import com.selnovio.ichat.ui.base.CIMMonitorFragment;
import com.selnovio.ichat.ui.trend.MsgPublishActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态信息TabFragment
 */
public class DynamicMsgTabsFragment extends CIMMonitorFragment implements
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener,View.OnClickListener {

	private Button btnRight;
	private User self;
	/**
	 * Index keys passed to NearAndFrandMsgListFragment.newInstance for the nearby and friend
	 * pages.
	 */
	public static final String VIEWPAGER_NEAR = "near_msg";
	public static final String VIEWPAGER_FRIEND = "friend_msg";
	private RadioGroup radioGroup;
	private RadioButton nearRadioButton;
	private RadioButton friendRadioButton ;
	private ViewPager pager;
	private ProgressBar mProgressBar;
	private List<Fragment> fragments;
	private TextView hasnoFriendTips;
	private ContactsRequester contactsRequester;
	/**
	 * Set by an OK result for request 8 or 10; the next page selection passes it to
	 * onLoadLocalData and then clears it.
	 */
	private boolean isMustReflashRemote=false;
	private MyFragmentPagerAdapter adapter;
	/**
	 * Pages come straight from the supplied list, so getItem returns the same fragment instances
	 * that this class casts and calls. After a restart the list holds the pages restored by the
	 * fragment manager, which the pager shows.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentsList;

		public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			fragmentsList = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentsList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = UserDBManager.getManager().getCurrentUser();// 获取用户信息
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_trend_new, container, false);
		// initView must run first, because setListener and initData use the views it looks up.
		initView(root);
		setListener();
		initData();
		return root;
	}

	private void setListener() {
		btnRight.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
		pager.setOnPageChangeListener(this);
	}

	private void initView(View view) {
		btnRight=(Button) view.findViewById(R.id.TOP_RIGHT_BUTTON);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(R.drawable.skin_header_article_publish_selector);
		mProgressBar=(ProgressBar) view.findViewById(R.id.TOP_PROGRESS_BAR);
		radioGroup  = (RadioGroup) view.findViewById(R.id.contact_mode);
		nearRadioButton = (RadioButton)view. findViewById(R.id.near_model);
		friendRadioButton = (RadioButton)view.  findViewById(R.id.friend_model) ;
		pager= (ViewPager) view.  findViewById(R.id.view_pager);
	}

	public void initData() {
		fragments=new ArrayList<>();
		// Page 0 is the nearby list and page 1 the friend list; onCheckedChanged and
		// onPageSelected rely on this order.
		fragments.add(page(0, VIEWPAGER_NEAR));
		fragments.add(page(1, VIEWPAGER_FRIEND));
		adapter =new MyFragmentPagerAdapter(getChildFragmentManager(), fragments);
		pager.setAdapter(adapter);
		// With only two pages, a limit of 2 keeps both fragments alive, so neither is rebuilt
		// while swiping.
		pager.setOffscreenPageLimit(2);
		adapter.notifyDataSetChanged();
	}

	/** The page restored at this position, under the name the pager adapter gives it, else a new one. */
	private Fragment page(int position, String index) {
		// FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the item
		// id, and the item id defaults to the position, so this finds the page restored at
		// position 0 or 1.
		Fragment restored = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
		return restored != null ? restored : NearAndFrandMsgListFragment.newInstance(index);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The radio buttons move the pager, and onPageSelected moves the radio buttons back, so
		// either control keeps the other in step.
		if (checkedId==R.id.near_model) {
			pager.setCurrentItem(0);
		}
		if (checkedId==R.id.friend_model) {
			pager.setCurrentItem(1);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		if(index==0){
			nearRadioButton.setChecked(true);
		}
		if(index==1){
			friendRadioButton.setChecked(true);
		}
		// Each page is cast to NearAndFrandMsgListFragment; the flag is cleared after one use, so
		// only the first selection after a result forces a remote load.
		NearAndFrandMsgListFragment	f= (NearAndFrandMsgListFragment) adapter.getItem(index);
		f.onLoadLocalData(isMustReflashRemote);
		isMustReflashRemote=false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.TOP_RIGHT_BUTTON:
			// Request code 8 is matched in onActivityResult, which hands the result data to the
			// showing page.
			startActivityForResult(new Intent(getActivity(),MsgPublishActivity.class), 8);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode ==Activity.RESULT_OK) {
			if (requestCode == 8) {//返回请求
				isMustReflashRemote=true;
				// The published result goes to the showing page, and the flag makes the other page
				// reload remotely when it is next selected.
				NearAndFrandMsgListFragment	f= (NearAndFrandMsgListFragment) adapter.getItem(pager.getCurrentItem());
				f.updataListData(data);
			}
			// Code 10 reloads the showing page at once with the forced flag, which stays true
			// until the next page selection.
			if (requestCode==10) {
				isMustReflashRemote=true;
				NearAndFrandMsgListFragment	f= (NearAndFrandMsgListFragment) adapter.getItem(pager.getCurrentItem());
				f.onLoadLocalData(isMustReflashRemote);
			}
		}
	}

	public ProgressBar getmProgressBar( ) {
		return mProgressBar;
	}
}
