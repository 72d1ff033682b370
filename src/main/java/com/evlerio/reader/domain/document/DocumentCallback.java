/*
 * Hook that receives open parameters and returns the parameters to use.
 */
package com.evlerio.reader.domain.document;

public interface DocumentCallback {
    public DocOpenParams queryOpenParams(DocOpenParams openParams);
}
