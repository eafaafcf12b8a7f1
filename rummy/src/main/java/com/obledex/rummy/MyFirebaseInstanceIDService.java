/*
 * Declares an empty class with no members or behavior.
 */
package com.obledex.rummy;

public class MyFirebaseInstanceIDService {
}
