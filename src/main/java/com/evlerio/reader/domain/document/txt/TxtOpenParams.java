/*
 * Open parameters for text documents, adding nothing to the general ones.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.DocOpenParams;

public class TxtOpenParams extends DocOpenParams
{
}
