package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.ContentTable;

/**
 * 文件条目列表。
 */
public abstract class MobiContentTable extends ContentTable
{
}
