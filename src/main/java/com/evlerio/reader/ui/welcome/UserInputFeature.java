/*
 * Abstract feature declaring how listeners are registered with a priority, how a user input is
 * reported together with a Context, and which ViewGroup hosts views passed to showView.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.Feature;
import com.evlerio.reader.ui.welcome.DkTipManager.UserInput;

public abstract class UserInputFeature implements Feature, TipHandler {
    @Override
    public abstract ViewGroup getViewGroup();

    public abstract void addUserInputListener(UserInputListener handler, int priority);

    public abstract void userInput(Context context, UserInput userInput);

    @Override
    public abstract void showView(View view);
}
