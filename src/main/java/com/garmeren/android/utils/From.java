/*
 * Two int codes, FROM_MAP as 0 and FROM_CHATS as 1.
 */
package com.garmeren.android.utils;

public class From {
    public final static int FROM_MAP = 0;
    public final static int FROM_CHATS = 1;
}
