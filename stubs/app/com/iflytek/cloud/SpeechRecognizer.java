/*
 * Stand-in for the iFlytek MSC speech SDK (not on Maven Central; its cloud cannot be reached
 * here), with only the members the app calls. There is no microphone or cloud either: the run
 * gives what the user says with setSpeech, and the next listening hears it.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";
    private static final int NO_SPEECH = 10118;

    private static byte[] sSpeechAudio;
    private static String[] sSpeechWords;

    private final Map<String, String> mParams = new HashMap<String, String>();
    private RecognizerListener mListener;
    private byte[] mAudio;
    private String[] mWords;

    /** What the user says next: 16-bit mono PCM and the words the service recognizes in it. */
    public static synchronized void setSpeech(byte[] pcm, String... words) {
        sSpeechAudio = pcm;
        sSpeechWords = words;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(ErrorCode.SUCCESS);
        }
        return recognizer;
    }

    /** Keeps the value; ("params", null) clears every value. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public int startListening(RecognizerListener listener) {
        synchronized (SpeechRecognizer.class) {
            mAudio = sSpeechAudio;
            mWords = sSpeechWords;
            sSpeechAudio = null;
            sSpeechWords = null;
        }
        mListener = listener;
        listener.onBeginOfSpeech();
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return mListener != null;
    }

    /** Ends the recording: the volume, the end of speech, the saved audio, then the result. */
    public void stopListening() {
        RecognizerListener listener = mListener;
        mListener = null;
        if (listener == null) {
            return;
        }
        if (mAudio == null) {
            listener.onError(new SpeechError(NO_SPEECH, "no speech"));
            return;
        }
        listener.onVolumeChanged(volume(mAudio), mAudio);
        listener.onEndOfSpeech();
        String path = mParams.get("asr_audio_path");
        if (path != null) {
            File file = new File(path);
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(mAudio);
            } catch (IOException e) {
                Log.w(TAG, "audio not saved: " + e);
            }
        }
        listener.onResult(new RecognizerResult(dictation(mWords)), true);
    }

    public void cancel() {
        mListener = null;
    }

    /** Ends the session; a new one needs createRecognizer. */
    public boolean destroy() {
        mListener = null;
        return true;
    }

    /** 0 to 30 from the loudness (root mean square) of 16-bit little-endian samples. */
    private static int volume(byte[] pcm) {
        double sum = 0;
        int samples = pcm.length / 2;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        return (int) Math.round(Math.min(1.0, rms / 32768.0) * 30);
    }

    /** The dictation JSON of the words: {"sn":1,"ls":true,"ws":[{"cw":[{"w":word}]},...]}. */
    private static String dictation(String[] words) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : words) {
                JSONArray cw = new JSONArray().put(new JSONObject().put("w", word));
                ws.put(new JSONObject().put("cw", cw));
            }
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
