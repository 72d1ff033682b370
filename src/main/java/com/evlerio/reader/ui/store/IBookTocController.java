/*
 * Contract for a table-of-contents controller that supplies its view through getAdapter.
 */
package com.evlerio.reader.ui.store;

import android.view.View;

interface IBookTocController {
    View getAdapter();
}
