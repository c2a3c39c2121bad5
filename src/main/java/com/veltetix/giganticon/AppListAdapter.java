/*
 * Feeds a grid with one cell per launcher activity. setAppList supplies the ResolveInfo entries,
 * getCount sizes the view from that list, and getView fills a reused or newly inflated cell with
 * the entry's icon and label. setAppList must be called before the adapter is attached, because
 * getCount reads the list directly.
 */
package com.veltetix.giganticon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<ApplicationInfo> {

    Context context;
    PackageManager pm;
    List<ResolveInfo> appList;

    public AppListAdapter(Context context){
        super(context, 0);

        this.context = context;
        this.pm =  context.getPackageManager();
    }

    public void setAppList(List<ResolveInfo> appList){
        this.appList = appList;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A reused cell comes in through view; inflation happens only when none is given, and
        // attachToRoot is false so the parent adds the cell itself.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate app view
            view = inflater.inflate(R.layout.app_list_item, viewGroup, false);
        }

        ImageView appIcon = view.findViewById(R.id.app_icon);
        TextView appName = view.findViewById(R.id.app_name);

        // Position i indexes appList, not the ArrayAdapter's own item storage. Icon and label are
        // loaded through the PackageManager on every bind.
        appIcon.setImageDrawable(appList.get(i).loadIcon(pm));
        appName.setText(appList.get(i).activityInfo.loadLabel(pm));

        return view;
    }

    @Override
    public int getCount() {
        return appList.size();
    }
}
