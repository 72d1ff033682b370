/*
 * Text document listener that adds nothing to the general document listener.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.DocumentListener;

public interface TxtDocumentListener extends DocumentListener {
    // TXT文件目前还没有需要扩展的
}
