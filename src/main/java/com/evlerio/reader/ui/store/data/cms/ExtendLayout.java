/*
 * String values for an ad's layout field. FictionDataFactory compares extend.layout against them
 * exactly, and the two column-plus-row values differ only in their last character.
 */
package com.evlerio.reader.ui.store.data.cms;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 限定layout的取值范围
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ExtendLayout {
    String TYPE_UNKNOWN = "";
    String TYPE_COLUMN = "column";
    String TYPE_PARALLEL = "parallel"; // 2本书横排
    String TYPE_ROW = "row";
    String TYPE_ROW_4 = "row-4";
    String TYPE_COLUMN1_ROW4 = "column:1+row-4:4";
    String TYPE_COLUMN1_ROW3 = "column:1+row-4:3";
}
