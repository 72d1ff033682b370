package com.evlerio.home.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.app.Controller;

import java.util.LinkedList;

/**
 * Adapter whose items are Controllers. Each holder moves its bound controller in and out of the
 * parent controller as rows are recycled.
 */
public abstract class BaseRecyclerViewAdapter<T extends Controller> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum ITEM_TYPE {
        ITEM_TYPE_IMAGE,
        ITEM_TYPE_TEXT,
        ITEM_TYPE_BOTTOM
    }

    private final LinkedList<T> mItems = new LinkedList<>();
    private final Controller mParentController;

    public BaseRecyclerViewAdapter(Controller controller) {
        mParentController = controller;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the ordinal chosen in getItemViewType.
        View v = onCreateView(LayoutInflater.from(parent.getContext()), parent, viewType);
        return new ViewHolder(v, mParentController);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the image type, even in a one-item list where it is also the last
        // position. With 5 items: 0 is image, 1 to 3 are text, and 4 is bottom.
        if (position == 0) { //First Item
            return ITEM_TYPE.ITEM_TYPE_IMAGE.ordinal();
        } else if (this.getItemCount() - 1 == position) {
            return ITEM_TYPE.ITEM_TYPE_BOTTOM.ordinal();
        } else {
            return ITEM_TYPE.ITEM_TYPE_TEXT.ordinal();
        }
    }

    /**
     * When ViewHolder binds data, the corresponding Controller should also be updated
     *
     * @param holder   ViewHolder
     * @param position the corresponding position in the data
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.bindViewHolder(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Controller list
     *
     * @return list of Controller
     */
    public LinkedList<T> getItems() {
        // Returns the live list. Changes appear only after the caller notifies the adapter.
        return mItems;
    }

    /**
     * @param inflater the inflater used to create the View
     * @param parent   The container of the View
     * @param type     View type
     * @return content View of Controller
     */
    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup parent, int type);


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final Controller mParentController;
        private Controller mActive;

        ViewHolder(@NonNull View itemView, Controller parentController) {
            super(itemView);
            mView = itemView;
            mParentController = parentController;
        }

        /**
         * Only one controller is attached to a holder's view at a time. The previous one, if it
         * still shows this holder's view, is removed, deactivated and stripped of the view before
         * the next one takes it. Rebinding the same controller removes it and then adds it back.
         */
        void bindViewHolder(Controller next) {
            if (mActive != null && mActive.getContentView() == mView) {
                // Detach the previously bound controller from the parent and from this holder's view
                mParentController.removeSubController(mActive);
                mParentController.deactivate(mActive);
                mActive.setContentView(null);
            }
            // next must not be null, since it is used directly.
            mActive = next;
            mActive.setContentView(mView);
            mParentController.addSubController(mActive);
            mParentController.activate(mActive);
        }
    }
}
