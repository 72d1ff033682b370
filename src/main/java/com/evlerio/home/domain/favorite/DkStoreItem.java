/*
 * Empty serializable type with no fields or behaviour.
 */
package com.evlerio.home.domain.favorite;

import java.io.Serializable;

public class DkStoreItem implements Serializable {
}
