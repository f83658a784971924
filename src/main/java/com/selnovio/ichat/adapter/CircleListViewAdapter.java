/*
 * Renders social-feed articles as list rows. Each row's author name, text, gender, coordinates and
 * image list come from JSON stored in the article's content and thumbnail strings. The current
 * user is loaded once at construction and supplies the reference coordinates for the distance
 * text. Clicks leave through three listeners: a View.OnClickListener on the avatar,
 * OnTextClickListener on the whole row, and OnCommentClickListener for commenting on the article
 * or replying to one of its comments. The comment handlers call commentClickListener without a
 * null check, so setCommentClickListener must be called before any comment tap.
 */
package com.selnovio.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.selnovio.ichat.R;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.bean.SNSImage;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.CommentListView;
import com.selnovio.ichat.component.SNSImageView;
import com.selnovio.ichat.component.WebImageView;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.ui.trend.CircleHomeActivity;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.ichat.util.SettingsManager;
import com.selnovio.ichat.util.StringUtils;

import java.util.List;

public class CircleListViewAdapter extends BaseAdapter {
    protected Context context;
    protected List<Article> list;
    User            self;
    OnCommentClickListener commentClickListener;
    private View.OnClickListener iconClickListener = null;
    private OnTextClickListener onTextClickListener = null;

    public CircleListViewAdapter(Context c, View.OnClickListener iconClickListener,
                                 List<Article> list) {
        this.context = c;
        this.iconClickListener = iconClickListener;

        this.list = list;
        self = UserDBManager.getManager().getCurrentUser();
    }

    /**
     * The activity itself is used as the avatar click listener, so CircleHomeActivity must
     * implement View.OnClickListener for this assignment to compile.
     */
    public CircleListViewAdapter(CircleHomeActivity c, List<Article> logList) {
        this.context = c;
        this.iconClickListener = c;
        this.list = logList;
        self = UserDBManager.getManager().getCurrentUser();
    }

    public OnTextClickListener getOnTextClickListener() {
        return onTextClickListener;
    }

    public void setOnTextClickListener(OnTextClickListener onTextClickListener) {
        this.onTextClickListener = onTextClickListener;
    }

    public View.OnClickListener getIconClickListener() {
        return iconClickListener;
    }

