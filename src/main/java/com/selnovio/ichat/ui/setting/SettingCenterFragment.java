/*
 * Settings tab that shows the user's name, head icon and a profile header picture, opens the other
 * settings screens and logs out. Tapping the header starts a chain of activity results: camera
 * (PICK_IMG_1) or gallery (3), then the crop screen (11), whose output file is uploaded as the new
 * header picture. protraitFile and mImgResultPath are shared across that chain: each step
 * overwrites them, and the request sent after the crop reads them through getRequestParams. The
 * fragment passes itself to HttpAPIRequester as the responser for the user_updateBgpic.api call,
 * and only a 200 code writes the new bgpic key to UserDBManager.
 */
package com.selnovio.ichat.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.selnovio.cim.nio.constant.CIMConstant;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Page;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.network.FileUploader;
import com.selnovio.ichat.network.HttpAPIRequester;
import com.selnovio.ichat.network.HttpAPIResponser;
import com.selnovio.ichat.ui.HomeActivity;
import com.selnovio.ichat.ui.base.CIMMonitorFragment;
import com.selnovio.ichat.ui.trend.MyHistoryMsgActivity;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.BitmapUtil;
import com.selnovio.ichat.util.FileUtil;
import com.selnovio.ichat.util.MD5;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * <调用拍照的自定义裁剪图片>
 */

public class SettingCenterFragment extends CIMMonitorFragment implements View.OnClickListener, HttpAPIResponser {
    /**
     * Request code for the camera capture. The capture is written to the EXTRA_OUTPUT file and the
     * result Intent is not read, so the crop step uses the saved imgUriFromTakePhoto.
     */
    public static final int PICK_IMG_1 = 1;
    public static final int PICK_IMG_2 = 2;
    final int ACTION_SHEET_ABOUT_BUTTON = 1;

    /**
     * Set in jumpToTakePhoto and read back when PICK_IMG_1 returns.
     */
    private Uri imgUriFromTakePhoto;
    /**
     * File to upload: first the camera target, then replaced by the crop target in
     * getUploadTempFile. It is null until the user starts a pick, and while it is null request 11
     * sends nothing.
     */
    private File protraitFile;
    private String mImgResultPath;

    /** UI Fields */
    private TextView mTvTitle;
    private WebImageView mImgHeaderBg;
    private WebImageView mUserHeadIcon;
    private TextView mUserName;
    private Button mBtnLoginOut;
    private RelativeLayout mLayoutAbout;
    private RelativeLayout mLayoutModifyProfile;
    private RelativeLayout mLayoutSystemSetting;
    private RelativeLayout mLayoutFind;
    /**
     * Reloaded from the database in initData and onResume; getRequestParams sets bgpic on it
     * before the upload.
     */
    private User user;
    private HttpAPIRequester requester;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_settingcenter, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mBtnLoginOut = (Button) view.findViewById(R.id.logoutButton);
        mTvTitle = (TextView) view.findViewById(R.id.TITLE_TEXT);
        mLayoutAbout = (RelativeLayout) view.findViewById(R.id.about_item);
        mLayoutModifyProfile = (RelativeLayout) view.findViewById(R.id.modify_profile_item);
        mLayoutSystemSetting = (RelativeLayout) view.findViewById(R.id.system_config_item);
        mLayoutFind = (RelativeLayout) view.findViewById(R.id.haen_find);
        mUserHeadIcon = (WebImageView) view.findViewById(R.id.icon);
        mUserName = (TextView) view.findViewById(R.id.name);
        mImgHeaderBg = (WebImageView) view.findViewById(R.id.iv_profile_header);

