/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the Unity runtime library is not
 * in the project). Only the members the first commit's tasks call; it renders nothing.
 */
package com.unity3d.player;

public class UnityPlayer
{
    /** Resumes the player (UnityPlayerResumeTask). */
    void nativeResume()
    {
    }

    /** Runs a queued engine step (UnityPlayerSemaphoreTask). */
    void f()
    {
    }
}
