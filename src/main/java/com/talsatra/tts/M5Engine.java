/*
 * Turns text into 24 kHz speech in the voice of a reference clip, using three ONNX sessions: a
 * backbone transformer, a depth model that samples sixteen codebook tokens per frame, and a cached
 * codec decoder that turns frames into PCM. The constructor loads the tokenizer, the quantized
 * embedding tables and the decoder state shapes. synthesize encodes the reference, cached by
 * content, and finds its transcript. It then splits the text into sentences and runs generate for
 * each one, streaming decoded audio through ChunkOutput to the caller's Sink. Call order is
 * construct, synthesize any number of times, then close; after close the sessions are null and
 * synthesize can no longer run.
 */
package com.talsatra.tts;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.OrtSession.SessionOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reference caches and sessions are shared by all calls; synthesize and close are synchronized on the engine.
 */
public final class M5Engine implements AutoCloseable {
    public static final String MODEL_ID = "m5-tts-50m-compact-v1";
    public static final int RATE = 24000;

    /**
     * Samples per codec frame: at RATE 24000 one frame covers 1920 samples, which is 80 ms or 12.5
     * frames per second. encode counts frames with it and the decoder must return exactly count *
     * HOP samples.
     */
    private static final int HOP = 1920;
    private static final int DIM = 512;
    private static final int BOOKS = 16;
    /**
     * Rows per codebook in the audio embedding table. Valid codec tokens run from 0 to VOCAB - 4 =
     * 2047.
     */
    private static final int VOCAB = 2051;
    private static final int CHUNK = 8;
    /**
     * 1920 + 480 = 2400 samples (100 ms) that ChunkOutput keeps back from each packet instead of
     * sending.
     */
    private static final int TAIL = HOP + HOP / 4;
    /**
     * Per-sentence frame cap, which is 40 s of audio. generate also reserves this many positions
     * when it checks the 2048-token context.
     */
    private static final int MAX_FRAMES = 500;

    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private final File root;
    private final int threads;
    private OrtSession backbone;
    private OrtSession depth;
    private OrtSession decoder;
    private Embeddings textRows;
    private Embeddings audioRows;
    private M5Tokenizer tokenizer;
    /**
     * Entry 0 is the decoder's attention cache shape. Entries 1 and up come from
     * codec_cached.json, in the order that CodecState feeds them as conv_0, conv_1 and so on.
     */
    private long[][] stateShapes;
    /**
     * lastReference, lastCodes and lastTranscript form one cache keyed by the reference samples; a
     * different reference clears the transcript.
     */
    private float[] lastReference;
    private long[][] lastCodes;
    private String lastTranscript;

    /**
     * Returning false stops synthesis: ChunkOutput turns it into a CancellationException.
     */
    public interface Sink {
        boolean audio(float[] pcm) throws IOException;
    }

    public M5Engine(File root, int threads) throws Exception {
        this.root = root;
        this.threads = threads;
        try (SessionOptions options = options()) {
            tokenizer = new M5Tokenizer(readJson(new File(root, "tokenizer.json")));
            // The expected row count is checked against the file header and the file size, so a
            // table of a different size fails here.
            textRows = new Embeddings(new File(root, "text_embeddings.bin"), 129992);
            audioRows = new Embeddings(new File(root, "audio_embeddings.bin"), BOOKS * VOCAB);
            JSONArray states = readJson(new File(root, "codec_cached.json")).getJSONArray("states");
            stateShapes = new long[states.length() + 1][];
            // The time axis has length 0, so the first decode starts with an empty attention
            // cache.
            stateShapes[0] = new long[]{8, 2, 1, 16, 0, 64};
            for (int i = 0; i < states.length(); i++) {
                JSONArray shape = states.getJSONObject(i).getJSONArray("shape");
                long[] values = new long[shape.length()];
                for (int j = 0; j < values.length; j++) values[j] = shape.getInt(j);
                stateShapes[i + 1] = values;
            }
            backbone = env.createSession(new File(root, "backbone.onnx").getPath(), options);
            depth = env.createSession(new File(root, "depth_frame.onnx").getPath(), options);
            decoder = env.createSession(new File(root, "codec_decoder_cached.onnx").getPath(), options);
        } catch (Exception | OutOfMemoryError e) {
            close();
            throw e;
        }
    }