        // Header height follows the screen width at a 5:9 ratio in integer math: a 1080-pixel-wide
        // screen gives 1080*5/9 = 600 pixels.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        ViewGroup.LayoutParams params = mImgHeaderBg.getLayoutParams();
        params.height = outMetrics.widthPixels * 5 / 9;
        mImgHeaderBg.setLayoutParams(params);
        mImgHeaderBg.invalidate();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData runs before setListener, so user and requester exist before any click can reach
        // onClick or start a request.
        initData();
        setListener();
    }

    private void setListener() {
        mBtnLoginOut.setOnClickListener(this);
        mLayoutAbout.setOnClickListener(this);
        mLayoutModifyProfile.setOnClickListener(this);
        mLayoutSystemSetting.setOnClickListener(this);
        mLayoutFind.setOnClickListener(this);
        mUserHeadIcon.setOnClickListener(this);
        mImgHeaderBg.setOnClickListener(this);
    }

    private void initData() {
        mTvTitle.setText(R.string.common_setting);
        // The user is read here, before onResume reads it again.
        user = UserDBManager.getManager().getCurrentUser();
        mUserName.setText(user.name);
        mUserHeadIcon.load(Constant.BuildIconUrl.geIconUrl(user.icon), R.drawable.icon_head_default);
        loadHeaderBg();
        requester = new HttpAPIRequester(this);
    }

    @Override
    public void onResume() {
        // The user is read again every time the fragment comes back to the front, so the name,
        // the head icon and a later header change hold what the profile screen saved.
        user = UserDBManager.getManager().getCurrentUser();
        mUserName.setText(user.name);
        loadUserHeadIcon();
        super.onResume();
    }

    private void loadUserHeadIcon() {
        mUserHeadIcon.load(Constant.BuildIconUrl.geIconUrl(user.icon), R.drawable.icon_head_default);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The head icon opens the message history; only the header picture starts the image
            // flow.
            case R.id.icon :
                startActivity(new Intent(getActivity(), MyHistoryMsgActivity.class));
                break;
            case R.id.iv_profile_header :
                setupImageSelectorPopup();
                break;
            case R.id.modify_profile_item :
                startActivity(new Intent(getActivity(), ProfileEditActivity.class));
                break;
            case R.id.system_config_item :
                startActivity(new Intent(getActivity(), SystemConfigActivity.class));
                break;
            case R.id.haen_find :
                startActivity(new Intent(getActivity(), FindSquareActivity.class));
                break;
            case R.id.about_item :
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.logoutButton :
                doLogout();
                break;
            default :
                break;

        }
    }

    /**
     * The local user record is cleared first and then the host's logout runs. The cast needs the
     * fragment to sit inside HomeActivity, otherwise it throws ClassCastException.
     */
    public void doLogout() {
        UserDBManager.getManager().clear();
        ((HomeActivity) getActivity()).doLogout();
    }

    /**
     * 选择结果捕获事件
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // cancelled picker, camera or crop: nothing to process
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case PICK_IMG_1 :
                // Camera result: crops the file written at imgUriFromTakePhoto.
                startPhotoZoom(getActivity(), imgUriFromTakePhoto);
                break;
            case 3 :
                // Gallery result: the picked image URI arrives in the result Intent.
                startPhotoZoom(getActivity(), data.getData());
                break;
            case 11 :
                // Both values are set by getUploadTempFile before the crop starts.
                if (this.mImgResultPath != null && protraitFile != null) {
                    requester.execute(new TypeReference<JSONObject>() {
                    }.getType(), null, "http://203.0.113.10:8080/ichat/cgi/user_updateBgpic.api");
                }
                break;
            default :
                break;
        }
    }

    public void setupImageSelectorPopup() {
        // Item order decides which: 0 is the camera and 1 is the gallery with request code 3,
        // matching the cases in onActivityResult.
        new AlertDialog.Builder(getActivity()).setItems(new String[] {
                getActivity().getString(R.string.take_a_shot),
                getActivity().getString(R.string.find_in_album)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0 :
                        jumpToTakePhoto();
                        break;
                    case 1 :
                        jumpToDCIM(3);
                    default :
                        break;
                }
            }
        }).create().show();
    }

    private Uri imageData = null;
    

    public void jumpToTakePhoto() {
        // The photo goes to a file in CACHE_DIR named by AppTools.getCameraFilePngName, and its
        // URI is kept for the crop step. Both path fields are replaced again once the crop starts.
        mImgResultPath = Constant.CACHE_DIR;
        protraitFile = new File(mImgResultPath, AppTools.getCameraFilePngName());
        imgUriFromTakePhoto = Uri.fromFile(protraitFile);
        Intent intentTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, imgUriFromTakePhoto);
        startActivityForResult(intentTakePicture, PICK_IMG_1);
    }

    public void jumpToDCIM(int activityForResultCode) {
        // Below KitKat (API 19) the gallery is opened with ACTION_GET_CONTENT; from KitKat on,
        // ACTION_PICK on external images is used. Both go through a chooser and return with the
        // given code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.info_set_gallery)), activityForResultCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.info_set_gallery)), activityForResultCode);
        }
    }

    public void startPhotoZoom(Activity activity, Uri uri) {
        // Crop request: a 7:4 selection, 640x480 output with scaling up allowed, written to the
        // file from getUploadTempFile and returned with code 11.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*"); // crop=true是设置在开启的Intent中设置显示的view可以剪裁
        // getUploadTempFile also sets mImgResultPath and protraitFile, which the code 11 branch
        // and getRequestParams then use.
        intent.putExtra("output", getUploadTempFile(activity, uri));
        intent.putExtra("crop", "true"); // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 7);
        intent.putExtra("aspectY", 4); // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 480);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        startActivityForResult(intent, 11);
    }

    private Uri getUploadTempFile(Activity activity, Uri uri) {
        String imgTempPath = Constant.CACHE_DIR;
        // The timestamp has one-second resolution, so two crops started in the same second get the
        // same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        // Resolves the source path with getAbsolutePathFromNoStandardUri first, and falls back to
        // BitmapUtil.getAbsoluteImagePath with the activity when that is empty.
        String thePath = BitmapUtil.getAbsolutePathFromNoStandardUri(uri);
        if (TextUtils.isEmpty(thePath)) {
            thePath = BitmapUtil.getAbsoluteImagePath(activity, uri);
        }
        // The extension follows the source image and falls back to jpg when FileUtil.getFileFormat
        // returns empty; a png source gives haen_crop_ plus the 14-digit yyyyMMddHHmmss stamp plus
        // .png.
        String ext = FileUtil.getFileFormat(thePath);
        if (TextUtils.isEmpty(ext)) {
            ext = "jpg";
        }
        String cropFileName = "haen_crop_" + timeStamp + "." + ext;
        // The crop file lies in CACHE_DIR.
        mImgResultPath = imgTempPath + "/" + cropFileName;
        protraitFile = new File(mImgResultPath);
        return Uri.fromFile(protraitFile);
    }

    @Override
    public void onSuccess(Object data, List<?> list, Page page, String code, String url) {
        hideProgressDialog();
        // For a non-200 code the old header stays. user.bgpic was already changed in memory by
        // getRequestParams but is not stored, and onResume reloads the user from the database.
        if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
            loadHeaderBg();
            UserDBManager.getManager().update(user);
        }
    }

    @Override
    public void onFailed(Exception e) {
        // Only a failed request shows this message; a non-200 reply in onSuccess shows nothing.
        Toast.makeText(getActivity(), "设置失败，请稍候重试", Toast.LENGTH_SHORT).show();
        hideProgressDialog();
    }

    @Override
    public Map<String, Object> getRequestParams() {
        apiParams.put("account", user.account);
        try {
            if (protraitFile != null) {
                // The key depends only on the account, so every new picture uses the same key;
                // account alice gives BG_alice.
                user.bgpic = "BG_" + user.account;
                FileUploader.upload(user.bgpic, protraitFile);
                // Moved into CACHE_DIR under the MD5 of the background URL. Any earlier file is
                // deleted first because moveFile fails when the target exists. Afterwards
                // protraitFile no longer exists at its old path.
                String fileName = MD5.getMD5(Constant.BuildIconUrl.getBgPicUrlByID(user.bgpic));
                File desFile = new File(Constant.CACHE_DIR + "/" + fileName);
                FileUtils.deleteQuietly(desFile);
                FileUtils.moveFile(protraitFile, desFile);
            }
        } catch (Exception e) {
            // A picture that did not reach the server fails the request, so no key is saved.
            throw new RuntimeException(e);
        }
        apiParams.put("bgpic", user.bgpic);
        return apiParams;
    }

    @Override
    public void onRequest() {
        showProgressDialog(getString(R.string.tip_loading, getString(R.string.upload)));
    }

    private void loadHeaderBg() {
        Log.d("SettingCenter", "url--->>" + Constant.BuildIconUrl.getBgPicUrl(user.bgpic));
        mImgHeaderBg.load(Constant.BuildIconUrl.getBgPicUrl(user.bgpic), R.drawable.profile_cover_background);
    }
}
