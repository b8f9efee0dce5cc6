// Stand-in for the Facebook Android SDK's FacebookException: the error type of a login callback.
package com.facebook;

/**
 * Error of a Facebook call. The stand-in login never fails, so nothing throws it.
 */
public class FacebookException extends RuntimeException {
}