    /**
     * Returns a new options object that the caller must close; session creation uses it only while
     * the session is being built.
     */
    private SessionOptions options() throws OrtException {
        SessionOptions options = new SessionOptions();
        options.setIntraOpNumThreads(threads);
        options.setInterOpNumThreads(1);
        options.setOptimizationLevel(SessionOptions.OptLevel.ALL_OPT);
        options.setMemoryPatternOptimization(false);
        options.addConfigEntry("session.intra_op.allow_spinning", "0");
        return options;
    }

    /**
     * Scales the clip so its peak is 1, runs an encoder session that is created for this call and
     * closed afterwards, and returns codes as [frame][book].
     */
    private long[][] encode(float[] reference) throws Exception {
        float peak = 0;
        for (float value : reference) peak = Math.max(peak, Math.abs(value));
        if (peak < 1e-4f) throw new IllegalArgumentException("Silent reference");
        float[] scaled = new float[reference.length];
        for (int i = 0; i < reference.length; i++) scaled[i] = reference[i] / peak;
        try (SessionOptions options = options();
             OnnxTensor audio = OnnxTensor.createTensor(env, FloatBuffer.wrap(scaled), new long[]{1, scaled.length})) {
            options.setCPUArenaAllocator(false);
            try (OrtSession encoder = env.createSession(new File(root, "codec_encoder.onnx").getPath(), options);
                 OrtSession.Result result = encoder.run(Collections.singletonMap("audio", audio))) {
                OnnxTensor codes = (OnnxTensor) result.get(0);
                long[] shape = codes.getInfo().getShape();
                // Ceiling division: for example, 24000 samples / 1920 = 12.5, which gives 13
                // frames. The encoder may return more frames than this, and the extra frames are
                // ignored.
                int frames = (reference.length + HOP - 1) / HOP;
                if (shape.length != 3 || shape[0] != 1 || shape[1] != BOOKS || shape[2] < frames)
                    throw new IOException("Unexpected reference codec shape");
                LongBuffer values = codes.getLongBuffer();
                long[][] output = new long[frames][BOOKS];
                for (int frame = 0; frame < frames; frame++)
                    for (int book = 0; book < BOOKS; book++) {
                        // The encoder output is book-major [1, BOOKS, T], so the token for a book
                        // and frame sits at book * T + frame.
                        long value = values.get((int) (book * shape[2] + frame));
                        if (value < 0 || value > VOCAB - 4) throw new IOException("Invalid reference codec token");
                        output[frame][book] = value;
                    }
                return output;
            }
        }
    }

    /**
     * Returns {samples sent to the sink, packets sent, milliseconds spent on reference encoding
     * and transcription}.
     */
    public synchronized long[] synthesize(String text, String explicitTranscript, float[] reference,
                                          BooleanSupplier cancelled, Sink sink) throws Exception {
        // The reference must be between 1 s (24000 samples) and 242400 samples (10.1 s).
        if (text.trim().isEmpty() || text.length() > 2000 || explicitTranscript.length() > 2750
                || reference.length < RATE || reference.length > 242400)
            throw new IllegalArgumentException("Invalid speech request");
        check(cancelled);
        long start = System.nanoTime();
        // The reference is compared by content. The stored clone keeps later changes to the
        // caller's array from matching a stale cache.
        if (!Arrays.equals(lastReference, reference)) {
            lastCodes = encode(reference);
            lastReference = reference.clone();
            lastTranscript = null;
        }
        String transcript = explicitTranscript;
        // A blank transcript means the reference is transcribed, at most once for each cached
        // reference.
        if (transcript.trim().isEmpty()) {
            if (lastTranscript == null) {
                try (SessionOptions options = options()) {
                    lastTranscript = ReferenceTranscriber.transcribe(env, options, root, reference, cancelled);
                }
            }
            transcript = lastTranscript;
        }
        long referenceMs = (System.nanoTime() - start) / 1_000_000L;
        check(cancelled);
        long total = 0L;
        long chunkTotal = 0L;
        for (String part : sentences(text)) {
            // Every sentence shares a 90 s budget (2,160,000 samples); each ChunkOutput gets what
            // earlier sentences left.
            ChunkOutput output = new ChunkOutput(sink, cancelled, 90L * RATE - total);
            generate(part, transcript, lastCodes, cancelled, output);
            total += output.samples;
            chunkTotal += output.chunks;
        }
        if (total == 0) throw new IOException("Model did not produce audio");
        return new long[]{total, chunkTotal, referenceMs};
    }

