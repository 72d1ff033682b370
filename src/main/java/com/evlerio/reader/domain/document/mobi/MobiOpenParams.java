/*
 * Open parameters for a MOBI document that also carry an Android Context.
 */
package com.evlerio.reader.domain.document.mobi;

import android.content.Context;

import com.evlerio.reader.domain.document.DocOpenParams;

public class MobiOpenParams extends DocOpenParams
{
    public Context context;

    public MobiOpenParams()
    {
        super();
    }
}
