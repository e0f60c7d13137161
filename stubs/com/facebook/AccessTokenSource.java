// Stand-in for the Facebook SDK 3.x AccessTokenSource (only named as a parameter type here).
package com.facebook;

/**
 * No constants here, unlike the SDK, so only null can be passed.
 */
public enum AccessTokenSource {
}
