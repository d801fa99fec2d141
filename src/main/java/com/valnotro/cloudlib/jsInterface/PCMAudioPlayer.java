/*
 * Queues each play request on one worker thread, so startPlay returns at once and files play one
 * after another without overlapping. Each play streams the file in chunks into an AudioTrack built
 * with the recorder's rate and encoding. It then stops the track, and releases it even when
 * reading fails.
 */
package com.valnotro.cloudlib.jsInterface;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 播放 PCMRecordTask 录下的 PCM 文件（同样是 16 kHz、单声道、16 位），在自己的线程里依次播放。
 */
public class PCMAudioPlayer {
    private static final String TAG = "---PCMAudioPlayer---";
    private static final PCMAudioPlayer INSTANCE = new PCMAudioPlayer();

    /**
     * With a single thread, a second startPlay waits until the first file has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static PCMAudioPlayer getInstance() {
        return INSTANCE;
    }

    public void startPlay(final String path) {
        executor.execute(() -> play(path));
    }

    private void play(String path) {
        // The minimum buffer size serves both as the track's buffer and as each read chunk.
        int bufferSize = AudioTrack.getMinBufferSize(PCMRecordTask.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, PCMRecordTask.ENCODING);
        AudioTrack audioTrack = null;
        try (FileInputStream in = new FileInputStream(path)) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, PCMRecordTask.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, PCMRecordTask.ENCODING, bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            byte[] buffer = new byte[bufferSize];
            int len;
            // In MODE_STREAM, write blocks until the data is queued, which paces this loop to
            // playback speed.
            while ((len = in.read(buffer)) > 0) {
                audioTrack.write(buffer, 0, len);
            }
            audioTrack.stop();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "play failed: " + path, e);
        } finally {
            if (audioTrack != null) {
                audioTrack.release();
            }
        }
    }
}
