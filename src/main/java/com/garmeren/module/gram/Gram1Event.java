package com.garmeren.module.gram;

/**
 * Asks the gram page to show the story poster below the card.
 */
public class Gram1Event {
}