    /**
     * Builds a prompt from the control prefix, the reference transcript, the target text and the
     * reference codes. It then generates frames one at a time until the depth model signals the
     * end, decoding them in groups of CHUNK.
     */
    private void generate(String text, String reference, long[][] refCodes,
                          BooleanSupplier cancelled, ChunkOutput output) throws Exception {
        if (text.contains("<|") || reference.contains("<|")) throw new IllegalArgumentException("Reserved model token");
        String language = language(text);
        String prefix = "<|caption_begin|><|caption_end|><|accent_begin|><|accent_end|>"
                + "<|speaker_start|>None<|speaker_end|><|lang_begin|>" + language + "<|lang_end|>";
        String ref = reference.trim();
        // Adds final punctuation to a transcript that lacks it, so the reference sentence ends
        // before the target text begins.
        if (!ref.isEmpty() && "。！？，.!?,;；".indexOf(ref.charAt(ref.length() - 1)) < 0)
            ref += "Chinese".equals(language) ? "。" : ".";
        String join = ref.isEmpty() || "Chinese".equals(language) || "Japanese".equals(language) ? "" : " ";
        int[] ids = tokenizer.encode(prefix + ref + join + text);
        // Text tokens plus reference frames, one prompt row each. For example, 300 tokens and 126
        // frames give 426, and 426 + 500 fits in 2048.
        int baseLength = ids.length + refCodes.length;
        if (baseLength + MAX_FRAMES > 2048) throw new IllegalArgumentException("Speech context is too long");
        // The first baseLength * DIM floats hold the text embedding rows, followed by one row per
        // reference frame that sums the rows of all sixteen books.
        FloatBuffer hiddenData = floats(baseLength * DIM);
        for (int id : ids) textRows.put(id, hiddenData);
        for (long[] codes : refCodes) {
            float[] row = new float[DIM];
            for (int book = 0; book < BOOKS; book++)
                audioRows.add(1 + book * VOCAB + (int) codes[book], row);
            hiddenData.put(row);
        }
        // The buffer position must return to 0, or the tensor created from it would start at its
        // end.
        hiddenData.rewind();

        FloatBuffer frameNoise = floats(BOOKS * VOCAB);
        Random random = new Random();
        OrtSession.Result backboneResult = null;
        OrtSession.Result depthResult = null;
        long[][] frames = new long[CHUNK][];
        int pending = 0;
        boolean firstDecode = true;
        try (OnnxTensor firstHidden = OnnxTensor.createTensor(env, hiddenData, new long[]{1, baseLength, DIM});
             OnnxTensor emptyCache = zeros(new long[]{8, 2, 1, 2, 0, 64});
             OnnxTensor noise = OnnxTensor.createTensor(env, frameNoise, new long[]{BOOKS, 1, VOCAB});
             OnnxTensor noEos = OnnxTensor.createTensor(env, new boolean[]{false});
             OnnxTensor allowEos = OnnxTensor.createTensor(env, new boolean[]{true});
             CodecState codec = new CodecState()) {
            // Step 0 feeds the whole prompt at positions 0 to baseLength - 1. Each later step
            // feeds the depth model's single next_hidden row at position baseLength + step - 1.
            for (int step = 0; step < MAX_FRAMES; step++) {
                check(cancelled);
                long[] positions = step == 0 ? new long[baseLength] : new long[]{baseLength + step - 1L};
                if (step == 0) for (int i = 0; i < positions.length; i++) positions[i] = i;
                try (OnnxTensor positionIds = longs(positions, new long[]{1, positions.length})) {
                    Map<String, OnnxTensor> inputs = new HashMap<>();
                    inputs.put("hidden", depthResult == null ? firstHidden : tensor(depthResult, "next_hidden"));
                    inputs.put("past", backboneResult == null ? emptyCache : tensor(backboneResult, "present"));
                    inputs.put("positions", positionIds);
                    OrtSession.Result next = backbone.run(inputs);
                    // The old result can be closed only after the run, because its present tensor
                    // was one of the inputs.
                    if (backboneResult != null) backboneResult.close();
                    backboneResult = next;
                }
                if (depthResult != null) {
                    depthResult.close();
                    depthResult = null;
                }
                // Fresh exponential noise for every vocabulary entry, used by the depth model for sampling.
                for (int i = 0; i < frameNoise.capacity(); i++)
                    frameNoise.put(i, Math.max((float) -Math.log1p(-random.nextDouble()), Float.MIN_NORMAL));
                Map<String, OnnxTensor> inputs = new HashMap<>();
                inputs.put("hidden", tensor(backboneResult, "last_hidden"));
                inputs.put("noise", noise);
                // The end marker is allowed only from step 7, so each sentence has at least seven
                // frames unless generation fails.
                inputs.put("allow_eos", step > 6 ? allowEos : noEos);
                depthResult = depth.run(inputs);
                LongBuffer values = tensor(depthResult, "codes").getLongBuffer();
                long[] frame = new long[BOOKS];
                boolean eos = true;
                for (int book = 0; book < BOOKS; book++) {
                    long raw = values.get(book);
                    // A frame is the end marker only when all sixteen books return raw 0.
                    // Otherwise each raw token is shifted down by one and clamped to 0 to 2047.
                    eos &= raw == 0;
                    frame[book] = Math.max(0, Math.min(VOCAB - 4, raw - 1));
                }
                if (!eos) frames[pending++] = frame;
                // Frames go to the decoder eight at a time, and the remainder is flushed when the
                // end marker arrives.
                if (pending == CHUNK || (eos && pending > 0)) {
                    check(cancelled);
                    // Before the first real decode, the codec is primed with up to the last eight
                    // reference frames and their audio is discarded. Generated audio then
                    // continues from the reference's decoder state.
                    if (firstDecode) {
                        int context = Math.min(CHUNK, refCodes.length);
                        codec.decode(Arrays.copyOfRange(refCodes, Math.max(0, refCodes.length - CHUNK),
                                refCodes.length), context);
                        firstDecode = false;
                    }
                    output.append(codec.decode(frames, pending));
                    pending = 0;
                }
                if (eos) return;
            }
            // Reached only when MAX_FRAMES frames pass without an end marker.
            throw new IOException("Speech generation exceeded its frame budget");
        } finally {
            if (backboneResult != null) backboneResult.close();
            if (depthResult != null) depthResult.close();
        }
    }

