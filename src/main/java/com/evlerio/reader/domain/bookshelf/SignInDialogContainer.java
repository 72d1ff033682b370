/*
 * Declares a callback that shows the sign-in dialog, given per-day sign-in flags, a size value,
 * rewards and three boolean options.
 */
package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.domain.store.DkSignInReward;

import java.util.List;

public interface SignInDialogContainer {

    void showSignInDialog(boolean[] daySignInfo
            , int vertexSize
            , List<DkSignInReward> rewards
            , boolean hasOpenedBox
            , boolean isFromBackground
            , boolean isFromBsk);
}
