/*
 * Declares boolean queries that report whether each of six account features is supported.
 */
package com.evlerio.reader.domain.account;

public interface FunctionSupport {
    boolean bookList();

    boolean notes();

    boolean wish();

    boolean cloudBookshelf();

    boolean shoppingCart();

    boolean statistics();
}
