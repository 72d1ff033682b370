package com.evlerio.reader.domain.store;

import java.io.Serializable;

/**
 * Base of the store's records as they come from the web API.
 */
public class DkStoreItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
