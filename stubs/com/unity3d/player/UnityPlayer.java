/*
 * Stand-in for Unity's UnityPlayer: the engine that hosts this plug-in is not rebuilt here.
 * It prints each message the plug-in sends to the game on one line of standard output:
 * game object, method, message.
 */
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println(gameObject + "." + methodName + " " + message);
	}
}
