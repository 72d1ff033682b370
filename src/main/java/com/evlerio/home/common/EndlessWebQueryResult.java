/*
 * Adds a public hasMore flag to WebQueryResult, for callers to set and read.
 */
package com.evlerio.home.common;

import com.evlerio.reader.common.webservices.WebQueryResult;

public class EndlessWebQueryResult<T> extends WebQueryResult<T> {
    public boolean hasMore;
}
