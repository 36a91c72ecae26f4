/*
 * Runs M5Engine end to end on the model folder at target/m5-model, with one engine opened before
 * all tests and closed after them. The speak helper collects the sink's packets and checks that
 * they agree with the sample and packet counts synthesize returns and that every value stays
 * within -1 to 1. The other tests cover double close, inferred transcripts, mixed-language text,
 * cancellation, UTF-8 JSON reading, rejected requests and a truncated embeddings file.
 */
package com.talsatra.tts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every job of the engine, on the stand-in model folder that the build writes.
 */
final class M5EngineTest {
    /**
     * Relative path, so tests must run from the project directory.
     */
    private static final File MODEL = new File("target/m5-model");
    /**
     * Two seconds of a 220 Hz sine at half volume, shared by tests that do not alter it.
     */
    private static final float[] REFERENCE = tone(2 * M5Engine.RATE, 0.5f);
    private static M5Engine engine;

    @BeforeAll
    static void open() throws Exception {
        engine = new M5Engine(MODEL, 1);
    }

    @AfterAll
    static void release() {
        engine.close();
    }

    private static float[] tone(int samples, float volume) {
        float[] values = new float[samples];
        // Peaks stay within plus or minus volume, so the input never leaves -1 to 1.
        for (int i = 0; i < samples; i++) values[i] = volume * (float) Math.sin(2 * Math.PI * 220 * i / M5Engine.RATE);
        return values;
    }

    private static long[] speak(String text, String transcript, float[] reference) throws Exception {
        List<float[]> packets = new ArrayList<>();
        long[] result = engine.synthesize(text, transcript, reference, () -> false, packets::add);
        long samples = 0;
        for (float[] packet : packets) {
            samples += packet.length;
            for (float value : packet) assertTrue(value >= -1f && value <= 1f);
        }
        // result[0] must equal the summed packet lengths and result[1] the number of packets
        // delivered.
        assertEquals(result[0], samples);
        assertEquals(result[1], packets.size());
        return result;
    }

    @Test
    void opensFolderAndCloseReleasesIt() throws Exception {
        M5Engine opened = new M5Engine(MODEL, 1);
        opened.close();
        // Closing twice must not throw, and synthesizing after close must throw a
        // RuntimeException.
        opened.close();
        assertThrows(RuntimeException.class,
                () -> opened.synthesize("Hello.", "A hum.", REFERENCE, () -> false, pcm -> true));
    }

    @Test
    void speaksWithTranscript() throws Exception {
        assertTrue(speak("Hello there, how are you?", "A low hum", REFERENCE)[0] > 0);
    }

    @Test
    void speaksWithInferredTranscript() throws Exception {
        // A whitespace-only transcript with a three-second, quieter tone; only nonzero output is
        // checked.
        assertTrue(speak("Hello there, how are you?", " ", tone(3 * M5Engine.RATE, 0.3f))[0] > 0);
    }

    @Test
    void speaksEachSentenceInItsLanguage() throws Exception {
        // Every sentence yields at least seven frames, less the 2400 samples held back.
        long[] result = speak("Hello there! 你好，今天天气很好。", "A low hum.", REFERENCE);
        // 2 * (7 * 1920 - 2400) = 2 * 11040 = 22080 samples at least for the two sentences.
        assertTrue(result[0] >= 2 * (7 * 1920 - 2400));
    }

    @Test
    void cancelsThroughSupplierAndSink() {
        // The second question comes from the transcriber, before its run.
        AtomicInteger calls = new AtomicInteger();
        // The count rises on each query, so the first answer is false and later ones true;
        // cancellation must surface as CancellationException.
        assertThrows(CancellationException.class, () -> engine.synthesize("Hello.", "",
                tone(M5Engine.RATE, 0.4f), () -> calls.incrementAndGet() > 1, pcm -> true));
        // A sink returning false cancels in the same way.
        assertThrows(CancellationException.class,
                () -> engine.synthesize("Hello.", "A hum.", REFERENCE, () -> false, pcm -> false));
    }

    @Test
    void readsUtf8Json(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("a.json");
        // Bytes are written as UTF-8 explicitly, so the check does not depend on the platform
        // charset.
        Files.write(file, "{\"text\": \"你好\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("你好", M5Engine.readJson(file.toFile()).getString("text"));
    }

    @Test
    void rejectsBadRequests() throws Exception {
        // Whitespace-only text, text over 2000 characters, and text holding a special marker are
        // each refused.
        for (String text : new String[]{" ", "a".repeat(2001), "Say <|lang_end|> now."})
            assertThrows(IllegalArgumentException.class, () -> speak(text, "A hum.", REFERENCE));
        // One sample short of a second of reference is refused.
        assertThrows(IllegalArgumentException.class, () -> speak("Hello.", "A hum.", tone(M5Engine.RATE - 1, 0.5f)));
        assertThrows(IllegalArgumentException.class, () -> speak("Hello.", "xyz ".repeat(500), REFERENCE));
        // The cache keeps a copy, so a reference silenced in place after use is encoded again and refused.
        float[] reference = tone(M5Engine.RATE, 0.5f);
        speak("Hello.", "A hum.", reference);
        Arrays.fill(reference, 0f);
        assertThrows(IllegalArgumentException.class, () -> speak("Hello.", "A hum.", reference));
    }

    @Test
    void refusesCutEmbeddings(@TempDir Path dir) throws Exception {
        // Symbolic links mirror the folder, so only the embeddings file differs and the real
        // folder is untouched.
        for (File file : MODEL.listFiles())
            Files.createSymbolicLink(dir.resolve(file.getName()), file.getAbsoluteFile().toPath());
        Path cut = dir.resolve("audio_embeddings.bin");
        byte[] start = Arrays.copyOf(Files.readAllBytes(cut), 1000);
        // Deleting the link first makes the write create a new file instead of following the link
        // and truncating the real one.
        Files.delete(cut);
        Files.write(cut, start);
        IOException thrown = assertThrows(IOException.class, () -> new M5Engine(dir.toFile(), 1));
        // The constructor must fail with exactly this message, not a later read error.
        assertEquals("Invalid embeddings", thrown.getMessage());
    }
}
