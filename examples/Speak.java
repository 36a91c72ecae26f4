/*
 * Reads a 16-bit mono reference WAV at the engine's rate and scales it to floats, then passes it
 * to the engine with the text and the optional transcript. The engine hands back PCM packets
 * through a callback, and each packet is converted back to 16-bit little-endian and gathered in
 * memory. The result is written as one WAV, and the three counts the engine returns are printed.
 */
import com.talsatra.tts.M5Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Speaks a text in the voice of a reference recording.
 * Arguments: model folder, reference WAV (24 kHz mono 16-bit), text, output WAV, and an optional transcript
 * of the reference (left out, it is inferred).
 */
public final class Speak {
    public static void main(String[] args) throws Exception {
        if (args.length < 4)
            throw new IllegalArgumentException("Usage: Speak model reference.wav text out.wav [transcript]");
        // Signed, little-endian PCM: it checks the input and also labels the output, so both files
        // share one layout.
        AudioFormat format = new AudioFormat(M5Engine.RATE, 16, 1, true, false);
        byte[] bytes;
        try (AudioInputStream input = AudioSystem.getAudioInputStream(new File(args[1]))) {
            if (!input.getFormat().matches(format))
                throw new IllegalArgumentException("Reference must be 24 kHz mono 16-bit");
            bytes = input.readAllBytes();
        }
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Integer division drops an odd trailing byte, so a sample is never half read.
        float[] reference = new float[bytes.length / 2];
        // Dividing by 32768 maps -32768..32767 to -1..about 0.99997.
        for (int i = 0; i < reference.length; i++) reference[i] = in.getShort() / 32768f;
        ByteArrayOutputStream speech = new ByteArrayOutputStream();
        long[] result;
        try (M5Engine engine = new M5Engine(new File(args[0]), Runtime.getRuntime().availableProcessors())) {
            // A missing fifth argument becomes an empty transcript, the supplier never cancels,
            // and the sink returns true to keep receiving packets.
            result = engine.synthesize(args[2], args.length > 4 ? args[4] : "", reference, () -> false, pcm -> {
                ByteBuffer out = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (float value : pcm) out.putShort((short) Math.round(value * 32767));
                speech.write(out.array());
                return true;
            });
        }
        byte[] pcm = speech.toByteArray();
        // Frame count is bytes over two, since each mono 16-bit frame is two bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                AudioFileFormat.Type.WAVE, new File(args[3]));
        System.out.println("samples " + result[0] + ", packets " + result[1] + ", reference ms " + result[2]);
    }
}
