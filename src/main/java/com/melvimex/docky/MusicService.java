/*
 * Creates its player on the first start command, reuses it on later ones, and releases it on
 * destroy.
 */
package com.melvimex.docky;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays a short silent clip in a loop while mirroring runs, so the system keeps the app alive in
 * the background.
 */
public class MusicService extends Service {
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command finds the player already present, so only one loop ever plays.
        if (player == null) {
            player = MediaPlayer.create(this, R.raw.silence);
            // create returns null when the clip cannot be prepared; the service then keeps running
            // without sound.
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.stop();
            player.release();
            // Cleared so that a later start command builds a fresh player.
            player = null;
        }
        super.onDestroy();
    }
}
