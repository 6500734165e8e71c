/*
 * Binds a list of VideoBucket albums to item_video_bucket rows. Each row shows the bucket name
 * with dashes inserted and a Glide image of its first video's file. Selection is stored on the
 * VideoBucket models. getView draws the badges from it while isShow is on, and clears all
 * selections while it is off. Badge clicks reach selectedOne or disSelectedOne through MyListner.
 * These look up the row's holder in mHolders, flip the flag, set the activity title to the
 * selected count, rebind, and refresh the activity's select-all control.
 */
package com.ralrilor.adapter;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.bean.VideoBucket;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoBucketAdapter extends BaseAdapter {

    ChooseVideoActivity act;
    public List<VideoBucket> videoBucketList;

    MyListner myListener;
    private boolean isShow = false;
    /**
     * Raw map from the position string to the ViewHolder last bound there; lookups cast the value
     * back to ViewHolder.
     */
    Map mHolders = new HashMap();

    public VideoBucketAdapter(ChooseVideoActivity act, List<VideoBucket> videoBucketList) {
        super();
        this.act = act;
        this.videoBucketList = videoBucketList;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (videoBucketList != null) {
            count = videoBucketList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // One listener per bind holds this row's position.
        myListener = new MyListner(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(act, R.layout.item_video_bucket, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.img_normal = (ImageView) convertView.findViewById(R.id.del_normal);
            holder.img_selected = (ImageView) convertView.findViewById(R.id.del_pressed);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset because a recycled row may still be dimmed from a selected bucket.
        holder.iv.setAlpha(1.0f);
        holder.img_normal.setOnClickListener(myListener);
        holder.img_selected.setOnClickListener(myListener);

        // In edit mode a selected bucket shows the pressed badge and a 0.6 dim; the others show
        // the normal badge at full opacity.
        if (getisShow()) {
            holder.img_normal.setVisibility(View.VISIBLE);
            holder.img_selected.setVisibility(View.GONE);
            holder.iv.setAlpha(1.0f);
            if (videoBucketList.get(position).getIsSelected() == true) {
                holder.img_normal.setVisibility(View.GONE);
                holder.img_selected.setVisibility(View.VISIBLE);
                holder.iv.setAlpha(0.6f);
            }

        } else {
            holder.img_normal.setVisibility(View.GONE);
            holder.img_selected.setVisibility(View.GONE);
            holder.iv.setAlpha(1.0f);
            // Each bind outside edit mode clears the selected flag on every bucket.
            disSelectedAll();

        }

        VideoBucket item = videoBucketList.get(position);
        holder.name.setText(formatDate(item.bucketName));

        // A null or empty videoList shows the add-picture drawable. Otherwise Glide loads the
        // first video's path and shows the launcher icon on error.
        if (item.videoList != null && item.videoList.size() > 0) {
            Glide.with(act)
                    .load(Uri.fromFile(new File(item.videoList.get(0).videoPath)))
                    .error(io.vov.vitamio.R.drawable.ic_launcher)
                    .into(holder.iv);
        } else {
            holder.iv.setImageResource(R.drawable.icon_addpic_unfocused);
        }
        // Reset on every bind, so a recycled holder never carries this flag into another row.
        holder.isNowClick = false;
        mHolders.put(position + "", holder);
        return convertView;
    }

    public boolean getisShow() {
        return isShow;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void selectedAll() {
        for (int i = 0; i < videoBucketList.size(); i++) {
            videoBucketList.get(i).setIsSelected(true);
        }
    }

    class ViewHolder {
        public ImageView iv;
        public TextView name;
        ImageView img_normal, img_selected;
        Boolean isSelected = false;
        boolean isNowClick;
    }

    class MyListner implements View.OnClickListener {
        public int position;

        public MyListner(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.del_normal) {
                selectedOne(position);
            } else if (v.getId() == R.id.del_pressed) {
                disSelectedOne(position);
            }
        }
    }


    /**
     * Names of 8 or more characters become first four, dash, next two, dash, rest, so "123456789"
     * becomes "1234-56-789". Shorter names pass through unchanged.
     */
    public String formatDate(String str) {
        if (str.length() >= 8) {
            String year = str.substring(0, 4);
            String month = str.substring(4, 6);
            String day = str.substring(6, str.length());
            str = year + "-" + month + "-" + day;
        }
        return str;
    }

    public int selectedSize() {
        int temp = 0;
        for (int i = 0; i < videoBucketList.size(); i++) {
            if (videoBucketList.get(i).getIsSelected() == true) {
                temp++;
            }
        }
        return temp;
    }

    public void disSelectedAll() {
        for (int i = 0; i < videoBucketList.size(); i++) {
            videoBucketList.get(i).setIsSelected(false);
        }
    }

    /**
     * Stops at the first unselected bucket; an empty list counts as all selected.
     */
    public boolean isSelectedAll() {
        boolean yes = true;
        for (int i = 0; i < videoBucketList.size(); i++) {
            if (videoBucketList.get(i).getIsSelected() == false) {
                yes = false;
                return yes;
            }
        }

        return yes;
    }

    /**
     * The position must already be in mHolders from a getView bind. The title is set from the new
     * count before notifyDataSetChanged redraws the rows.
     */
    public void selectedOne(int pos) {
        ViewHolder mHolder = (ViewHolder) mHolders.get(pos + "");
        mHolder.img_normal.setVisibility(View.GONE);
        mHolder.img_selected.setVisibility(View.VISIBLE);
        videoBucketList.get(pos).setIsSelected(true);
        act.setTitle(selectedSize() + "");
        notifyDataSetChanged();
        // The select-all control is reset first and reshown only when every bucket is selected.
        act.cancelSelectedAll();
        if (isSelectedAll() == true) {
            act.showSelectedAll();
        }
    }

    /**
     * Mirror of selectedOne: the pressed badge is hidden, the flag is cleared, and the title and
     * select-all control are updated the same way.
     */
    public void disSelectedOne(int pos) {
        ViewHolder mHolder = (ViewHolder) mHolders.get(pos + "");
        mHolder.img_selected.setVisibility(View.GONE);
        mHolder.img_normal.setVisibility(View.VISIBLE);
        videoBucketList.get(pos).setIsSelected(false);
        act.setTitle(selectedSize() + "");
        notifyDataSetChanged();
        act.cancelSelectedAll();
        if (isSelectedAll() == true) {
            act.showSelectedAll();
        }
    }
}
