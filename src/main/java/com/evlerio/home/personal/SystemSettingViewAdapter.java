/*
 * Shows settings rows whose items are themselves controllers. Each row view is handed to its
 * PersonalCenterItem, which is then added and activated under the parent controller. When a holder
 * is rebound to another position, the previous item is deactivated, removed and detached from the
 * view before the new one is attached. As a result, each row view hosts at most one item
 * controller at a time.
 */
package com.evlerio.home.personal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.app.Controller;
import com.evlerio.home.R;

import java.util.LinkedList;
import java.util.List;

public class SystemSettingViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor copies the caller's items in, so later changes to the caller's list do not
     * reach the adapter.
     */
    private List<PersonalCenterItem> mItems = new LinkedList<>();
    private Controller mParentController = null;

    public SystemSettingViewAdapter(final Controller parentController,List<PersonalCenterItem> list){
        mItems.addAll(list);
        mParentController = parentController;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.personal__setting_item_view,parent,false);
        return new ViewHolder(itemView,mParentController);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PersonalCenterItem item = mItems.get(position);
        ((ViewHolder)holder).bindViewHolder(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder{
        private Controller mHolerController;
        private Controller mParentController;

        private View mItemView;
        public ViewHolder(@NonNull View itemView,Controller parent) {
            super(itemView);
            mItemView = itemView;
            mParentController = parent;
        }

        /**
         * Teardown runs in reverse of setup: deactivate, remove, then clear the view. Setup then
         * gives the view, adds the item, then activates it, so an item is active only while it
         * owns this row's view.
         */
        public void bindViewHolder(final PersonalCenterItem item){
            // Null on the first bind of this holder, so there is nothing to detach yet.
            if(null != mHolerController){
                mParentController.deactivate(mHolerController);
                mParentController.removeSubController(mHolerController);
                mHolerController.setContentView(null);
            }
            mHolerController = item;
            mHolerController.setContentView(mItemView);
            mParentController.addSubController(mHolerController);
            mParentController.activate(mHolerController);
        }
    }
}
