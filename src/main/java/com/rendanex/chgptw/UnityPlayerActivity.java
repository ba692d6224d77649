/*
 * Declares an activity that adds no members to UnityPlayerNativeActivity and inherits all its
 * behaviour.
 */
package com.rendanex.chgptw;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
