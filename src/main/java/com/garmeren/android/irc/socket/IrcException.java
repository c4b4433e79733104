/*
 * A checked exception that carries only a message string.
 */
package com.garmeren.android.irc.socket;

public class IrcException extends Exception {
	private static final long serialVersionUID = -3705541066912475928L;

	public IrcException(String s) {
        super(s);
    }
}
