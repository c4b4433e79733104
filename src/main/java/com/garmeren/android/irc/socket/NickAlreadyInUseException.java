/*
 * An IrcException subtype, so callers can catch this case apart from other IrcException failures.
 */
package com.garmeren.android.irc.socket;

public class NickAlreadyInUseException extends IrcException {
	private static final long serialVersionUID = -4724325464519465479L;

	public NickAlreadyInUseException(String s) {
        super(s);
    }    
}
