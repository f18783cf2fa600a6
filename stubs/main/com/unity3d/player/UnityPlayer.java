/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the Unity runtime library is not
 * in the project). Only the members the first commit's tasks call; it renders nothing and counts
 * what the engine was asked to do.
 */
package com.unity3d.player;

public class UnityPlayer
{
    /** Times the player was resumed (UnityPlayerResumeTask). */
    int resumeCount;
    /** Times a queued engine step ran (UnityPlayerSemaphoreTask). */
    int stepCount;

    void nativeResume()
    {
        resumeCount++;
    }

    void f()
    {
        stepCount++;
    }
}