    /**
     * Joins decoded packets and holds back the last TAIL samples. For example, a first packet of 8
     * × 1920 = 15360 samples sends 12960 and keeps 2400. The next 15360 samples make 17760, which
     * sends 15360.
     */
    private static final class ChunkOutput {
        private final Sink sink;
        private final BooleanSupplier cancelled;
        private final long limit;
        private float[] tail = new float[0];
        private long samples;
        private long chunks;

        ChunkOutput(Sink sink, BooleanSupplier cancelled, long limit) {
            this.sink = sink;
            this.cancelled = cancelled;
            this.limit = limit;
        }

        void append(float[] values) throws IOException {
            float[] packet = Arrays.copyOf(tail, tail.length + values.length);
            System.arraycopy(values, 0, packet, tail.length, values.length);
            int ready = Math.max(0, packet.length - TAIL);
            if (ready == 0) {
                tail = packet;
                return;
            }
            // The limit is checked before anything is sent, so a packet that would pass the budget
            // is not delivered at all.
            if (samples + ready > limit) throw new IOException("Speech duration limit exceeded");
            for (int i = 0; i < ready; i++) {
                if (!Float.isFinite(packet[i])) throw new IOException("Invalid synthesized audio");
                // Samples are clipped to [-1, 1] only in the part being sent; the kept tail is
                // checked when a later packet sends it.
                packet[i] = Math.max(-1f, Math.min(1f, packet[i]));
            }
            check(cancelled);
            if (!sink.audio(Arrays.copyOf(packet, ready))) throw new CancellationException();
            tail = Arrays.copyOfRange(packet, ready, packet.length);
            samples += ready;
            chunks++;
        }
    }

