/*
 * Empty serializable base type that DkStoreAbsBookInfo extends with book fields.
 */
package com.evlerio.home.domain.favorite;

import java.io.Serializable;

public class DkStoreItemInfo implements Serializable {
}
