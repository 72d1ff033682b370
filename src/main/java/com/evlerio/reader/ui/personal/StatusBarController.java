package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ControllerParent;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.ui.SystemUiConditioner;

/**
 * Base of the full pages opened from the personal and reading screens. A page made "as active"
 * turns active as soon as it is attached under its parent, without waiting for the parent to
 * activate it. While attached it has a say in the system bars (SystemUiConditioner).
 */
public class StatusBarController extends Controller implements SystemUiConditioner {
    protected final ReaderFeature mReaderFeature;
    private final boolean mCreateAsActive;

    public StatusBarController(ManagedContextBase context, boolean createAsActive) {
        super(context);
        mReaderFeature = context.queryFeature(ReaderFeature.class);
        mCreateAsActive = createAsActive;
    }

    @Override
    protected void onDetachFromStub() {
        if (mReaderFeature != null) {
            mReaderFeature.removeSystemUiConditioner(this);
        }
        super.onDetachFromStub();
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        if (mReaderFeature != null) {
            mReaderFeature.addSystemUiConditioner(this);
        }
        ControllerParent parent = getParent();
        if (mCreateAsActive && parent instanceof Controller && !isActive()) {
            ((Controller) parent).activate(this);
        }
    }
}
