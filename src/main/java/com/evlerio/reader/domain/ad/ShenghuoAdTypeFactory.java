package com.evlerio.reader.domain.ad;

/**
 * The layout of a shopping ad by mode: HORIZONTAL puts the products side by side; any other mode stacks
 * them.
 */
public class ShenghuoAdTypeFactory {

    public static ShenghuoAdInflater create(int mode) {
        if (mode == ShenghuoAdInfo.HORIZONTAL) {
            return new ShenghuoAdHorizontal(new ShenghuoProductViewInflater());
        }
        return new ShenghuoAdVertical(new ShenghuoProductViewInflater());
    }
}