    /**
     * Carries the decoder's attention and convolution states from one decode to the next. offset
     * counts frames decoded so far, including the priming frames.
     */
    private final class CodecState implements AutoCloseable {
        private final List<OnnxTensor> initial = new ArrayList<>();
        private OrtSession.Result previous;
        private int offset;

        CodecState() throws OrtException {
            try {
                for (long[] shape : stateShapes) initial.add(zeros(shape));
            } catch (OrtException | RuntimeException | OutOfMemoryError e) {
                close();
                throw e;
            }
        }

        float[] decode(long[][] frames, int count) throws Exception {
            // Reorders [frame][book] into the book-major layout [1, BOOKS, count] that the decoder
            // expects.
            long[] packet = new long[BOOKS * count];
            for (int book = 0; book < BOOKS; book++)
                for (int frame = 0; frame < count; frame++)
                    packet[book * count + frame] = frames[frame][book];
            try (OnnxTensor ids = longs(packet, new long[]{1, BOOKS, count});
                 OnnxTensor start = longs(new long[]{offset}, new long[]{1})) {
                Map<String, OnnxTensor> inputs = new HashMap<>();
                inputs.put("codes", ids);
                inputs.put("offset", start);
                // The first call uses the zero states; later calls pass the previous result's
                // outputs, which stay open until the next run finishes.
                inputs.put("past", previous == null ? initial.get(0) : tensor(previous, "present"));
                for (int i = 1; i < initial.size(); i++)
                    inputs.put("conv_" + (i - 1),
                            previous == null ? initial.get(i) : tensor(previous, "next_conv_" + (i - 1)));
                OrtSession.Result next = decoder.run(inputs);
                if (previous != null) previous.close();
                previous = next;
                offset += count;
                FloatBuffer audio = tensor(next, "audio").getFloatBuffer();
                // Each frame must yield exactly HOP samples, e.g. 8 frames give 15360.
                if (audio.remaining() != count * HOP) throw new IOException("Unexpected audio output length");
                float[] values = new float[audio.remaining()];
                audio.get(values);
                return values;
            }
        }

        @Override
        public void close() {
            if (previous != null) previous.close();
            for (OnnxTensor value : initial) value.close();
        }
    }

    /**
     * A memory-mapped, read-only table of quantized rows. Each value read is a signed byte times
     * the row's float scale.
     */
    private static final class Embeddings {
        private final ByteBuffer data;
        private final int rows;

        // Each row holds a float scale followed by DIM signed bytes.
        Embeddings(File file, int expectedRows) throws IOException {
            rows = expectedRows;
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                // The 12-byte header holds a magic number read big-endian, then the row count and
                // width read little-endian. The row stride is 4 * (DIM + 1) = 2052 bytes.
                if (input.length() != 12L + rows * 4L * (DIM + 1) || input.readInt() != 0x4d354531
                        || Integer.reverseBytes(input.readInt()) != rows
                        || Integer.reverseBytes(input.readInt()) != DIM)
                    throw new IOException("Invalid embeddings");
                data = input.getChannel().map(FileChannel.MapMode.READ_ONLY, 12, input.length() - 12)
                        .order(ByteOrder.LITTLE_ENDIAN);
            }
        }

