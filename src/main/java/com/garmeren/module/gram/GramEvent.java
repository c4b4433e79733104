package com.garmeren.module.gram;

/**
 * Asks the gram page to show the comments below the card.
 */
public class GramEvent {
}
