package jp.valrotra.quaunity.nativeaudio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The proxy that Unity would hand in, recording every event; and the test's own audio file. */
class Recorder implements NativeAudioJavaProxy {
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override public void onStateChanged(int state) { events.add("state " + state); }
    @Override public void onSeeked(float time) { events.add("seeked " + time); }
    @Override public void onNextTrackCommand() { events.add("next"); }
    @Override public void onPreviousTrackCommand() { events.add("previous"); }
    @Override public void onLoopPoint() { events.add("loop"); }

    /** Writes a 16-bit mono WAV of a 440 Hz sine, 8 kHz, of the given length. */
    static File sineWav(File dir, double seconds) throws IOException {
        int rate = 8000;
        int frames = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File file = new File(dir, "sine.wav");
        Files.write(file.toPath(), b.array());
        return file;
    }
}
