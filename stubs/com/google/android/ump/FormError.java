/*
 * Stand-in for Google's User Messaging Platform: a consent form's or update's failure. The stand-in
 * never fails, so nothing creates one.
 */
package com.google.android.ump;

public class FormError {
}
