/*
 * Binds a list of ImageBucket albums to item_image_bucket rows, each showing the bucket name with
 * dashes inserted and a Glide thumbnail of its first image. Selection is stored on the ImageBucket
 * models. getView redraws the select badges from that state while isShow is on, and clears every
 * selection while it is off. Badge clicks go through MyListner to selectedOne or disSelectedOne.
 * These find the row's holder in mHolders, flip the model flag, request a rebind, and rewrite the
 * host activity's title and its static select-all control.
 */
package com.ralrilor.adapter;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.bean.ImageBucket;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ImageBucketAdapter extends BaseAdapter {
    final String TAG = getClass().getSimpleName();

    ChoosePhotosActivity act;
    public List<ImageBucket> dataList;
    /**
     * Shared field rather than a local, so it only ever points at the holder of the most recently
     * bound row.
     */
    ViewHolder holder;
    /**
     * Replaced on every getView call; each bound row keeps its own instance through the badges'
     * click listeners.
     */
    MyListner myListener;
    private boolean isShow = false;
    /**
     * Keyed by position as a string, e.g. "3". Each bind overwrites that entry, so a recycled
     * view's holder can stay registered under several positions.
     */
    Map<String, ViewHolder> mHolders = new HashMap<String, ViewHolder>();

    public ImageBucketAdapter(ChoosePhotosActivity act, List<ImageBucket> dataList) {
        super();
        this.act = act;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (dataList != null) {
            count = dataList.size();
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

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new listener per bind fixes this row's position for its badge clicks.
        myListener = new MyListner(position);
        // Views are inflated and looked up only for a new row; a recycled view reuses the holder
        // kept in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(act, R.layout.item_image_bucket, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.img_normal = (ImageView) convertView.findViewById(R.id.del_normal);
            holder.img_selected = (ImageView) convertView.findViewById(R.id.del_pressed);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset first because a recycled view may still carry the 0.6 dim of a selected row.
        holder.iv.setAlpha(1.0f);
        // In edit mode the unselected badge shows by default, and a selected bucket swaps to the
        // pressed badge with a dimmed thumbnail.
        if (getisShow()) {
            holder.img_normal.setVisibility(View.VISIBLE);
            holder.img_selected.setVisibility(View.GONE);

            if (dataList.get(position).getIsSelected() == true) {
                holder.img_normal.setVisibility(View.GONE);
                holder.img_selected.setVisibility(View.VISIBLE);
                holder.iv.setAlpha(0.6f);
            }

        } else {
            holder.img_normal.setVisibility(View.GONE);
            holder.img_selected.setVisibility(View.GONE);
            holder.iv.setAlpha(1.0f);
            // Outside edit mode, every bind clears the selected flag on all buckets, not only on
            // this row.
            disSelectedAll();
        }

        ImageBucket item = dataList.get(position);
        holder.name.setText(formatDate(item.bucketName));

        // The thumbnail is the first image's file, with the launcher icon as Glide's error image.
        // A null or empty list falls back to the add-picture drawable and logs the bucket name.
        if (item.imageList != null && item.imageList.size() > 0) {
            Glide.with(act).load(Uri.fromFile(new File(item.imageList.get(0).imagePath)))
                    .error(io.vov.vitamio.R.drawable.ic_launcher)
                    .into(holder.iv);
        } else {
            holder.iv.setImageResource(R.drawable.icon_addpic_unfocused);
            Log.e(TAG, "no images in bucket " + item.bucketName);
        }

        // Both badges share one listener, which tells them apart by view id.
        holder.img_normal.setOnClickListener(myListener);
        holder.img_selected.setOnClickListener(myListener);
        mHolders.put(position + "", holder);
        return convertView;
    }

    public boolean getisShow() {
        return isShow;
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
     * Names of 8 or more characters get dashes after the 4th and 6th characters, and the day part
     * takes the rest, so "123456789" becomes "1234-56-789". Shorter names come back unchanged.
     */
    public String formatDate(String name) {
        String str = name;
        if (str.length() >= 8) {
            String year = str.substring(0, 4);
            String month = str.substring(4, 6);
            String day = str.substring(6, str.length());
            str = year + "-" + month + "-" + day;
        }

        return str;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public void selectedAll() {
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setIsSelected(true);
        }
    }

    public void disSelectedAll() {
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setIsSelected(false);
        }
    }

    /**
     * Stops at the first unselected bucket; an empty list yields true.
     */
    public boolean isSelectedAll() {
        boolean yes = true;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getIsSelected() == false) {
                yes = false;
                return yes;
            }
        }
        return yes;
    }

    public int selectedSize() {
        int temp = 0;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getIsSelected() == true) {
                temp++;
            }
        }
        return temp;
    }

    /**
     * Expects pos to have been bound by getView, since its holder is taken from mHolders. Sets the
     * badge, the model and the title, in that order.
     */
    public void selectedOne(int pos) {
        ViewHolder mHolder = mHolders.get(pos + "");
        // The badges are set directly for immediate feedback. notifyDataSetChanged then rebinds
        // from the model, which also applies the dim.
        mHolder.img_normal.setVisibility(View.GONE);
        mHolder.img_selected.setVisibility(View.VISIBLE);
        dataList.get(pos).setIsSelected(true);
        notifyDataSetChanged();
        // With zero selected the title reads please_select; otherwise, with 2 selected, it reads
        // chose + " 2 " + chose_item.
        if ((selectedSize() + "").equals("0")) {
            act.title.setText(act.getString(R.string.please_select));
        } else {
            act.title.setText(act.getString(R.string.chose) + " " + selectedSize() + " " + act.getString(R.string.chose_item));
        }

        // The static select-all control is reset first and shown again only when every bucket is
        // selected, so it reflects the state after this change.
        ChoosePhotosActivity.cancelSelectedAll();
        if (isSelectedAll() == true) {
            ChoosePhotosActivity.showSelectedAll();
        }
    }

    /**
     * Mirror of selectedOne with the badges and flag reversed, and the same holder lookup, title
     * and select-all update.
     */
    public void disSelectedOne(int pos) {
        ViewHolder mHolder = mHolders.get(pos + "");
        mHolder.img_selected.setVisibility(View.GONE);
        mHolder.img_normal.setVisibility(View.VISIBLE);
        dataList.get(pos).setIsSelected(false);
        notifyDataSetChanged();
        if ((selectedSize() + "").equals("0")) {
            act.title.setText(act.getString(R.string.please_select));
        } else {
            act.title.setText(act.getString(R.string.chose) + " " + selectedSize() + " " + act.getString(R.string.chose_item));
        }

        ChoosePhotosActivity.cancelSelectedAll();
        if (isSelectedAll() == true) {
            ChoosePhotosActivity.showSelectedAll();
        }
    }

    class ViewHolder {
        private ImageView iv;
        private TextView name;
        Boolean isSelected = false;
        ImageView img_selected;
        ImageView img_normal;
    }
}
