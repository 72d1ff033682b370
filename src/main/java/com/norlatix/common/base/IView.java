package com.norlatix.common.base;

/**
 * A screen a presenter drives.
 */
public interface IView {
}
