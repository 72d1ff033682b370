/*
 * Defines the single start() contract that each ad click action implements.
 */
package com.evlerio.reader.domain.ad.action;

public interface AdAction {
    void start();
}