        /**
         * The byte offset fits in an int: 129992 × 2052 is about 267 million.
         */
        private int row(int token) {
            if (token < 0 || token >= rows) throw new IllegalArgumentException("Token out of range");
            return token * 4 * (DIM + 1);
        }

        void put(int token, FloatBuffer target) {
            int row = row(token);
            float scale = data.getFloat(row);
            // The buffer's relative put advances target, so consecutive calls lay rows end to end.
            for (int i = 0; i < DIM; i++) target.put(data.get(row + 4 + i) * scale);
        }

        void add(int token, float[] target) {
            int row = row(token);
            float scale = data.getFloat(row);
            for (int i = 0; i < DIM; i++) target[i] += data.get(row + 4 + i) * scale;
        }
    }

    public static JSONObject readJson(File file) throws IOException, JSONException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The first match wins, so text with kana is Japanese even if it also has Han characters. Text
     * with Hangul is Korean whatever else it contains.
     */
    private static String language(String text) {
        if (text.matches("(?s).*\\p{sc=Hangul}.*")) return "Korean";
        if (text.matches("(?s).*[\\p{sc=Hiragana}\\p{sc=Katakana}].*")) return "Japanese";
        if (text.matches("(?s).*\\p{sc=Han}.*")) return "Chinese";
        return "English";
    }

    /**
     * A segment ends after a terminator, which it keeps, or once it reaches 150 UTF-16 units.
     * Segments are trimmed, and blank ones are dropped.
     */
    private static List<String> sentences(String text) {
        List<String> output = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        int index = 0;
        while (index < text.length()) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            value.appendCodePoint(code);
            if (value.length() >= 150 || "。！？!?；;\n".indexOf(code) >= 0) {
                if (!value.toString().trim().isEmpty()) output.add(value.toString().trim());
                value.setLength(0);
            }
        }
        if (!value.toString().trim().isEmpty()) output.add(value.toString().trim());
        return output;
    }

    static void check(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) throw new CancellationException();
    }

    /**
     * An output that is missing or not a tensor raises an IOException instead of a
     * ClassCastException.
     */
    static OnnxTensor tensor(OrtSession.Result result, String name) throws IOException {
        OnnxValue value = result.get(name).orElse(null);
        if (!(value instanceof OnnxTensor)) throw new IOException("Missing model output: " + name);
        return (OnnxTensor) value;
    }

    /**
     * Direct buffers in native order, which allocateDirect zero-fills; zeros relies on that.
     */
    private static FloatBuffer floats(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private OnnxTensor zeros(long[] shape) throws OrtException {
        int count = 1;
        // multiplyExact throws on int overflow. A zero dimension gives an empty tensor, as with
        // the empty caches.
        for (long value : shape) count = Math.multiplyExact(count, (int) value);
        return OnnxTensor.createTensor(env, floats(count), shape);
    }

    private OnnxTensor longs(long[] values, long[] shape) throws OrtException {
        LongBuffer buffer = ByteBuffer.allocateDirect(values.length * 8)
                .order(ByteOrder.nativeOrder()).asLongBuffer();
        buffer.put(values).rewind();
        return OnnxTensor.createTensor(env, buffer, shape);
    }

    @Override
    public synchronized void close() {
        for (OrtSession session : new OrtSession[]{decoder, depth, backbone})
            if (session != null) try { session.close(); } catch (OrtException ignored) {}
        decoder = depth = backbone = null;
        textRows = audioRows = null;
        tokenizer = null;
        lastReference = null;
        lastCodes = null;
        lastTranscript = null;
    }
}
