/*
 * Shows the videos of a list of VideoItem as a grid of thumbnails and keeps each item's selection
 * for edit mode. Glide loads each thumbnail from the item's local file. Outside edit mode (the
 * static VideoGridActivity.isEditing), a tap opens VideoActivity and a long press calls the
 * activity's onEdit and selects the item. isShow decides whether the selection icons are shown.
 * The select methods use the row holders saved in mHolders, then refresh the grid and update the
 * activity's title and select-all control.
 */
package com.ralrilor.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ralrilor.activity.VideoActivity;
import com.ralrilor.activity.VideoGridActivity;
import com.ralrilor.bean.VideoItem;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoGridAdapter extends BaseAdapter {

    /**
     * Each item's own isSelected flag is the only selection state, read by getView and changed by
     * the select methods; a null list makes getCount return 0.
     */
    List<VideoItem> dataList;
    VideoGridActivity act;
    public VideoGridAdapter(VideoGridActivity act, List<VideoItem> list) {
        this.act = act;
        this.dataList = list;
    }
    Map<String, String> map = new HashMap<>();
    MyListner2 myListener;
    private boolean isShow = false;
    /**
     * Holders keyed by position as a string, such as "3", filled in getView so selectedOne and
     * disSelectedOne can reach that row's icons; the entry is replaced whenever the position is
     * drawn again.
     */
    Map mHolders = new HashMap<>();



    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Splits the first six characters into pairs as HHMMSS, so "123045" becomes "12:30:45"; a
     * string shorter than six characters throws StringIndexOutOfBoundsException.
     */
    public String FormatTime(String name)
    {
        String hour = name.substring(0, 2);
        String min = name.substring(2, 4);
        String sec = name.substring(4, 6);

        return hour + ":" + min + ":" + sec;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        myListener = new MyListner2(position);

        Holder holder;

        if (convertView == null) {
            holder = new Holder();

            convertView = View.inflate(act, R.layout.item_video_grid, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.image);



            holder.img_normal = (ImageView) convertView.findViewById(R.id.del_normal);
            holder.img_selected = (ImageView) convertView.findViewById(R.id.del_pressed);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // A recycled view may still have the 0.6 alpha of a selected row, so alpha is reset before
        // the selection state is applied below.
        holder.iv.setAlpha(1f);
        holder.img_normal.setOnClickListener(myListener);
        holder.img_selected.setOnClickListener(myListener);

        final VideoItem item = dataList.get(position);
        // Loads the thumbnail straight from the local video file and shows the Vitamio launcher
        // icon if loading fails.
        Glide.with(act).
                load(Uri.fromFile(new File(item.videoPath))).
                error(io.vov.vitamio.R.drawable.ic_launcher).
                into(holder.iv);
        holder.iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Outside edit mode a tap plays the video; in edit mode it toggles this item's
                // selection.
                if (!VideoGridActivity.isEditing) {
                    try {

                        SharedPreferences sharedPreferences = act.getSharedPreferences("sanzhonghuichuang",
                                Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // commit() writes synchronously, so isPlay is stored before VideoActivity
                        // is launched.
                        editor.putBoolean("isPlay", true);
                        editor.commit();
                        Intent intent = new Intent(act,
                                VideoActivity.class);
                        intent.putExtra("path", dataList.get(position).videoPath);
                        act.startActivity(intent);
                    } catch (Exception e) {
                        // Any exception from writing the preference or starting the activity ends
                        // up here and shows the no-player message.
                        Toast.makeText(act, act.getString(R.string.no_videoplayer),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (dataList.get(position).getIsSelected()) {
                        disSelectedOne(position);
                    } else {
                        selectedOne(position);
                    }
                }

            }
        });
        holder.iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!VideoGridActivity.isEditing) {
                    act.onEdit(view);
                    selectedOne(position);
                }
                // Returning true consumes the long press, so the tap listener does not also fire;
                // in edit mode a long press does nothing else.
                return true;
            }
        });
        if (getisShow()) {
            holder.img_normal.setVisibility(View.VISIBLE);
            holder.img_selected.setVisibility(View.GONE);
            if (dataList.get(position).getIsSelected()) {
                holder.img_normal.setVisibility(View.GONE);
                holder.img_selected.setVisibility(View.VISIBLE);
                holder.iv.setAlpha(0.6f);
            }
        } else {
            holder.img_normal.setVisibility(View.GONE);
            holder.img_selected.setVisibility(View.GONE);
            holder.iv.setAlpha(1f);
            // While the icons are hidden, every item is deselected each time a row is drawn, so
            // selections do not outlast edit mode.
            disSelectedAll();
        }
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
        for (int i = 0; i < dataList.size(); i ++) {
            dataList.get(i).setIsSelected(true);
        }
    }

    public void disSelectedAll() {
        for (int i = 0; i < dataList.size(); i ++) {
            dataList.get(i).setIsSelected(false);
        }
    }

    public boolean isSelectedAll() {
        for (int i = 0; i < dataList.size(); i ++) {
            if (dataList.get(i).getIsSelected() == false) return false;
        }
        return true;
    }

    public int selectedSize() {
        int temp = 0;
        for (int i = 0; i < dataList.size(); i ++) {
            if (dataList.get(i).getIsSelected() == true) temp++;
        }
        return temp;
    }

    public void selectedOne(int position) {
        Holder mHolder = (Holder) mHolders.get(position + "");
        mHolder.img_normal.setVisibility(View.GONE);
        mHolder.img_selected.setVisibility(View.VISIBLE);
        dataList.get(position).setIsSelected(true);
        // The title becomes the selected count, so three selected items give "3"; the position
        // must already be in mHolders from getView.
        act.setTitle("" + selectedSize());
        notifyDataSetChanged();
        // The select-all control is reset first and shown again only if every item is selected; an
        // empty list counts as all selected.
        act.cancelSelectedAll();
        if (isSelectedAll() == true) {
            act.showSelectedAll();
        }
    }

    public void disSelectedOne(int position) {
        Holder mHolder = (Holder) mHolders.get(position + "");
        mHolder.img_selected.setVisibility(View.GONE);
        mHolder.img_normal.setVisibility(View.VISIBLE);
        dataList.get(position).setIsSelected(false);
        act.setTitle("" + selectedSize());
        notifyDataSetChanged();
        act.cancelSelectedAll();
        if (isSelectedAll() == true) {
            act.showSelectedAll();
        }
    }


    class Holder {
        private ImageView iv;
        ImageView img_normal;
        ImageView img_selected;
        Boolean isSelected = false;
    }

    /**
     * Handles the two selection icons of one row: the unselected icon selects the item at the
     * captured position, and the selected icon deselects it.
     */
    class MyListner2 implements View.OnClickListener {
        public int position;
        public MyListner2(int pos) {
            position = pos;
        }
        @Override
        public void onClick(View v) {
            act.cancelSelectedAll();

            if (v.getId() == R.id.del_normal) {
                selectedOne(position);
            } else  if (v.getId() == R.id.del_pressed) {
                disSelectedOne(position);
            }
            act.cancelSelectedAll();
            if (isSelectedAll() == true) {
                act.showSelectedAll();
            }
        }
    }
}
