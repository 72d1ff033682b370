/*
 * Package-private subclass of DkmPage that adds no fields or behaviour of its own.
 */
package com.evlerio.kernel.mobilib;

class DkmDummyPage extends DkmPage {
}
