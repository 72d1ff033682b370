/*
 * Listener with two overloads for one input: a Context form that returns a boolean, and a
 * ViewGroup form that returns a view or null.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.reader.ui.welcome.DkTipManager.UserInput;

public interface UserInputListener {
    boolean handleInput(Context context, UserInput userInput);

    View handleInput(ViewGroup viewGroup, UserInput userInput);
}
