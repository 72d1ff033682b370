// Stand-in for the Qingting audio SDK: the answer of one request, a value or an error.
package fm.qingting.qtsdk.callbacks;

import fm.qingting.qtsdk.QTException;

public interface QTCallback<T> {
    void done(T result, QTException e);
}
