package com.telnevel.agdisplays;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Icons are read once here, in the same order as applications. The list must not change after
 * construction, or positions in drawables stop matching getItem().
 */
public class AppsAdapter extends BaseAdapter {
    private Context context;
    private List<ApplicationInfo> applications;
    private LayoutInflater layoutInflater;
    private PackageManager pm;
    private ArrayList<Drawable> drawables ;
    public AppsAdapter(Context context, List<ApplicationInfo> applications) {
        this.context = context;
        this.applications = applications;
        layoutInflater = LayoutInflater.from(context);
        pm = context.getPackageManager();

        drawables = new ArrayList<>();
        for (ApplicationInfo applicationInfo : applications) {
            try {
                drawables.add(pm.getApplicationIcon(applicationInfo.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is uninstalled between listing and this loop gets the default
                // icon.
                drawables.add(pm.getDefaultActivityIcon());
            }
        }
    }
    @Override
    public int getCount()
    {
        return applications.size();
    }

    @Override
    public ApplicationInfo getItem(int position)
    {
        return applications.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each item.
        ViewHolder holder;

        // When view is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied
        // by the grid is null.
        if (view == null) {
            // Inflated without a parent, so layout_ attributes on the layout's root are not
            // applied.
            view = layoutInflater.inflate(R.layout.app_icon_layout, null);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.appNameTextView = view.findViewById(R.id.AppNameTextView);
            holder.appIconImageView = view.findViewById(R.id.iconImageView);

            view.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) view.getTag();
        }

        // Bind the data efficiently with the holder.
        holder.appNameTextView.setText(pm.getApplicationLabel(applications.get(position)).toString());

        // Binds the icon loaded in the constructor instead of asking the PackageManager again on
        // every scroll.
        Glide.with(context).load(drawables.get(position)).into(holder.appIconImageView);


        return view;
    }

    static class ViewHolder {
        TextView appNameTextView;
        ImageView appIconImageView;
    }
}
