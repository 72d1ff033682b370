/*
 * Drives a RecyclerView whose rows are each run by a Controller. Subclasses inflate the row view.
 * Binding hands that view to the controller at the row's position and activates it as a
 * sub-controller of the parent passed in. Callers fill the rows through getItems, which returns
 * the same list the adapter reads, so changes to it need the usual RecyclerView change
 * notifications.
 */
package com.evlerio.reader.ui.personal.charge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.core.app.Controller;

import java.util.LinkedList;

public abstract class BaseRecyclerViewAdapter<T extends Controller> extends RecyclerView.Adapter<BaseRecyclerViewAdapter.ViewHolder> {

    private final LinkedList<T> mItems;
    private final Controller mParentController;

    public BaseRecyclerViewAdapter(Controller parentController) {
        mItems = new LinkedList<>();
        mParentController = parentController;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = onCreateView(LayoutInflater.from(parent.getContext()),
                parent, viewType);

        return new ViewHolder(view, mParentController);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind hands this row's view to the controller at the same position in mItems.
        holder.bindViewHolder(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public LinkedList<T> getItems() {
        return mItems;
    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup parent,
                                         int viewType);

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final View mView;
        private final Controller mParentController;
        /**
         * The controller currently bound to this holder's view; it is null until the first bind.
         */
        private Controller mActive;

        ViewHolder(@NonNull View itemView, Controller activeController) {
            super(itemView);
            mView = itemView;
            mParentController = activeController;
        }

        void bindViewHolder(Controller controller) {
            // Before a recycled holder binds a new controller, the previous one, if it still shows
            // this view, is removed, deactivated and loses its content view. That way two
            // controllers never share the view.
            if (mActive != null && mActive.getContentView() == mView) {
                mParentController.removeSubController(mActive);
                mParentController.deactivate(mActive);
                mActive.setContentView(null);
            }

            // The new controller takes the view before it is added and activated under the parent.
            mActive = controller;
            mActive.setContentView(mView);
            mParentController.addSubController(mActive);
            mParentController.activate(mActive);
        }
    }
}
