/*
 * recode starts a new thread that reads the microphone while the volatile recording flag stays
 * true, passing each filled part of the buffer to OnRecording. stopRecode clears the flag and
 * joins that thread. Errors, including a negative read, end the loop and go to onError, and the
 * recorder is released in every case. setOnRecording must come before recode, because record calls
 * the listener without a null check.
 */
package com.valnotro.cloudlib.jsInterface;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * 录音：在自己的线程里用 AudioRecord 录制 PCM（16 kHz、单声道、16 位），每读到一段就交给 OnRecording。
 */
public class PCMRecordTask {
    private static final String TAG = "---PCMRecordTask---";
    /**
     * Shared with PCMAudioPlayer so playback matches; at 16000 two-byte mono samples per second,
     * one second of audio is 32000 bytes.
     */
    static final int SAMPLE_RATE = 16000;
    static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private OnRecording onRecording;
    private volatile boolean recording;
    private volatile Thread thread;

    public void setOnRecording(OnRecording onRecording) {
        this.onRecording = onRecording;
    }

    /**
     * 开始录音
     */
    public void recode() {
        recording = true;
        thread = new Thread(this::record, "PCMRecordTask");
        thread.start();
    }

    /**
     * 停止录音：等录音线程写完最后一段并释放录音机后才返回（录音线程自己调用时不等待）
     */
    public void stopRecode() {
        recording = false;
        // The field is cleared before joining, so a second stopRecode finds null and returns at
        // once.
        Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the recording thread keeps running
                // until it sees the cleared flag.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record() {
        AudioRecord audioRecord = null;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, ENCODING, bufferSize);
            audioRecord.startRecording();
            byte[] buffer = new byte[bufferSize];
            while (recording) {
                int len = audioRecord.read(buffer, 0, buffer.length);
                // A negative value is an AudioRecord error code, for example from a recorder that
                // failed to initialize.
                if (len < 0) {
                    throw new IOException("AudioRecord.read error " + len);
                }
                if (len > 0) {
                    // The same buffer is refilled by the next read, so the listener must copy or
                    // use the first len bytes before it returns.
                    onRecording.onRecording(buffer, len);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "record failed", e);
            onRecording.onError(e);
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }
}
