/*
 * Empty serializable base type for CMS list entries, such as the items of RecommendResponse and
 * the books FictionDataFactory builds.
 */
package com.evlerio.reader.ui.store.data.cms;

import java.io.Serializable;

public class Data implements Serializable {

}
