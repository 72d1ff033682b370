package com.evlerio.reader.ui.general;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most one of its {@link DkCheckable} members checked, like a radio group whose members
 * may sit anywhere in the view tree.
 */
public class DkSingleCheckGroup<T> {
    public interface OnCheckedChangeListener<T> {
        void onCheckedChanged(DkSingleCheckGroup<T> group, DkCheckable<T> checked);
    }

    private final List<DkCheckable<T>> mMembers = new ArrayList<>();
    private DkCheckable<T> mChecked;
    private OnCheckedChangeListener<T> mListener;
    private boolean mUpdating = false;

    private final DkCheckable.OnCheckedChangeListener<T> mMemberListener = new DkCheckable.OnCheckedChangeListener<T>() {
        @Override
        public void onCheckedChanged(DkCheckable<T> checkable, boolean isChecked) {
            if (mUpdating) {
                return;
            }
            if (isChecked) {
                check(checkable);
            } else if (checkable == mChecked) {
                mChecked = null;
                notifyChanged();
            }
        }
    };

    public void setOnCheckedChangeListener(OnCheckedChangeListener<T> listener) {
        mListener = listener;
    }

    public void add(DkCheckable<T> checkable) {
        if (mMembers.contains(checkable)) {
            return;
        }
        mMembers.add(checkable);
        checkable.setOnCheckedChangeListener(mMemberListener);
        if (checkable.isChecked()) {
            check(checkable);
        }
    }

    public void remove(DkCheckable<T> checkable) {
        if (mMembers.remove(checkable)) {
            checkable.setOnCheckedChangeListener(null);
            if (checkable == mChecked) {
                mChecked = null;
                notifyChanged();
            }
        }
    }

    public void clear() {
        for (DkCheckable<T> c : mMembers) {
            c.setOnCheckedChangeListener(null);
        }
        mMembers.clear();
        mChecked = null;
    }

    public List<DkCheckable<T>> getMembers() {
        return new ArrayList<>(mMembers);
    }

    public void check(DkCheckable<T> checkable) {
        if (checkable == mChecked && (checkable == null || checkable.isChecked())) {
            return;
        }
        mUpdating = true;
        try {
            for (DkCheckable<T> c : mMembers) {
                if (c != checkable && c.isChecked()) {
                    c.setChecked(false);
                }
            }
            if (checkable != null && !checkable.isChecked()) {
                checkable.setChecked(true);
            }
        } finally {
            mUpdating = false;
        }
        mChecked = checkable;
        notifyChanged();
    }

    /** Checks the member whose data id matches; false when there is none. */
    public boolean check(String dataObjectId) {
        for (DkCheckable<T> c : mMembers) {
            String id = c.getDataObjectId();
            if (id != null && id.equals(dataObjectId)) {
                check(c);
                return true;
            }
        }
        return false;
    }

    public void clearCheck() {
        check((DkCheckable<T>) null);
    }

    public DkCheckable<T> getChecked() {
        return mChecked;
    }

    public T getCheckedDataObject() {
        return mChecked == null ? null : mChecked.getDataObject();
    }

    public String getCheckedDataObjectId() {
        return mChecked == null ? null : mChecked.getDataObjectId();
    }

    private void notifyChanged() {
        if (mListener != null) {
            mListener.onCheckedChanged(this, mChecked);
        }
    }
}
