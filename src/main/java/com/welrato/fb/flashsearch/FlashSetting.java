/*
 * Declares an empty class with no fields or methods.
 */
package com.welrato.fb.flashsearch;

public class FlashSetting {
}
