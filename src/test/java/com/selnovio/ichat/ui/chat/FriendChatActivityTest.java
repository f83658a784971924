/*
 * Drives FriendChatActivity and GroupChatActivity under Robolectric. Before each test TestSession
 * signs in as "me" with friend "bob" and group "g1". After each test the returned database is
 * closed and the session reset. The helpers do the groundwork. msg builds stored messages, open
 * starts a chat and drains the main looper, and touch sends events by window position through the
 * activity. pull drags the list from its top, and row maps an adapter position to its visible
 * child. The tests cover paging history, sending text, voice recording and its discard cases,
 * camera, gallery and file messages, pushed messages and notices, and the detail, delete and leave
 * actions.
 */
package com.selnovio.ichat.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.selnovio.cim.nio.constant.CIMConstant;
import com.selnovio.ichat.R;
import com.selnovio.ichat.TestSession;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.ChatItem;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.db.ConfigDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.NoticeDBManager;
import com.selnovio.ichat.ui.contact.GroupDetailActivity;
import com.selnovio.ichat.ui.contact.UserDetailActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendChatActivityTest {

    private SQLiteDatabase db;

    @Before
    public void signIn() {
        db = TestSession.signInWithFriendAndGroup("me", "bob");
    }

    @After
    public void signOut() {
        db.close();
        TestSession.reset();
    }

    /** A stored text between me and bob, unread when bob sent it. */
    static Message msg(String gid, String sender, String content, long time) {
        // Own messages go to bob with status "1"; bob's come to me with status "0". The time is
        // stored as a decimal string.
        boolean mine = "me".equals(sender);
        return TestSession.msg(gid, sender, mine ? "bob" : "me", "0", "0", content, String.valueOf(time), mine ? "1" : "0");
    }

    static <T extends FriendChatActivity> T open(Class<T> cls, String othersId) {
        // The peer's id doubles as its display name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("othersId", othersId)
                .putExtra("othersName", othersId);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Drains work the activity posted while starting, such as the first history load, before
        // the test reads its state.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch event in the window, at the view's top left corner moved by dx and dy. */
    static void touch(Activity activity, View view, int action, int dx, int dy) {
        // Window coordinates are used because the event is sent through the activity's
        // dispatchTouchEvent, which routes by position in the window.
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, loc[0] + dx, loc[1] + dy, 0));
        idle();
    }

    static void pull(FriendChatActivity a) {
        // Scrolls to the first row before dragging. The press lands 5 px below the list's top and
        // the release 195 px lower, a downward drag.
        a.chatListView.setSelection(0);
        idle();
        touch(a, a.chatListView, MotionEvent.ACTION_DOWN, 20, 5);
        touch(a, a.chatListView, MotionEvent.ACTION_UP, 20, 200);
    }

    static View row(FriendChatActivity a, int position) {
        // getChildAt indexes only visible children, so the adapter position is shifted by the
        // first visible one. A row scrolled out of view gives null.
        return a.chatListView.getChildAt(position - a.chatListView.getFirstVisiblePosition());
    }

    @Test
    public void historyIsPagedOnPullAndTheScreenClosesWithoutItsPeer() {
        MessageDBManager manager = MessageDBManager.getManager();
        // Forty-five alternating messages t0 to t44, with times 1000 to 1044, ascending in the
        // same order as their numbers.
        for (int i = 0; i < 45; i++) {
            manager.saveMessage(msg("m" + i, i % 2 == 0 ? "bob" : "me", "t" + i, 1000 + i));
        }
        manager.saveMessage(msg("c1", "carol", "other", 2000));
        FriendChatActivity a = open(FriendChatActivity.class, "bob");
        // The first page is the 20 newest, t25 to t44, kept oldest first.
        assertEquals(20, a.adapter.getCount());
        assertEquals("t25", a.messageList.get(0).content);
        assertEquals("t44", a.messageList.get(19).content);
        // Opening bob's chat marks his messages read, while carol's unread message is left alone.
        assertEquals(0, manager.countNewBySender("bob"));
        assertEquals(1, manager.countNewBySender("carol"));

        // each pull, once the one before it completed, loads the next older page
        pull(a);
        assertEquals(40, a.messageList.size());
        // The second pull finds only the 5 oldest left, t0 to t4, so the list reaches 45.
        pull(a);
        assertEquals(45, a.messageList.size());
        assertEquals("t0", a.messageList.get(0).content);
        pull(a);
        // A third pull finds nothing older: the list stays at 45 and the page counter rests at 3.
        assertEquals(45, a.messageList.size());
        assertEquals(3, a.currentPage);

        // A peer that is not among the signed-in user's friends closes the chat at once.
        assertTrue(open(FriendChatActivity.class, "nobody").isFinishing());
    }

    @Test
    public void textIsSentAndATouchOnTheListCollapsesThePanel() {
        FriendChatActivity a = open(FriendChatActivity.class, "bob");
        // Appending the first emoticon key checks that the sent text is shown with the key
        // replaced by one image span.
        String key = a.getResources().getStringArray(R.array.emoticoKeys)[0];
        EditText text = (EditText) a.findViewById(R.id.messageEditText);
        text.setText("hi " + key);
        a.findViewById(R.id.sendMessageButton).performClick();
        idle();
        Message sent = a.messageList.get(0);
        assertEquals("hi " + key, sent.content);
        assertEquals("", text.getText().toString());
        TextView shown = (TextView) row(a, 0).findViewById(R.id.my_text);
        assertEquals(1, ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class).length);
        // Row 0 is the user's own message, so the other side's bubble in that row stays hidden.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.othersMsgBox).getVisibility());

        a.findViewById(R.id.chat_aio_tool).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelAioTool).getVisibility());
        // A press on the message list alone collapses the open tool panel.
        touch(a, a.chatListView, MotionEvent.ACTION_DOWN, 20, 20);
        assertEquals(View.GONE, a.findViewById(R.id.panelAioTool).getVisibility());
    }

    @Test
    public void voiceIsKeptOnReleaseInsideOrAt60SecondsAndDiscardedOtherwise() throws Exception {
        FriendChatActivity a = open(FriendChatActivity.class, "bob");
        // The recording clock ticks through alarms, so the shadow lets the test see whether a tick
        // is scheduled and fire it by hand.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(AlarmManager.class));
        a.findViewById(R.id.voiceSwitchButton).performClick();
        idle();
        View button = a.findViewById(R.id.voiceButton);
        TextView time = (TextView) a.findViewById(R.id.recordingTime);

        // a recording that cannot start, its folder gone, is dropped at once
        File cache = new File(Constant.CACHE_DIR);
        // With the cache folder deleted the voice file cannot be created, so no panel, alarm or
        // message should appear.
        FileUtils.deleteDirectory(cache);
        touch(a, button, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.GONE, a.findViewById(R.id.recordingPanelView).getVisibility());
        assertNull(alarms.peekNextScheduledAlarm());
        touch(a, button, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(a.messageList.isEmpty());
        cache.mkdirs();

        touch(a, button, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.recordingPanelView).getVisibility());
        assertEquals("Slide up to cancel", ((TextView) a.findViewById(R.id.recordingHint)).getText().toString());
        // on a fresh install too, the recording has its file and starts now
        assertTrue(a.voiceFile.exists());
        assertTrue(System.currentTimeMillis() - a.startTime < 1000);
        // the recording began 1.5 s ago (set from the clock, half a second from each whole second, so a
        // slow run does not change the whole seconds counted)
        a.startTime = System.currentTimeMillis() - 1500;
        // Firing the scheduled alarm runs one tick. 1500 ms elapsed shows as "00:01", counting
        // whole seconds.
        alarms.peekNextScheduledAlarm().operation.send(0);
        idle();
        assertEquals("00:01", time.getText().toString());
        // At 2500 ms the release keeps the recording, and its content is the whole seconds, "2".
        // File type "2" marks voice.
        a.startTime = System.currentTimeMillis() - 2500;
        touch(a, button, MotionEvent.ACTION_UP, 5, 5);
        Message voice = a.messageList.get(0);
        assertEquals("2", voice.fileType);
        assertEquals("2", voice.content);
        assertEquals(a.voiceFile.getName(), voice.file);
        assertTrue(a.voiceFile.exists());
        assertEquals(View.GONE, a.findViewById(R.id.recordingPanelView).getVisibility());
        // Releasing cancels the pending tick.
        assertNull(alarms.peekNextScheduledAlarm());

        // a voice bubble plays its file
        MediaPlayer[] played = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
        // Gives the shadow player a 2000 ms clip with no preparation delay, so the click can start
        // playback at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.voiceFile.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        row(a, 0).findViewById(R.id.my_chat_balloon).performClick();
        assertTrue(played[0].isPlaying());

        // dragged out and released outside
        touch(a, button, MotionEvent.ACTION_DOWN, 5, 5);
        File discarded = a.voiceFile;
        // Moving the start 2 s back makes the clip long enough to keep. The discard below must
        // then come from leaving the button, not from brevity.
        a.startTime -= 2000;
        // 300 px above the button's corner is outside it, which switches the hint to the
        // release-to-cancel text.
        touch(a, button, MotionEvent.ACTION_MOVE, 5, -300);
        assertEquals("Release to cancel", ((TextView) a.findViewById(R.id.recordingHint)).getText().toString());
        touch(a, button, MotionEvent.ACTION_UP, 5, -300);
        assertFalse(discarded.exists());
        // released inside within a second
        touch(a, button, MotionEvent.ACTION_DOWN, 5, 5);
        discarded = a.voiceFile;
        // A start time of now gives under a second of sound, so the file is deleted and no message
        // is added.
        a.startTime = System.currentTimeMillis();
        touch(a, button, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(discarded.exists());
        assertEquals(1, a.messageList.size());

        // held for 60 seconds
        touch(a, button, MotionEvent.ACTION_DOWN, 5, 5);
        // At 60.5 s the tick itself ends the recording without a release. It sends "60" as the
        // second message and schedules no further tick.
        a.startTime = System.currentTimeMillis() - 60500;
        alarms.peekNextScheduledAlarm().operation.send(0);
        idle();
        assertEquals("60", a.messageList.get(1).content);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** The chat, noting the size of the last photo that it hands on to send. */
    public static class PhotoChatActivity extends FriendChatActivity {
        /**
         * Width and height of the bitmap last handed to compressThenToSend.
         */
        int[] handed;

        @Override
        public void compressThenToSend(Bitmap bitmap, File file) {
            handed = new int[] {bitmap.getWidth(), bitmap.getHeight()};
            super.compressThenToSend(bitmap, file);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCameraPhotoAndAPickedFileBecomeMessages() throws Exception {
        PhotoChatActivity a = open(PhotoChatActivity.class, "bob");
        a.findViewById(R.id.chat_aio_tool).performClick();
        a.findViewById(R.id.tool_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        // Writes a 1600 by 1200 PNG where the camera intent was told to save.
        try (FileOutputStream out = new FileOutputStream(a.customInputPanelView.photoFile)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
        // The photo is decoded at half size, 800 by 600, before it is compressed. The content then
        // records the full width 800 and the thumbnail width 200.
        assertArrayEquals(new int[] {800, 600}, a.handed); // decoded sampled
        Message image = a.messageList.get(0);
        assertEquals("1", image.fileType);
        JSONObject content = JSON.parseObject(image.content);
        assertEquals(800, content.getIntValue("ow"));
        assertEquals(200, content.getIntValue("tw"));
        // The message's file field joins the image and thumbnail names with a comma, and both
        // files sit in the cache folder.
        assertEquals(content.getString("image") + "," + content.getString("thumbnail"), image.file);
        assertTrue(new File(Constant.CACHE_DIR, content.getString("image")).exists());
        assertTrue(new File(Constant.CACHE_DIR, content.getString("thumbnail")).exists());
        ImageView bubble = (ImageView) row(a, 0).findViewById(R.id.image);
        // The thumbnail loads asynchronously, so this waits for the rounded drawable before
        // checking its size.
        TestSession.waitFor(() -> bubble.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable); // the thumbnail
        assertTrue(bubble.getWidth() > 40 && bubble.getHeight() > 40);

        a.findViewById(R.id.tool_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, gallery.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Serves the gallery URI from the image just saved, so the picked photo decodes like the
        // camera one.
        shadowOf(a.getContentResolver()).registerInputStream(photo, new FileInputStream(new File(Constant.CACHE_DIR, content.getString("image"))));
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals("1", a.messageList.get(1).fileType);

        HashMap<String, Object> picked = new HashMap<String, Object>();
        picked.put("file", "/sdcard/report.pdf");
        picked.put("size", 2048L);
        // The picked file's result is sent straight to the activity with request code 4 and a map
        // of path and size; the row shows only the file's name.
        a.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("data", picked));
        idle();
        Message file = a.messageList.get(2);
        assertEquals("/sdcard/report.pdf", file.file);
        assertEquals("report.pdf", ((TextView) row(a, 2).findViewById(R.id.fileName)).getText().toString());
    }

    static void push(String mid, String type, String sender, String content) {
        // Builds a pushed text message to "me" with a fixed timestamp, then broadcasts it the way
        // the push client delivers messages.
        com.selnovio.cim.nio.mutual.Message m = new com.selnovio.cim.nio.mutual.Message();
        m.setMid(mid);
        m.setType(type);
        m.setFileType("0");
        m.setSender(sender);
        m.setReceiver("me");
        m.setContent(content);
        m.setTimestamp(5000);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(CIMConstant.IntentAction.ACTION_MESSAGE_RECEIVED).putExtra("message", m));
        idle();
    }

    @Test
    public void aPushIsStoredSoundedAndShownReadByTheChatOfItsPeer() {
        int[] sounds = new int[1];
        // Counts MediaPlayer instances as a measure of how many arrival sounds played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds[0]++);
        FriendChatActivity a = open(FriendChatActivity.class, "bob");
        push("p1", "0", "bob", "hello");
        push("p2", "0", "carol", "not here");
        push("n1", "801", "bob", "{}");
        assertEquals(1, a.messageList.size());
        assertEquals("hello", a.messageList.get(0).content);
        MessageDBManager manager = MessageDBManager.getManager();
        assertEquals("1", manager.queryMessageById("p1").status);
        // bob's message reaches his open chat and is stored read. carol's is stored but stays
        // unread.
        assertEquals("0", manager.queryMessageById("p2").status);
        assertNull(manager.queryMessageById("n1"));
        // Type 801 is stored as a notice instead of a chat message.
        assertEquals(1, NoticeDBManager.getManager().countNotice(new String[]{"801"}));
        // Each of the three pushes plays a sound.
        assertEquals(3, sounds[0]);

        // Turning the sound switch off stops further arrival sounds, so the count stays at 3.
        ConfigDBManager.getManager().saveConfig("sound_switch", "0");
        GroupChatActivity g = open(GroupChatActivity.class, "g1");
        push("p3", "0", "g1", "not a group message");
        // A group push of type "3" carries the sender and text as JSON. The plain type "0" message
        // from the group id is not shown in the group chat.
        push("p4", "3", "g1", "{\"user\":{\"account\":\"ann\",\"name\":\"Ann\"},\"content\":\"hi all\"}");
        assertEquals(1, g.messageList.size());
        assertEquals("hi all", ((TextView) row(g, 0).findViewById(R.id.others_text)).getText().toString());
        assertEquals(1, a.messageList.size());
        assertEquals(3, sounds[0]);
    }

    @Test
    public void detailOpensThePeerALongPressDeletesAndLeavingBroadcastsTheLast() {
        MessageDBManager.getManager().saveMessage(msg("m1", "bob", "first", 1000));
        MessageDBManager.getManager().saveMessage(msg("m2", "me", "second", 1001));
        FriendChatActivity a = open(FriendChatActivity.class, "bob");
        // Row 1 is "second", the user's own newer message; a long press on its bubble deletes it
        // from the list and the database.
        row(a, 1).findViewById(R.id.my_chat_balloon).performLongClick();
        idle();
        assertEquals(1, a.messageList.size());
        assertNull(MessageDBManager.getManager().queryMessageById("m2"));

        a.findViewById(R.id.TOP_RIGHT_BUTTON_DETAIL).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail action opens the peer's profile with a Friend for bob.
        assertEquals("bob", ((Friend) detail.getSerializableExtra("user")).account);
        GroupChatActivity g = open(GroupChatActivity.class, "g1");
        g.findViewById(R.id.TOP_RIGHT_BUTTON_DETAIL).performClick();
        assertEquals(GroupDetailActivity.class.getName(),
                shadowOf(g).getNextStartedActivity().getComponent().getClassName());

        // Leaving broadcasts the last remaining message, m1, as a ChatItem and finishes the chat.
        a.findViewById(R.id.TOP_BACK_BUTTON).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent append = sent.get(sent.size() - 1);
        assertEquals("com.selnovio.ichat.MESSAGE_APPEND", append.getAction());
        assertEquals("m1", ((ChatItem) append.getSerializableExtra("data")).message.gid);
        assertTrue(a.isFinishing());
    }
}
