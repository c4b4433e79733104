/*
 * Asks for a drawer on the LEFT_DRAW or RIGHT_DRAW side and tags the request with a hash key that
 * receivers test through isSame. Each constructor sets at most one of the two extras.
 */
package com.garmeren.android.events;

public class OpenDrawEvent {
    public static final int LEFT_DRAW = 0;
    public static final int RIGHT_DRAW = 1;
    public int direction;
    public int hashkey;
    public Long extraLong;
    public String extraText;

    public OpenDrawEvent(int direction, int hashkey) {
        this.direction = direction;
        this.hashkey = hashkey;
    }

    public OpenDrawEvent(int direction, int hashkey, Long event) {
        this.direction = direction;
        this.hashkey = hashkey;
        this.extraLong = event;
    }

    public OpenDrawEvent(int direction, int hashkey, String text){
        this.direction = direction;
        this.hashkey = hashkey;
        this.extraText = text;
    }

    /**
     * Compares only the hash key; the direction and extras play no part.
     */
    public boolean isSame(int hash) {
        return hash == hashkey;
    }


}
