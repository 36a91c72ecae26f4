package com.talsatra.tts;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.OrtSession.SessionOptions;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;

/**
 * Transcribes a reference recording with the folder's CTC model, for requests that give no transcript.
 */
final class ReferenceTranscriber {
    private ReferenceTranscriber() {
    }

    static String transcribe(OrtEnvironment env, SessionOptions options, File root, float[] reference,
                             BooleanSupplier cancelled) throws Exception {
        JSONArray tokens = M5Engine.readJson(new File(root, "transcriber.json")).getJSONArray("tokens");
        // The session is built per call and closed after, like the codec encoder's.
        try (OrtSession session = env.createSession(new File(root, "transcriber.onnx").getPath(), options);
             OnnxTensor audio = OnnxTensor.createTensor(env, FloatBuffer.wrap(reference),
                     new long[]{1, reference.length})) {
            M5Engine.check(cancelled);
            try (OrtSession.Result result = session.run(Collections.singletonMap("audio", audio))) {
                M5Engine.check(cancelled);
                float[][][] logits = (float[][][]) M5Engine.tensor(result, "logits").getValue();
                // Greedy CTC: the best id per frame, repeats collapsed, the blank (id 0) dropped.
                StringBuilder text = new StringBuilder();
                int previous = 0;
                for (float[] frame : logits[0]) {
                    int best = 0;
                    for (int i = 1; i < frame.length; i++) if (frame[i] > frame[best]) best = i;
                    if (best != 0 && best != previous) text.append(tokens.getString(best));
                    previous = best;
                }
                return text.toString().trim();
            }
        }
    }
}
