/*
 * Runnable that calls f() on the given UnityPlayer and then releases the given semaphore.
 */
package com.unity3d.player;

import java.util.concurrent.Semaphore;

final class UnityPlayerSemaphoreTask implements Runnable
{
    final UnityPlayer player;
    final Semaphore sem;

    UnityPlayerSemaphoreTask(UnityPlayer player, Semaphore sem)
    {
        this.player = player;
        this.sem = sem;
    }
    
    @Override
    public final void run()
	{
		player.f();
		// Released only after f() returns, so a thread acquiring the permit sees the call
		// finished.
		sem.release();
	}
}
