/*
 * Shows ImageItem files as a grid of Glide thumbnails. A tap outside edit mode opens
 * PicViewerActivity at that position with the full path list. Whether taps open the viewer or
 * toggle selection depends on the static ImageGridActivity.isEditing flag. Whether badges are
 * drawn depends on this adapter's own isShow flag. Toggling goes through selectedOne and
 * disSelectedOne, which read the row's holder from mHolders, flip the ImageItem flag, rebind, and
 * update the activity's title and select-all control. A long press outside edit mode asks the
 * activity to enter edit mode and selects the pressed image.
 */
package com.ralrilor.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrilor.activity.ImageGridActivity;
import com.ralrilor.activity.PicViewerActivity;
import com.ralrilor.bean.ImageItem;
import com.solmezo.ralrilor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
    final String TAG = getClass().getSimpleName();
    Map<String, String> map = new HashMap<String, String>();
    ImageGridActivity act;
    List<ImageItem> dataList;
    MyListner2 myListener;
    private boolean isShow = false;
    /**
     * Raw map keyed by the position string. Values are Holder objects and must be cast on lookup;
     * each bind overwrites its position's entry.
     */
    Map mHolders = new HashMap();
    /**
     * Passed whole to the viewer together with the tapped grid position.
     */
    ArrayList<String> paths;

    public ImageGridAdapter(ImageGridActivity act, List<ImageItem> list, ArrayList<String> pathList) {
        super();
        this.act = act;
        dataList = list;
        this.paths = pathList;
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new listener per bind captures this row's position for badge clicks.
        myListener = new MyListner2(position);
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(act, R.layout.item_image_grid, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.image);
            holder.img_normal = (ImageView) convertView.findViewById(R.id.del_normal);
            holder.img_selected = (ImageView) convertView.findViewById(R.id.del_pressed);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Cleared first because a recycled cell may still be dimmed to 0.6 from a selected image.
        holder.iv.setAlpha(1.0f);
        holder.img_normal.setOnClickListener(myListener);
        holder.img_selected.setOnClickListener(myListener);
        ImageItem item = dataList.get(position);

        // Glide falls back to the launcher icon if the file cannot be loaded.
        Glide.with(act)
                .load(Uri.fromFile(new File(item.imagePath)))
                .error(io.vov.vitamio.R.drawable.ic_launcher)
                .into(holder.iv);


        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside edit mode a tap only opens the viewer and returns, so selection is never
                // touched.
                if (!ImageGridActivity.isEditing) {
                    Intent in = new Intent(act, PicViewerActivity.class);
                    in.putExtra("Position", position);
                    in.putExtra("Photos", paths);
                    act.startActivity(in);
                    return;
                }

                // In edit mode a tap toggles the image, based on its current model flag.
                if (dataList.get(position).getIsSelected() == true) {
                    disSelectedOne(position);
                } else {
                    selectedOne(position);
                }
            }
        });

        holder.iv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Only the first long press outside edit mode switches modes. act.onEdit runs
                // before selectedOne so the pressed image is selected once editing starts.
                if (!ImageGridActivity.isEditing) {
                    act.onEdit(v);
                    selectedOne(position);
                }

                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        });

        // Badges follow isShow. A selected image shows the pressed badge and a 0.6 dim; an
        // unselected one shows the normal badge.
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
            // While badges are hidden, each bind clears the selected flag on every image.
            disSelectedAll();
        }
        mHolders.put(position + "", holder);
        return convertView;
    }

    /**
     * Expects at least six characters and splits the first six into pairs, so "123456" becomes
     * "12:34:56". A shorter string makes substring throw StringIndexOutOfBoundsException.
     */
    public String FormatTime(String time) {
        String h = time.substring(0, 2);
        String m = time.substring(2, 4);
        String s = time.substring(4, 6);
        return h + ":" + m + ":" + s;
    }

    public boolean getisShow() {
        return isShow;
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
     * The position must have been bound by getView, because its holder comes from mHolders.
     */
    public void selectedOne(int pos) {
        Holder mHolder = (Holder) mHolders.get(pos + "");
        mHolder.img_normal.setVisibility(View.GONE);
        mHolder.img_selected.setVisibility(View.VISIBLE);
        dataList.get(pos).setIsSelected(true);
        notifyDataSetChanged();
        // The title is just the number of selected images, e.g. "2".
        act.setTitle(selectedSize() + "");

        // The select-all control is reset first and shown again only when every image is selected.
        act.cancelSelectedAll();
        if (isSelectedAll() == true) {
            act.showSelectedAll();
        }
    }

    /**
     * Mirror of selectedOne with the badge and flag reversed.
     */
    public void disSelectedOne(int pos) {
        Holder mHolder = (Holder) mHolders.get(pos + "");
        mHolder.img_selected.setVisibility(View.GONE);
        mHolder.img_normal.setVisibility(View.VISIBLE);
        dataList.get(pos).setIsSelected(false);
        notifyDataSetChanged();
        act.setTitle(selectedSize() + "");

        act.cancelSelectedAll();
        if (isSelectedAll() == true) {
            act.showSelectedAll();
        }
    }

    class Holder {
        ImageView iv;
        ImageView img_normal, img_selected;
        Boolean isSelected = false;
    }

    /**
     * Badge clicks pick the action by view id: the normal badge selects and the pressed badge
     * deselects.
     */
    class MyListner2 implements View.OnClickListener {
        public int position;

        public MyListner2(int pos) {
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
}
