/*
 * Host names of the online, public test and private test servers, picked by ServerUriConfig.
 */
package com.evlerio.home.utils;

final public class Constant {
    public final static String ONLINE_HOST = "www.bookstore.example";
    public final static String PUBLIC_TEST_HOST = "www.n.bookstore.example";
    public final static String PRIVATE_TEST_HOST = "www.in.bookstore.example";
}
