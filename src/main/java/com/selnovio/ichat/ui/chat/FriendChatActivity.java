/*
 * Runs a one-to-one chat screen. Stored history is loaded page by page into messageList, which the
 * adapter displays, and live messages from the partner or composed by the user are added at the
 * end. Text, photos, voice, location and other payloads all end in submitToSendQueue, which builds
 * a Message and appends it to that shared list. Voice recording runs from dispatchTouchEvent:
 * pressing the voice button starts a MediaRecorder and a repeating one-second alarm whose
 * broadcasts drive the timer and an automatic stop at 60 seconds, and releasing ends it through
 * recordCompleted. finish broadcasts the last message with the partner before closing.
 */
package com.selnovio.ichat.ui.chat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selnovio.ichat.R;
import com.selnovio.ichat.adapter.ChatListViewAdapter;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.app.GlobalMediaPlayer;
import com.selnovio.ichat.app.GlobalVoicePlayer;
import com.selnovio.ichat.bean.ChatItem;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Group;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.MessageItemSource;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.ChatListView;
import com.selnovio.ichat.component.CustomInputPanelView;
import com.selnovio.ichat.component.SimpleInputPanelView;
import com.selnovio.ichat.db.FriendDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.ui.base.CIMMonitorFragmentActivity;
import com.selnovio.ichat.ui.contact.GroupDetailActivity;
import com.selnovio.ichat.ui.contact.UserDetailActivity;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.BitmapUtil;
import com.selnovio.ichat.util.ChatRecordTimeAscComparator;
import com.selnovio.ichat.util.MessageUtil;
import com.selnovio.ichat.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class FriendChatActivity extends CIMMonitorFragmentActivity implements View.OnClickListener, ChatListView.OnPreviouListener, SimpleInputPanelView.OnOperationListener, ChatListView.OnTouchDownListenter
{
    public ChatListView    chatListView;
    
    public ChatListViewAdapter adapter;
    
    /**
     * Account of the chat partner, from the "othersId" extra; used as the history query key, the
     * live sender filter and the receiver of outgoing messages.
     */
    public String              othersId;
    
    public String              othersName;
    
    public User                self;
    
    /**
     * Page of stored history last loaded. It drops to 0 when the first page comes back empty, and
     * the first live or sent message then sets it back to 1.
     */
    public int                  currentPage = 1;
    
    /**
     * Shared with the adapter and sorted by time on each load, with live messages appended at the
     * end; onDestroy sets it to null.
     */
    public ArrayList<Message>   messageList = new ArrayList<Message>();
    
    /**
     * Written into every outgoing message; subclasses overwrite it after onCreate.
     */
    public String              messageType = "0";
    
    Intent               recordReceiverIntent;
    
 // 延迟启动广播
    PendingIntent               recordPendingIntent;
    
    CustomInputPanelView customInputPanelView;
    
    Button                      voiceButton;
    
    /**
     * Wall-clock millis when recording started; the voice length is (endTime - startTime) / 1000
     * in whole seconds.
     */
    public long                 startTime;
    
    public long                 endTime;
    
    private MediaRecorder       mediaRecorder;
    
    public File                 voiceFile;
    
    /**
     * Guards recordCompleted so the alarm is cancelled and the recorder stopped and released once
     * per recording.
     */
    boolean                     isVoiceRecording = false;
    
    /**
     * Looked up on the first touch handled by dispatchTouchEvent together with recordTime and
     * recordingHint, which the alarm receiver also uses.
     */
    View                        voiceRecordingPanel;
    
    TextView                    recordTime;
    
    TextView                    recordingHint;
    
    RecordBroadcastReceiver     recordBroadcastReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_chat);
        ImageLoader.getInstance().clearMemoryCache();
        othersId = getIntent().getStringExtra("othersId");
        othersName = getIntent().getStringExtra("othersName");
        self = UserDBManager.getManager().getCurrentUser();
        initViews();
    }
    
    /**
     * 初始化界面
     */
    public void initViews()
    {
        ((TextView) findViewById(R.id.TITLE_TEXT)).setText(othersName);
        chatListView = (ChatListView) findViewById(R.id.chat_list);
        chatListView.setOnPreviouListener(this);
        findViewById(R.id.TOP_BACK_BUTTON).setOnClickListener(this);
        findViewById(R.id.TOP_BACK_BUTTON).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.TOP_BACK_BUTTON)).setText(R.string.common_message);
        findViewById(R.id.TOP_RIGHT_BUTTON_DETAIL).setOnClickListener(this);
        customInputPanelView = (CustomInputPanelView) findViewById(R.id.customInputPanelView);
        customInputPanelView.setOnOperationListener(this);
        voiceButton = (Button) findViewById(R.id.voiceButton);
        MessageDBManager.getManager().readBySender(othersId);// 打开窗口初始化时读取消息
        self = UserDBManager.getManager().getCurrentUser();
        adapter = new ChatListViewAdapter(this, messageList, othersId);
        chatListView.setAdapter(adapter);
        chatListView.setOnTouchDownListenter(this);
        // Must follow setAdapter, because loadChatRecord notifies the adapter and moves the list
        // selection.
        loadChatRecord();
        recordBroadcastReceiver = new RecordBroadcastReceiver();
        registerReceiver(recordBroadcastReceiver, recordBroadcastReceiver.getIntentFilter());
        recordReceiverIntent = new Intent(RecordBroadcastReceiver.ACTION_RECORDING);
        
        // Broadcast to the receiver registered above; dispatchTouchEvent schedules it to repeat
        // every second while a recording runs.
        recordPendingIntent = PendingIntent.getBroadcast(this, 0, recordReceiverIntent, 0);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Closes the screen when the partner can no longer be found in the database.
        if (getOthers() == null)
        {
            finish();
        }
    }
    
    /**
     * 加载聊天记录
     */
    public void loadChatRecord()
    {
        // Each page is merged into the whole list, which is then re-sorted, so older pages end up
        // above the messages already shown.
        List<Message> data = MessageDBManager.getManager().queryMessage(othersId, currentPage);
        if (data != null && !data.isEmpty())
        {
            messageList.addAll(data);
            Collections.sort(messageList, new ChatRecordTimeAscComparator());
            adapter.notifyDataSetChanged();
            if (currentPage == 1)
            {
                // On the first page the list jumps to its newest message.
                chatListView.setSelection(messageList.size());
            }
            else
            {
                // After an older page is merged, its messages fill positions 0 to data.size() - 1,
                // so selecting data.size() keeps the previous top message in view; with 20 older
                // messages it stays at position 20.
                chatListView.setSelection(data.size());
            }
        }
        else
        {
            // An empty page is not counted, so the next pull asks for the same page again; if the
            // first page is empty this leaves 0.
            --currentPage;
        }
        chatListView.previousComplete();
    }
    
    @Override
    public void onMessageReceived(com.selnovio.cim.nio.mutual.Message message)
    {
    	Message msg = MessageUtil.transform(message);
        // Every message accepted here is marked with status "1" in the database once it is shown.
        if ("0".equals(msg.type) && msg.sender.equals(othersId))// 内部消息只接收用户消息
        {
            messageList.add(msg);
            adapter.notifyDataSetChanged();
            chatListView.setSelection(chatListView.getBottom());
            MessageDBManager.getManager().updateStatus(msg.gid, "1");
            // After a history load came back empty, the first live message sets the page count
            // back to 1.
            if (messageList.size() == 1 && currentPage == 0)
            {
                currentPage = 1;
            }
        }
    }
    
    @Override
    public void onPreviou()
    {
        currentPage++;
        loadChatRecord();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {// 拍照
                String photoPath = Constant.CACHE_DIR + "/" + customInputPanelView.photoFile.getName();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first decode reads only the photo's size, which feeds the sample size
                // calculation below.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoPath, opts);
                // The sample size is chosen from the photo's bounds against a budget of
                // 800 * 600 = 480,000 pixels.
                opts.inSampleSize = AppTools.computeSampleSize(opts, -1, 800 * 600);
                opts.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath, opts);
                compressThenToSend(bitmap, customInputPanelView.photoFile);
            }
            else if (requestCode == 2)
            {
                try
                {
                    // A gallery picture is loaded at full size, and a new empty file in the cache
                    // directory becomes the target of the compression; on IOException nothing is
                    // sent.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                    customInputPanelView.photoFile = new File(Constant.CACHE_DIR + "/" + StringUtils.getUUID());
                    customInputPanelView.photoFile.createNewFile();
                    compressThenToSend(bitmap, customInputPanelView.photoFile);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else if (requestCode == 3)// 收藏地理位置到消息队列
            {
                // The "info" extra becomes the content and the "file" extra the file name.
                submitToSendQueue(data.getStringExtra("info"), data.getStringExtra("file"), "3");
            }
            else if (requestCode == 4)
            {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> mapData = (HashMap<String, Object>) data.getSerializableExtra("data");
                // The file name is taken out of the map, and the remaining entries are sent as
                // JSON content.
                String fileName = mapData.get("file").toString();
                mapData.remove("file");
                submitToSendQueue(JSON.toJSONString(mapData), fileName, "4");
            }
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // While the voice button is shown, every touch in the window passes through here first, so
        // the press and release on the button are tracked even when the finger leaves it.
        if (voiceButton.getVisibility() != View.VISIBLE)// 开启语音输入时菜单为激活状态
        {
            return super.dispatchTouchEvent(ev);
        }
        // Slots 0 and 1 get the button's left and top in window coordinates; 2 and 3 are filled
        // with its right and bottom.
        int[] loc = new int[4];
        voiceButton.getLocationInWindow(loc);
        loc[2] = loc[0] + voiceButton.getWidth();
        loc[3] = loc[1] + voiceButton.getHeight();
        if (voiceRecordingPanel == null)
        {
            voiceRecordingPanel = findViewById(R.id.recordingPanelView);
            recordTime = (TextView) findViewById(R.id.recordingTime);
            recordingHint = (TextView) findViewById(R.id.recordingHint);
        }
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A recording starts only when the press lands on the button; the first alarm
                // fires one second later.
                if (AppTools.contains(loc, ev))
                {
                    GlobalMediaPlayer.getPlayer().start(R.raw.startrecord);
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 1000, recordPendingIntent);
                    isVoiceRecording = true;
                    voiceButton.setSelected(true);
                    voiceButton.setText(R.string.label_chat_soundrecord_pressed);
                    recordingHint.setText(R.string.label_chat_soundcancle);
                    try
                    {
                        voiceRecordingPanel.setVisibility(View.VISIBLE);
                        mediaRecorder = new MediaRecorder();
                        // The recorder is configured in the order MediaRecorder requires: source,
                        // output format, encoder, file, then prepare and start.
                        voiceFile = new File(Constant.CACHE_DIR + "/" + UUID.randomUUID().toString());
                        voiceFile.createNewFile();
                        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        mediaRecorder.setOutputFile(voiceFile.getAbsolutePath());
                        mediaRecorder.prepare();
                        // Taken just before start, so the alarm ticks and the release measure from
                        // the same moment.
                        startTime = System.currentTimeMillis();
                        mediaRecorder.start();
                    }
                    catch (Exception e)
                    {
                        // A recording that could not start is discarded at once, so the release
                        // and the alarm find nothing to send.
                        e.printStackTrace();
                        recordCompleted(false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                endTime = System.currentTimeMillis();
                // Sends only if released on the button after at least one whole second: 1500 ms
                // gives 1 and sends, 900 ms gives 0 and discards.
                recordCompleted(AppTools.contains(loc, ev) && ((endTime - startTime) / 1000) > 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving only switches the hint and the banner and button states as the finger
                // leaves or re-enters the button; the recording keeps running.
                if (isVoiceRecording)
                {
                    if (!AppTools.contains(loc, ev))
                    {
                        recordingHint.setText(R.string.label_chat_unlashcancle);
                        findViewById(R.id.recordingBanner).setSelected(true);
                        voiceButton.setSelected(false);
                    }
                    else
                    {
                        recordingHint.setText(R.string.label_chat_soundcancle);
                        findViewById(R.id.recordingBanner).setSelected(false);
                        voiceButton.setSelected(true);
                    }
                }
                break;
        }
        // The event always continues to the normal view dispatch as well.
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * 录音完成的调用
     */
    private void recordCompleted(boolean isValid)
    {
        if (isVoiceRecording)
        {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Cancelled before stopping, so no further tick reaches the receiver for this
            // recording.
            am.cancel(recordPendingIntent);
            try
            {
                // MediaRecorder.stop throws when no audio was captured. Such a recording is not
                // kept, the recorder is released either way and the UI reset below still runs.
                mediaRecorder.stop();
            }
            catch (Exception e)
            {
                isValid = false;
            }
            finally
            {
                mediaRecorder.release();
            }
            voiceButton.setSelected(false);
            voiceRecordingPanel.setVisibility(View.GONE);
            voiceButton.setText(R.string.label_chat_soundrecord_normal);
            if (isValid)
            {
                // Content is the length in whole seconds, so 7800 ms is sent as "7", with the
                // voice file's name and type "2".
                submitToSendQueue(String.valueOf(((endTime - startTime) / 1000)), voiceFile.getName(), "2");
            }
            else
            {
                FileUtils.deleteQuietly(voiceFile);
            }
        }
        // Cleared in every case, so a release after the 60-second automatic stop, or after a
        // failed start, does nothing.
        isVoiceRecording = false;
        
    }
    
    /**
     * 获取对方信息
     */
    public MessageItemSource getOthers()
    {
        // Overridden by subclasses; a null result closes the screen in onResume.
        return FriendDBManager.getManager().queryFriend(othersId);
    }
    
    @Override
    public void onSendContent(String content)
    {
        // Plain text goes as type "0" with no file, and the input box is emptied afterwards.
        submitToSendQueue(content, null, "0");
        ((EditText) findViewById(R.id.messageEditText)).getText().clear();
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.TOP_BACK_BUTTON:
                finish();
                break;
            case R.id.TOP_RIGHT_BUTTON_DETAIL:
                MessageItemSource other = getOthers();
                Intent intent = new Intent();
                // The detail screen is chosen by the runtime type of the partner record, Group or
                // Friend.
                if (other instanceof Group)
                {
                    intent.setClass(this, GroupDetailActivity.class);
                    intent.putExtra("group", (Group) other);
                }
                if (other instanceof Friend)
                {
                    intent.setClass(this, UserDetailActivity.class);
                    intent.putExtra("user", (Friend) other);
                }
                startActivity(intent);
                break;
        }
    }
    
    /**
     * 提交消息到发送队列
     * 
     * @param content
     *            消息内容
     * @param fileName
     *            文件名称
     * @param fileType
     *            文件类型
     */
    public void submitToSendQueue(String content, String fileName, String fileType)
    {
        Message message = new Message();
        // gid and createTime both come from the current time in millis, read by two separate
        // calls.
        message.gid = String.valueOf(System.currentTimeMillis());
        message.content = content;
        message.sender = self.account;
        message.receiver = othersId;
        message.fileType = fileType;
        message.file = fileName;
        message.type = messageType;
        message.createTime = String.valueOf(System.currentTimeMillis());
        // Nothing is written to the database or network here; the message only joins messageList
        // with status "-1".
        message.status = "-1";
        messageList.add(message);
        adapter.notifyDataSetChanged();
        chatListView.setSelection(chatListView.getBottom());
        // After an empty history load, the first sent message sets the page count back to 1, as in
        // onMessageReceived.
        if (messageList.size() == 1 && currentPage == 0)
        {
            currentPage = 1;
        }
        // Both input panels are closed after each submission.
        findViewById(R.id.emoticoPanelView).setVisibility(View.GONE);
        findViewById(R.id.panelAioTool).setVisibility(View.GONE);
    }
    
    public void compressThenToSend(Bitmap bitmap, File file)
    {
        // The compressed photo is written to the given file, which is then renamed to a new random
        // name stored under "image".
        Bitmap resultBitmap = BitmapUtil.compressionAndSavePhoto(800, bitmap, file);
        StringBuffer fileBuffer = new StringBuffer();
        String orgImage = StringUtils.getUUID();
        file.renameTo(new File(Constant.CACHE_DIR + "/" + orgImage));
        HashMap<String, Object> map = new HashMap<String, Object>();
        // ow and oh hold the size of the compressed image, and tw and th the size of the
        // thumbnail.
        map.put("ow", resultBitmap.getWidth());
        map.put("oh", resultBitmap.getHeight());
        map.put("image", orgImage);
        final String thumbnailFile = StringUtils.getUUID();
        fileBuffer.append(orgImage);
        Bitmap thumbnailBitmap = BitmapUtil.getThumbnail(resultBitmap, thumbnailFile);
        map.put("tw", thumbnailBitmap.getWidth());
        map.put("th", thumbnailBitmap.getHeight());
        // When getThumbnail returns the same bitmap object, no thumbnail file exists, so
        // "thumbnail" points to the original and the file list holds one name; otherwise it reads
        // "original,thumbnail".
        if (thumbnailBitmap != resultBitmap)
        {
            map.put("thumbnail", thumbnailFile);
            fileBuffer.append(",").append(thumbnailFile);
        }
        else
        {
            map.put("thumbnail", orgImage);
        }
        // The size and name map is sent as JSON content with type "1".
        submitToSendQueue(JSON.toJSONString(map), fileBuffer.toString(), "1");
    }
    
    @Override
    public void onDestroy()
    {
        // After this messageList is null, which finish checks before reading it.
        messageList.clear();
        messageList = null;
        GlobalVoicePlayer.getPlayer().stop();
        unregisterReceiver(recordBroadcastReceiver);
        super.onDestroy();
    }
    
    @Override
    public void finish()
    {
        // With at least one message, the last one and the partner record go out as a ChatItem in a
        // MESSAGE_APPEND broadcast.
        if (messageList != null && !messageList.isEmpty())
        {
            ChatItem item = new ChatItem();
            item.source = getOthers();
            item.message = messageList.get(messageList.size() - 1);
            Intent intent = new Intent();
            intent.putExtra("data", item);
            intent.setAction("com.selnovio.ichat.MESSAGE_APPEND");
            sendBroadcast(intent);
        }
        super.finish();
    }
    
    @Override
    public void onTouchDown()
    {
        // A touch on the chat list resets the input panel.
        customInputPanelView.reset();
    }
    
    /**
     * 接收倒计时广播，当到60秒时，录音自动完成
     * 
     */
    public class RecordBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * The same action is used for the PendingIntent and the receiver's filter, so the alarm
         * reaches this receiver.
         */
        public static final String ACTION_RECORDING = "ACTION_RECORDING";
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long now = System.currentTimeMillis();
            // Whole seconds since startTime; at 60 or more the recording is completed as valid
            // with endTime set to now.
            int seconds = (int) ((now - startTime) / 1000);
            if (seconds >= 60)
            {
                endTime = now;
                recordCompleted(true);
            }
            else if (seconds < 10)
            {
                // Below ten the seconds get a leading zero, so 7 shows as "00:07" and 42 as
                // "00:42".
                recordTime.setText("00:0" + seconds);
            }
            else
            {
                recordTime.setText("00:" + seconds);
            }
        }
        
        public IntentFilter getIntentFilter()
        {
            // Matches only the recording tick action.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(RecordBroadcastReceiver.ACTION_RECORDING);
            return intentFilter;
        }
    }
}
