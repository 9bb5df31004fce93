package com.telnevel.agdisplays;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Lists installed applications by label and icon and reports row clicks by adapter position.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
    private List<ApplicationInfo> applications;
    private ItemClickListener mClickListener;
    private Context context;
    LayoutInflater layoutInflater;
    PackageManager pm;

    // data is passed into the constructor
    MyRecyclerViewAdapter(Context context, List<ApplicationInfo> applications) {
        this.context = context;
        this.applications = applications;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pm = context.getPackageManager();
    }

    @Override
    public MyRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.app_icon_layout, parent, false);
        return new MyRecyclerViewAdapter.ViewHolder(view);
    }

    // binds the app label and icon to each row
    @Override
    public void onBindViewHolder(MyRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.appNameTextView.setText(pm.getApplicationLabel(applications.get(position)).toString());
        try {
            // If the package is gone at bind time, getApplicationIcon throws
            // NameNotFoundException, and the row shows the default icon.
            Glide.with(context).load(pm.getApplicationIcon(applications.get(position).packageName)).into(holder.appIconImageView);
        } catch (PackageManager.NameNotFoundException e) {
            Glide.with(context).load(pm.getDefaultActivityIcon()).into(holder.appIconImageView);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return applications.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView appNameTextView;
        ImageView appIconImageView;

        ViewHolder(View itemView) {
            super(itemView);
            appNameTextView = itemView.findViewById(R.id.AppNameTextView);
            appIconImageView = itemView.findViewById(R.id.iconImageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION (-1) while an update is pending, and it
            // is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // returns the package name at the given position
    String getItem(int position) {
        return applications.get(position).packageName;
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
