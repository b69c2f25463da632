/*
 * Plays one notification sound from the URI in the SOUND_URI extra each time the service is
 * started. Under Do Not Disturb it plays on the media stream, temporarily scaled to the
 * notification volume, and puts the media volume back when playback ends or fails.
 */
package com.galsaro.blueiris.library;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class NotificationSoundService extends Service {

    private MediaPlayer mediaPlayer;

    private String TAG = "NotificationSoundService";

    public NotificationSoundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public class MyBinder extends Binder {
        /**
         * Returns this service instance. Since onBind returns null, binding hands out no binder.
         */
        NotificationSoundService getService() { // Return the Service class
            return NotificationSoundService.this;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");

        // A new player is created for each start command. The field keeps only the most recent
        // one, and each player is released in its own completion or error path.
        mediaPlayer = new MediaPlayer();
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The media volume is saved before anything changes so it can be restored after playback,
        // and it is restored in every path, including when it was never changed.
        final int media_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(TAG, "onStartCommand: notification max volume = " + audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        Log.d(TAG, "onStartCommand: notification current volume = " + audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        Log.d(TAG, "onStartCommand: media max volume = " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // With no interruption filter active, the sound plays as a normal notification. Otherwise
        // it uses media usage, which Do Not Disturb does not silence the same way.
        if (mNotificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
            // The media volume is rescaled only when no music is playing, so a running song keeps
            // its volume.
            if (!audioManager.isMusicActive()) {
                float percent = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                // Matches the relative notification level on the media stream. For example,
                // notification volume 5 of 7 with a media max of 15 gives 0.714 * 15 = 10.7, which
                // is truncated to 10.
                int new_volume = (int) (percent * (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, new_volume, AudioManager.FLAG_PLAY_SOUND);
                Log.d(TAG, "onStartCommand: notification relative volume = " + percent);
                Log.d(TAG, "onStartCommand: temporary media relative volume = " + new_volume);
                Log.d(TAG, "onStartCommand: music is inactive");
            } else {
                Log.d(TAG, "onStartCommand: music is active");
            }
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false means the error is unhandled, so MediaPlayer then calls the
                // completion listener, which restores the volume and releases the player.
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, media_volume, 0);
                mp.release();
                // stopSelf(startId) stops the service only if no newer start request has arrived,
                // so overlapping sounds are not cut off.
                stopSelf(startId);
            }
        });
        try {
            Log.d(TAG, "onStartCommand: sound = " + intent.getStringExtra("SOUND_URI"));
            mediaPlayer.setDataSource(this, Uri.parse(intent.getStringExtra("SOUND_URI")));
            // Playback starts asynchronously in onPrepared once preparation finishes.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, media_volume, 0);
            mediaPlayer.release();
            stopSelf(startId);
        }
        // If the process is killed, the service is not restarted, so an interrupted sound is not
        // replayed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
