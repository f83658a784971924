/*
 * Lists notices about feed comments. Each Notice's content is a JSON-serialized Comment, and that
 * comment's content is itself a JSON object holding the name and text to show. A row shows the
 * commenter's avatar by account, with the default head drawable passed in, followed by the name,
 * the text and a relative time.
 */
package com.selnovio.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.bean.Notice;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.util.AppTools;

import java.util.List;

public class CircleMessageAdapter extends BaseAdapter {
    protected Context context;
    protected List<Notice> list;

    public CircleMessageAdapter(Context c, List<Notice> noticeList) {
        this.context = c;
        list = noticeList;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Notice getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private static class ViewHolder {
        TextView name;
        TextView content;
        WebImageView icon;
        TextView time;
    }



    @Override
    public View getView(int position, View statusItemView, ViewGroup parent) {
        // Both JSON layers are parsed on every getView call, before any view is inflated or
        // reused. Content that is not valid JSON makes parseObject throw before the row is built.
        Comment comment = JSON.parseObject(getItem(position).content,Comment.class);
        JSONObject json = JSON.parseObject(comment.content);

        ViewHolder vHolder = null;
        if (statusItemView == null) {
            statusItemView = LayoutInflater.from(context).inflate(R.layout.item_circle_message,
                    null);
            vHolder = new ViewHolder();
            vHolder.name = (TextView) statusItemView.findViewById(R.id.name);
            vHolder.icon = (WebImageView) statusItemView.findViewById(R.id.icon);
            vHolder.content = (TextView) statusItemView.findViewById(R.id.content);
            vHolder.time = (TextView) statusItemView.findViewById(R.id.time);
            statusItemView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) statusItemView.getTag();
        }

        vHolder.icon.load(Constant.BuildIconUrl.getUserIconUrlByAccount(comment.account), R.drawable.icon_head_default);
        vHolder.name.setText(json.getString("name"));
        vHolder.content.setText( json.getString("content"));
        // Long.valueOf requires the comment's timestamp to be a decimal number string.
        vHolder.time.setText(AppTools.howTimeAgo(context, Long.valueOf(comment.timestamp)));

        return statusItemView;
    }
}
