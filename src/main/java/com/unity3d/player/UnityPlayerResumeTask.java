/*
 * Runnable that, when run, calls nativeResume on the UnityPlayer passed to its constructor.
 */
package com.unity3d.player;

final class UnityPlayerResumeTask implements Runnable
{
    final UnityPlayer player;
    
    UnityPlayerResumeTask(UnityPlayer player)
    {
        this.player = player;
    }
    
	@Override
	public final void run() {
		player.nativeResume();
	}
}
