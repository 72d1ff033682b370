/*
 * Open params that also carry certificate byte parts; equality adds a deep, element-wise
 * comparison of those parts to the base check.
 */
package com.evlerio.reader.domain.document.epub;

import java.util.Arrays;

public class EpubDrmParams extends EpubOpenParams {
	public static final int FIRST_TIME_LIMITED_CERT_VER = 100;

	public byte[][] mCertParts = new byte[][] {};

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}

		EpubDrmParams other = (EpubDrmParams) o;
		return Arrays.deepEquals(mCertParts, other.mCertParts);
	}
}
