/*
 * Stand-in for the activity that Unity's Android export writes into the game's package; here it
 * is the Unity engine stand-in's activity under the exported name.
 */
package com.rendanex.chgptw;

public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerActivity {
}
