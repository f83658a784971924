package com.selnovio.ichat.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.db.ArticleDBManager;
import com.selnovio.ichat.db.ConfigDBManager;
import com.selnovio.ichat.db.FriendDBManager;
import com.selnovio.ichat.db.GroupDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.NoticeDBManager;
import com.selnovio.ichat.ui.base.CIMMonitorFragment;
import com.selnovio.ichat.ui.setting.SettingCenterFragment;
import com.selnovio.ichat.ui.trend.fragment.DynamicMsgTabsFragment;
import com.selnovio.ichat.ui.trend.fragment.NearAndFrandMsgListFragment;

/**
 * The main screen: the circle and the settings, one at a time, chosen by the tab bar.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener,
		NearAndFrandMsgListFragment.TrendCircleFragmentListener {

	/** The circle tab: the circle page marks it with unchecked_msg_icon and unread_msg_label. */
	public View lebaTab;
	private View settingTab;
	private DynamicMsgTabsFragment trendFragment;
	private SettingCenterFragment settingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		lebaTab = findViewById(R.id.tab_item_selector_left);
		settingTab = findViewById(R.id.tab_item_selector_right);
		((TextView) lebaTab.findViewById(R.id.text)).setText(R.string.label_circle);
		((TextView) settingTab.findViewById(R.id.text)).setText(R.string.common_setting);
		lebaTab.setOnClickListener(this);
		settingTab.setOnClickListener(this);

		// After a restart the fragment manager has restored both pages, shown or hidden as they were.
		if (savedInstanceState == null) {
			trendFragment = new DynamicMsgTabsFragment();
			settingFragment = new SettingCenterFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, trendFragment, "trend")
					.add(R.id.content, settingFragment, "setting")
					.hide(settingFragment)
					.commit();
		} else {
			trendFragment = (DynamicMsgTabsFragment) getSupportFragmentManager().findFragmentByTag("trend");
			settingFragment = (SettingCenterFragment) getSupportFragmentManager().findFragmentByTag("setting");
		}
		lebaTab.setSelected(!trendFragment.isHidden());
		settingTab.setSelected(trendFragment.isHidden());
	}

	@Override
	public void onClick(View v) {
		boolean circle = v == lebaTab;
		CIMMonitorFragment shown = circle ? trendFragment : settingFragment;
		lebaTab.setSelected(circle);
		settingTab.setSelected(!circle);
		getSupportFragmentManager().beginTransaction()
				.show(shown)
				.hide(circle ? settingFragment : trendFragment)
				.commit();
		shown.onShow();
	}

	@Override
	public void showTitleBarProgress(boolean show) {
		trendFragment.getmProgressBar().setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Ends the session: the account's databases are closed, so that the next account signed in
	 * opens its own, and the screen closes.
	 */
	public void doLogout() {
		MessageDBManager.destory();
		NoticeDBManager.destory();
		FriendDBManager.destory();
		GroupDBManager.destory();
		ArticleDBManager.destory();
		ConfigDBManager.destory();
		finish();
	}
}
