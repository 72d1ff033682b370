/*
 * Adds a hasMore flag to a web query result. It is the result type of the paged coin bill request.
 */
package com.evlerio.reader.ui.personal.charge;

import com.evlerio.reader.common.webservices.WebQueryResult;

public class EndlessWebQueryResult<T> extends WebQueryResult<T> {

    public boolean hasMore;
}
