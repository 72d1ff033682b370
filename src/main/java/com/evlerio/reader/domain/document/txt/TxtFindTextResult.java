/*
 * A search result for a given text that also runs as a task; subclasses supply run.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.FindTextResult;

public abstract class TxtFindTextResult extends FindTextResult implements Runnable {
    public TxtFindTextResult(String text) {
        super(text);
    }
}
