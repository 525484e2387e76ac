/*
 * List adapter that shows FileItem rows: title, summary and date, plus an icon looked up by name
 * among drawable resources. Rows reuse the recycled view when one is given and inflate layoutResId
 * otherwise.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecordingListAdapter extends ArrayAdapter {

    private List<FileItem> items;
    private int layoutResId;
    private Context context;

    /**
     * The list is raw-typed but is read as FileItem, so any other element causes a
     * ClassCastException when fetched.
     */
    public RecordingListAdapter(Context context, int layoutResId, List items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    public FileItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public View getView(int position, View itemview, ViewGroup parent) {
        View view = itemview;
        // Reuses the recycled row when there is one, and inflates only when none is given.
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, null);
        }

        FileItem item = items.get(position);
        if (item != null) {
            TextView title = (TextView) view.findViewById(R.id.TextView01);
            TextView subtitle = (TextView) view.findViewById(R.id.TextView02);
            TextView date = (TextView) view.findViewById(R.id.TextViewDate);
            ImageView icon =
                    (ImageView) view.findViewById(R.id.fd_Icon1);

            // The icon name must match a drawable resource. Otherwise getIdentifier returns 0, and
            // getDrawable throws for that id.
            String uri = "drawable/" + item.getIconName();
            int imageResource =
                    context.getResources().getIdentifier(uri, null, context.getPackageName());
            Drawable image = context.getResources().getDrawable(imageResource);
            icon.setImageDrawable(image);

            // Text views are null-checked so layouts may omit them. The icon view is not checked,
            // so fd_Icon1 must exist.
            if (title != null) {
                title.setText(item.getTitle());
            }
            if (subtitle != null) {
                subtitle.setText(item.getSummary());
            }
            if (date != null) {
                date.setText(item.getDate());
            }
        }
        return view;
    }
}