    public void setIconClickListener(View.OnClickListener iconClickListener) {
        this.iconClickListener = iconClickListener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Article getItem(int position) {
        return list.get(position);
    }

    public void setCommentClickListener(OnCommentClickListener commentClickListener) {
        this.commentClickListener = commentClickListener;
    }


    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Caches each inflated row's child lookups. rootImageViewPanel is hidden in every image branch
     * of getView.
     */
    private static class ViewHolder {
        View view;
        TextView name;
        WebImageView icon;
        TextView time;
        TextView text;
        TextView device;
        TextView tv_where;
        ImageView imgGender;
        View commentButton;    //评论按钮
        TextView commentNums;   //评论数量
        CommentListView commentListView;  //评论列表
        SNSImageView singleImageView; // 单张图片
        LinearLayout rootImageViewPanel;  //多张图片根布局
        TextView  tvImageNums;    //图片数量
    }

    @Override
    public View getView(final int index, View msgItemView, ViewGroup parent) {
        final Article target = getItem(index);
        ViewHolder vHolder = null;
        // Rows are reused, so every field set below is set again for each article and no earlier
        // article's values remain visible.
        if (msgItemView == null) {
            msgItemView = LayoutInflater.from(context).inflate(R.layout.sns_article_item, null);
            vHolder = new ViewHolder();
            vHolder.view = msgItemView;
            vHolder.name = (TextView) msgItemView.findViewById(R.id.name);
            vHolder.device = (TextView) msgItemView.findViewById(R.id.device);
            vHolder.icon = (WebImageView) msgItemView.findViewById(R.id.icon);
            vHolder.time = (TextView) msgItemView.findViewById(R.id.time);
            vHolder.text = (TextView) msgItemView.findViewById(R.id.text);
            vHolder.tv_where = (TextView) msgItemView.findViewById(R.id.tv_where);
            vHolder.imgGender = (ImageView) msgItemView.findViewById(R.id.imgGender);
            vHolder.commentButton = msgItemView.findViewById(R.id.commentButton);
            vHolder.commentNums = (TextView) msgItemView.findViewById(R.id.tv_comentnums);
            vHolder.commentListView = (CommentListView) msgItemView.findViewById(R.id.commentListView);
            vHolder.singleImageView =(SNSImageView) msgItemView.findViewById(R.id.singleImageView);
            vHolder.rootImageViewPanel =(LinearLayout) msgItemView.findViewById(R.id.rootImageViewPanel);
            vHolder.tvImageNums =(TextView) msgItemView.findViewById(R.id.tv_image_numshint);
            msgItemView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) msgItemView.getTag();
        }

        // The author account is stored in the avatar's tag because one listener instance serves
        // every row, and onClick receives only the clicked view.
        vHolder.icon.setTag(target.account);
        vHolder.icon.load(Constant.BuildIconUrl.getUserIconUrlByAccount(target.account));
        if (iconClickListener != null) {
            vHolder.icon.setOnClickListener(iconClickListener);
        }

        // The content string must be a JSON object holding content, device, sex, longitude,
        // latitude and name. A missing key makes getString return null.
        JSONObject json = JSON.parseObject(target.content);
        if(StringUtils.isNotEmpty(json.getString("content"))){
            vHolder.text.setVisibility(View.VISIBLE);
            vHolder.text.setText(json.getString("content"));
        }else {
            vHolder.text.setVisibility(View.GONE);
        }
        if (StringUtils.isNotEmpty(json.getString("device"))) {
            // Both branches hide the device label; the first branch still fills in its text.
            vHolder.device.setVisibility(View.GONE);   //先屏蔽这行
            vHolder.device.setText(context.getResources().getString(R.string.from) + " android");
        } else {
            vHolder.device.setVisibility(View.GONE);
        }
        if (StringUtils.isNotEmpty(json.getString("sex"))) {
            vHolder.imgGender.setVisibility(View.VISIBLE);
            // Only the exact value 男 selects the male icon; any other non-empty value shows the
            // female icon.
            if (json.getString("sex").equals("男")) {
                vHolder.imgGender.setImageDrawable(context.getResources().getDrawable(R.drawable.widget_gender_man));
            } else {
                vHolder.imgGender.setImageDrawable(context.getResources().getDrawable(R.drawable.widget_gender_woman));
            }
        } else {
            vHolder.imgGender.setVisibility(View.GONE);
        }

        // Distance needs both article coordinates and the current user's own, all numeric
        // strings.
        String longitude = json.getString("longitude");
        String latitude = json.getString("latitude");
        //距离显示
        if (!StringUtils.isEmpty(longitude) && !StringUtils.isEmpty(latitude)
                && !StringUtils.isEmpty(self.longitude) && !StringUtils.isEmpty(self.latitude)) {
            // Double.parseDouble throws NumberFormatException on non-numeric text. The current
            // user's longitude and latitude are passed first, then the article's.
            String distance = AppTools.transformDistance(Double.parseDouble(self.longitude), Double.parseDouble(self.latitude), Double.parseDouble(longitude), Double.parseDouble(latitude));
            vHolder.tv_where.setText(distance);
        } else {
            vHolder.tv_where.setText(R.string.tip_unknow_distance);
        }

        // The row click reports the zero-based row position; index is final so the anonymous
        // listener can capture it.
        if (onTextClickListener != null) {
            vHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTextClickListener.onTextClick(index);
                }
            });
        }
        vHolder.name.setText(json.getString("name"));
        // Long.valueOf requires timestamp to be a decimal number string, or it throws.
        vHolder.time.setText(AppTools.howTimeAgo(context, Long.valueOf(target.timestamp)));

        // When photos are allowed, only the first entry of the thumbnail JSON array is displayed,
        // next to a total count. For example, a three-entry array shows image 0 and (共3张). A
        // parsed empty array would make get(0) throw.
        if(!SettingsManager.getInstance(context).isNoPhotoReading()) { //非无图模式
            if(!StringUtils.isEmpty(target.thumbnail)) {
                List<SNSImage> snsImageList = JSON.parseObject(target.thumbnail,new TypeReference<List<SNSImage>>(){}.getType());
                vHolder.tvImageNums.setVisibility(View.VISIBLE);
                vHolder.tvImageNums.setText("(共" +snsImageList.size()+"张)");
                //只显示第一张图
                vHolder.singleImageView.setVisibility(View.VISIBLE);
                vHolder.singleImageView.display(target,snsImageList.get(0));
                vHolder.rootImageViewPanel.setVisibility(View.GONE);
            }
            else{
                vHolder.rootImageViewPanel.setVisibility(View.GONE);
                vHolder.singleImageView.setVisibility(View.GONE);
                vHolder.tvImageNums.setVisibility(View.GONE);
            }
        }
        else { //无图模式
            vHolder.singleImageView.setVisibility(View.GONE);
            vHolder.rootImageViewPanel.setVisibility(View.GONE);
            if(!StringUtils.isEmpty(target.thumbnail)) {
                List<SNSImage> snsImageList = JSON.parseObject(target.thumbnail,new TypeReference<List<SNSImage>>(){}.getType());
                vHolder.tvImageNums.setText("(共" +snsImageList.size()+"张)");
                vHolder.tvImageNums.setVisibility(View.VISIBLE);
            }
            else{
                vHolder.tvImageNums.setVisibility(View.GONE);
            }
        }
        // A final copy of the holder lets the anonymous click handlers reach this row's views.
        final ViewHolder holder = vHolder;
        vHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A comment on the article itself passes the row position plus one, a null
                // commentId, the article author as both account and toAccount, the name from the
                // article JSON, and type "0".
                commentClickListener.onComment(holder.commentNums, index + 1, holder.commentListView, target.gid, null, target.account,target.account, json.getString("name"), "0");
            }
        });
        // The label shows the comment count, for example "4" for four comments; a null or empty
        // list hides it.
        if (target.commentList != null && target.commentList.size() > 0) {
            vHolder.commentNums.setText(target.commentList.size() + "");
            vHolder.commentNums.setVisibility(View.VISIBLE);
        } else {
            vHolder.commentNums.setVisibility(View.GONE);
        }
        vHolder.commentListView.setCommentList(target.commentList);
        vHolder.commentListView.setOnItemClickListener(new CommentListView.OnCommentItemClickListener() {
            @Override
            public void onCommentClick(CommentListView commentListView, Comment currentComment
            ) {
                // A reply targets the tapped comment: toName comes from that comment's own content
                // JSON and toAccount is its author, while account stays the article author and
                // type is "1".
                String toName = JSON.parseObject(currentComment.content).getString("name");
                commentClickListener.onComment(holder.commentNums, index + 1, commentListView, target.gid, currentComment.gid,target.account, currentComment.account, toName, "1");
            }
        });
        return msgItemView;
    }

    /**
     * Receives the zero-based position, unlike onComment, which receives the position plus one.
     */
    public interface OnTextClickListener {
        void onTextClick(int index);
    }

    public interface OnCommentClickListener {
        /**
         * index receives the row position plus one. type is "0" for a comment on the article and "1"
         * for a reply to a comment, with commentId null for "0".
         */
        void onComment(TextView commentNums, int index, CommentListView commentListView, String momentId,
                       String commentId, String account, String toAccount, String toName
                , String type);
    }

}
