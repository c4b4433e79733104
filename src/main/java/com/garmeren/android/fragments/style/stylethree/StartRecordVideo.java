/*
 * Declares an empty class with no fields or methods.
 */
package com.garmeren.android.fragments.style.stylethree;

public class StartRecordVideo {

}
