/*
 * A picture that can also hand out its unbound resource, optionally a fake one when the caller
 * allows it.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.Picture;

public interface EpubPicture extends Picture {
    /**
     * 尝试获取该图片中的未绑定的资源。
     * @param canUseFake 指定是否可以返回一个伪资源。
     */
    public EpubResource getUnboundResource(boolean canUseFake);
}
