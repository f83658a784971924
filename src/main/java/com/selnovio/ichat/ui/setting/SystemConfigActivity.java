/*
 * A settings screen that reads the stored config map and the current user, sets its switches and
 * sound label from them, and writes changes back. The sound switch and the photo switch save at
 * once through onCheckedChanged. Choosing a sound opens SoundSettingActivity, and the choice comes
 * back in onActivityResult. The hide-location checkbox sends an HTTP request whose parameters come
 * from getRequestParams. onSuccess then saves the user's visiable flag, while a failure resets the
 * checkbox from that flag. isHideLocation is set in onClick before execute and is read in
 * getRequestParams, so it holds the value being sent.
 */
package com.selnovio.ichat.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.selnovio.cim.nio.constant.CIMConstant;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.GlobalMediaPlayer;
import com.selnovio.ichat.bean.Page;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.db.ConfigDBManager;
import com.selnovio.ichat.db.DBManager;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.network.HttpAPIRequester;
import com.selnovio.ichat.network.HttpAPIResponser;
import com.selnovio.ichat.ui.base.CommonBaseActivity;
import com.selnovio.ichat.util.SettingsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemConfigActivity extends CommonBaseActivity implements HttpAPIResponser, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Loaded once in initViews; later saveConfig calls write to the database and do not update
     * this map.
     */
    HashMap<String, String> configs;//当前用户设置
    /**
     * Tags the SoundSettingActivity launch so onActivityResult can pick out its reply.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Public so the sound picker can return it; onActivityResult reads a sound only when this code
     * comes back.
     */
    public static final int RESULT_CODE = 2;
    private User user;
    HttpAPIRequester requester;
    TextView tvSoundType;//消息提示音的值
    RelativeLayout layoutSoundSetting;
    CheckBox cbSoundSetting;//消息提示音
    /**
     * Label shown next to the sound setting. It stays empty if the stored type is not 1, 2, 3 or
     * missing.
     */
    String soundResult = "";

    CheckBox cbHideLocation;//是否隐藏地点
   /**
    * 1 hides the location and 0 shows it; getRequestParams sends it as "visiable".
    */
   private  int  isHideLocation;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_config);
        initViews();
    }


    public void initViews() {
        requester = new HttpAPIRequester(this);
        configs = ConfigDBManager.getManager().queryConfigs();
        user = UserDBManager.getManager().getCurrentUser();


        //顶部
        findViewById(R.id.TOP_BACK_BUTTON).setOnClickListener(this);
        findViewById(R.id.TOP_BACK_BUTTON).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.TOP_BACK_BUTTON))
                .setText(R.string.common_back);
        findViewById(R.id.TOP_RIGHT_BUTTON).setOnClickListener(this);

        //标题
        ((TextView) findViewById(R.id.TITLE_TEXT))
                .setText(R.string.title_system_config);


        cbSoundSetting = (CheckBox) findViewById(R.id.soundSwitch);
        tvSoundType = (TextView) findViewById(R.id.tv_sound_type);
        layoutSoundSetting = (RelativeLayout) findViewById(R.id.layout_sound_setting);
        layoutSoundSetting.setOnClickListener(this);
        findViewById(R.id.rl_delete_cache).setOnClickListener(this);
        findViewById(R.id.modift_passowrd_item).setOnClickListener(this);
        // Only an explicit "0" turns sound off; a missing key or any other value leaves it on.
        if ("0".equals(configs.get("sound_switch"))) {
            cbSoundSetting.setChecked(false);
        } else {
            cbSoundSetting.setChecked(true);
        }
        // The listener is attached after setChecked, so setting the start state does not save the
        // config again.
        cbSoundSetting.setOnCheckedChangeListener(this);
        // A missing type counts as type 1. Types 2 and 3 override it; any other value leaves the
        // label empty.
        if ("1".equals(configs.get("message_sound_type")) || configs.get("message_sound_type") == null) {
            soundResult = "(经典)";
        }
        if ("2".equals(configs.get("message_sound_type"))) {
            soundResult = "(叮咚)";
        }
        if ("3".equals(configs.get("message_sound_type"))) {
            soundResult = "(系统)";
        }
        tvSoundType.setText(soundResult);

        CheckBox tmp = (CheckBox) findViewById(R.id.swbt_photo);
        // Here the listener is attached before setChecked, so loading a stored true fires
        // onCheckedChanged and writes the same value back.
        tmp.setOnCheckedChangeListener(this);
        tmp.setChecked(SettingsManager.getInstance(this).isNoPhotoReading());

        cbHideLocation = (CheckBox) findViewById(R.id.cb_no_location);
        // A click listener, not a checked-change listener, so the setChecked calls in onSuccess
        // and onFailed do not send another request.
        cbHideLocation.setOnClickListener(this);
        // A null visiable leaves the checkbox as the layout set it; "0" unchecks it and any other
        // value checks it.
        if (user.visiable!=null) {
            if (user.visiable.equals("0")) {
                cbHideLocation.setChecked(false);
            } else {
                cbHideLocation.setChecked(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Type -1 means the screen was left without choosing a sound.
            if (resultCode == RESULT_CODE && data.getIntExtra("sound_type", -1) != -1) {
                // Types 1 to 3 play a preview and set the label; any other value skips the switch,
                // but sound is still turned on below.
                int result = data.getIntExtra("sound_type", -1);
                switch (result) {
                    case 1:
                        GlobalMediaPlayer.getPlayer().start(R.raw.classic);
                        soundResult = "(经典)";
                        break;
                    case 2:
                        GlobalMediaPlayer.getPlayer().start(R.raw.dingdong);
                        soundResult = "(叮咚)";
                        break;
                    case 3:
                        // Type 3 previews the device's default notification ringtone.
                        Ringtone sound = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        sound.play();
                        soundResult = "(系统)";
                        break;
                }
                tvSoundType.setText(soundResult);
                // Picking a sound also turns sound on. setChecked fires onCheckedChanged, which
                // saves "1", and the next line saves "1" again.
                cbSoundSetting.setChecked(true);
                ConfigDBManager.getManager().saveConfig("sound_switch", "1");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modift_passowrd_item:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            case R.id.cb_no_location:
                // By the time onClick runs, the click has already toggled the box, so isChecked is
                // the new state the user wants.
                if (cbHideLocation.isChecked()) {
                    isHideLocation = 1;
                } else {
                    isHideLocation = 0;
                }
                // Expects a JSONObject with no list type; the body comes from getRequestParams,
                // which reads the isHideLocation just set.
                requester.execute(new TypeReference<JSONObject>() {}.getType(), null, "http://203.0.113.1:8080/ichat/cgi/user_updateVisiable.api");
                //隐藏地点接口
                break;
            case R.id.layout_sound_setting:
                startActivityForResult(new Intent(this, SoundSettingActivity.class), REQUEST_CODE);
                break;
            case R.id.rl_delete_cache:
                // Asks for confirmation first; only OK calls deleteAll, and the null cancel
                // listener just closes the dialog.
                new AlertDialog.Builder(SystemConfigActivity.this)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.sure_delete)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // 删除聊天记录
                                        DBManager.getManager()
                                                .deleteAll();
                                    }
                                }).create().show();
                break;
            case R.id.TOP_BACK_BUTTON:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // swbt_photo saves the no-photo-reading preference; soundSwitch stores the new state as
        // "1" or "0".
        switch (buttonView.getId()) {
            case R.id.swbt_photo:
                SettingsManager.getInstance(this).setNoPhotoReading(isChecked);
                break;
            case R.id.soundSwitch:
                if (isChecked) {
                    ConfigDBManager.getManager().saveConfig("sound_switch", "1");
                } else {
                    ConfigDBManager.getManager().saveConfig("sound_switch", "0");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Object data, List<?> datas, Page page,
                          String code, String url) {
        hideProgressDialog();
        if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
            showToast(R.string.hide_location_succ);
            // The new flag is read from the checkbox, so a checked box stores "1". The re-check
            // below applies that same value, so the box stays as the user left it.
            user.visiable = cbHideLocation.isChecked() ? "1" : "0";
            UserDBManager.getManager().update(user);
            if (user.visiable!=null) {
                if (user.visiable.equals("0")) {
                    cbHideLocation.setChecked(false);
                } else {
                    cbHideLocation.setChecked(true);
                }
            }
        }else {
            showToast(R.string.hide_location_faild);
            // A non-200 code puts the box back to the stored flag: "1" checks it, and anything
            // else, including null, unchecks it.
            cbHideLocation.setChecked("1".equals(user.visiable));
        }
    }

    @Override
    public void onFailed(Exception e) {
        hideProgressDialog();
        // The checkbox goes back to the stored state, which the server still holds.
        showToast(R.string.hide_location_faild);
        cbHideLocation.setChecked("1".equals(user.visiable));
    }

    @Override
    public Map<String, Object> getRequestParams() {
        // apiParams comes from CommonBaseActivity; it receives the int isHideLocation and the
        // current account.
        apiParams.put("visiable", isHideLocation);
        apiParams.put("account", user.account);
        return apiParams;
    }

    @Override
    public void onRequest() {
        // Shown when the request starts; onSuccess and onFailed both hide it.
        showProgressDialog(getString(R.string.tip_loading,
                getString(R.string.uploading)));
    }

}
