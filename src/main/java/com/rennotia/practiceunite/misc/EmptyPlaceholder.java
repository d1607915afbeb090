/*
 * Declares an empty public class with no fields or methods.
 */
package com.rennotia.practiceunite.misc;

public class EmptyPlaceholder {
}
