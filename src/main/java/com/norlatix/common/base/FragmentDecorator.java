/*
 * Callback contract a decorator implements to follow a DecoratableFragment. onDecorated arrives
 * once, when the decorator is added, and the other methods mirror the fragment's lifecycle steps.
 */
package com.norlatix.common.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public interface FragmentDecorator extends Decorator {
    void onDecorated(DecoratableFragment decoratableFragment);
    void onAttach(Activity activity);
    void onCreate(Bundle savedInstanceState);
    /**
     * Returns void, so a decorator can react to view creation but cannot supply the view.
     */
    void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    void onActivityCreated(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onDetach();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onSaveInstanceState(Bundle outState);
}
