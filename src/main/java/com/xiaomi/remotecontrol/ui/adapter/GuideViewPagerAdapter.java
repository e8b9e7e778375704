/*
 * Shows a fixed list of ready-made views as the pages of a RecyclerView-based pager. Each page
 * holder is an empty full-size FrameLayout. Binding moves the list's view for that position into
 * that holder, first detaching it from any earlier parent.
 */
package com.xiaomi.remotecontrol.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GuideViewPagerAdapter extends RecyclerView.Adapter<GuideViewPagerAdapter.StaticViewHolder> {

    private final List<View> views;

    public GuideViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    @NonNull
    @Override
    public StaticViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout frameLayout = new FrameLayout(parent.getContext());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        return new StaticViewHolder(frameLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull StaticViewHolder holder, int position) {
        // Clears the recycled container so it holds only the view for this position.
        holder.container.removeAllViews();
        View view = views.get(position);
        // A view can have only one parent, so if it still sits in another page's container it is
        // removed from there before being added here.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        holder.container.addView(view);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero pages.
        return views != null ? views.size() : 0;
    }

    static class StaticViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        public StaticViewHolder(@NonNull View itemView) {
            super(itemView);
            this.container = (FrameLayout) itemView;
        }
    }
}
