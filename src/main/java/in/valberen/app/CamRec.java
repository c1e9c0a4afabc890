package in.valberen.app;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves an RTSP stream to one video file (.mp4, H.264/H.265 + AAC audio).
 *
 * Works for live recordings and time-limited playback recordings. Runs on its own background
 * thread; the UI polls the progress fields and sets {@code stop} to end it.
 */
@SuppressWarnings({"deprecation", "EmptyCatchBlock"}) final class CamRec implements Runnable {

    // Next id to hand out.
    static int ids = 1;
    final int id;                         // unique per recording
    final String url, title, devName;
    final int ch;
    final boolean live;
    final long maxMs;                  // stop after this many ms of video, 0 = until stopped
    final File out;
    final Cb cb;

    volatile boolean stop, started;
    volatile String err;               // user-facing error, null while fine
    volatile long durMs, bytes;        // progress shown in the row

    CamRtsp.Track videoTrack, audioTrack;
    boolean audioWanted;
    CamRtsp.Video video;

    // Muxer + its tracks
    MediaMuxer muxer;
    int vTrack = -1, aTrack = -1;
    boolean muxOn;
    final List<Sample> vPend = new ArrayList<>(); // video samples waiting for the file to start
    final List<Sample> aPend = new ArrayList<>(); // audio samples captured before the file starts
    volatile boolean hasAudio;         // the saved file has an audio track
    MediaFormat videoFormat, audioFormat;

    // AAC-in-RTP depacketizer
    CamRtsp.Aac aac;
    // Re-encoding to AAC when the camera does not give us its AAC directly
    MediaCodec encoder;
    int encRate;                     // rate the encoder was configured for
    boolean encoderUpsample;         // 8 kHz camera PCM is doubled for a 16 kHz encoder
    long encoderPts;

    // Timing — both tracks are anchored to our wall clock
    long baseUs = -1, firstVideoWall = -1;
    final long[] firstTs = {-1, -1}, last = {0, 0}, unwrapped = {0, 0}, anchorUs = {0, 0};
    long lastV = -1, lastA = -1;

    public CamRec(String url, String title, String devName, int ch, boolean live, long maxMs, File out, Cb cb) {
        this.url = url; this.title = title; this.devName = devName; this.ch = ch; this.live = live;
        this.maxMs = maxMs; this.out = out; this.cb = cb;
        // Synchronized on the class so recordings created on different threads never get the same
        // id.
        synchronized (CamRec.class) { this.id = ids++; }
    }

    /** Reports progress (durMs/bytes) while running and the end of the save. Called from the recording thread. */
    public interface Cb { void tick(CamRec r); void done(CamRec r); }

    /** An encoded frame and its presentation time. */
    public static final class Sample { byte[] data; long timeUs; boolean key; public Sample(byte[] d, long t, boolean k) { data = d; timeUs = t; key = k; } }

    @Override public void run() {
        CamRtsp rtsp = CamRtsp.parse(url);
        try {
            rtsp.connect(10000);
            int s = rtsp.describe();
            if (s == 401) { err = "Wrong username or password."; return; }
            if (s != 200) {
                // 404/454 on a DESCRIBE means there is nothing to send for this request.
                err = (s == 404 || s == 454) ? (live ? "This camera has no video." : "No recording at this time.")
                        : "The recorder did not answer (" + s + ").";
                return;
            }
            videoTrack = rtsp.video();
            audioTrack = rtsp.audio();
            if (videoTrack == null || !(videoTrack.codec.equals("H264") || videoTrack.codec.equals("H265"))) {
                err = "This video format cannot be saved (only H.264 / H.265)."; return;
            }
            video = new CamRtsp.Video(videoTrack.codec.equals("H265"), new CamRtsp.Video.Out() {
                public void frame(byte[] au, long p, boolean k) { onVideo(au, p, k); }
            });
            video.sprop(videoTrack);
            // Audio is requested in PLAY only when a muxable format or an encoder was set up.
            audioWanted = audioTrack != null && setupAudio();
            rtsp.play(audioWanted, null);
            // A stalled stream ends the loop here through an IOException, since stop is only
            // checked between packets.
            rtsp.socket.setSoTimeout(20000);

            long lastTick = 0;
            while (!stop) {
                CamRtsp.Rtp r = rtsp.read();
                CamRtsp.Track tr = rtsp.trackOf(r.channel);
                if (tr == videoTrack) video.push(r);
                else if (tr == audioTrack && audioWanted) onAudio(r);
                // Stop once enough video was captured.
                if (maxMs > 0 && durMs >= maxMs) break;
                long now = System.currentTimeMillis();
                if (cb != null && now - lastTick > 1000) { lastTick = now; cb.tick(this); }
            }
        } catch (IOException e) {
            // A read failure after video has arrived counts as a normal end, for example the 20 s
            // read timeout; finish then decides whether the file is kept.
            if (!muxOn) err = vPend.isEmpty() ? "Could not reach the recorder: " + e.getMessage() : null;
        } catch (Throwable t) {
            err = "Saving stopped: " + t;
        } finally {
            rtsp.close();
            finish();
            if (cb != null) cb.done(this);
        }
    }

    public boolean setupAudio() {
        try {
            if (audioTrack.codec.equals("MPEG4-GENERIC")) {
                // Proper AAC in RTP — unpack the access units and mux them as they are.
                aac = new CamRtsp.Aac(audioTrack);
                byte[] csd = aac.config;
                if (csd == null) {
                    int idx = rateIdx(aac.rate);
                    // Builds a 2-byte AudioSpecificConfig: 5 bits of object type 2 (AAC LC), 4
                    // bits of rate index, 4 bits of channels. For 16000 Hz mono, index 8 gives
                    // 0x14 0x08.
                    csd = new byte[] { (byte) (0x10 | (idx >> 1)),
                            (byte) (((idx & 1) << 7) | (aac.chans << 3)) };
                }
                audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, aac.rate, aac.chans);
                audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
                return true;
            }
            // Otherwise (G.711 PCMA / PCMU) — re-encode to AAC.
            final int[] tryRates = {8000, 16000};
            for (int candidate : tryRates) {
                try {
                    MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, candidate, 1);
                    f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    f.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
                    f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
                    MediaCodec enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    try {
                        enc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        enc.start();
                    } catch (Exception e) { enc.release(); continue; } // try next rate
                    encoder = enc; encRate = candidate; encoderUpsample = (candidate == 16000);
                    return true;
                } catch (Exception e) { /* try next rate */ }
            }
            return false; // codec unsupported — keep the video, drop the audio
        } catch (Throwable t) {
            return false;
        }
    }

    public static int rateIdx(int hz) {
        int[] t = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        for (int i = 0; i < t.length; i++) if (t[i] == hz) return i;
        // An unlisted rate falls back to index 8, which is 16000 Hz.
        return 8;
    }

    /** RTP timestamp -> microseconds, each track keeping its own wraparound counter so audio
     *  matches video. Each track is anchored to our wall clock, counted from the first packet
     *  of any track. */
    public long us(int trk, long ts, int clock) {
        long now = System.nanoTime() / 1000;
        if (firstTs[trk] < 0) {
            firstTs[trk] = ts; last[trk] = ts; unwrapped[trk] = 0;
            if (firstVideoWall < 0) firstVideoWall = now;   // anchor on the first packet this camera sends
            // A track that starts later is offset by how long after the very first packet it
            // began, so both tracks share one time origin.
            anchorUs[trk] = now - firstVideoWall;
        }
        // RTP timestamps are 32-bit, so the int cast turns the difference into a signed step
        // across a wrap; from 0xFFFFFFF0 to 0x10 it gives +32, not about -4.29 billion.
        int step = (int) (ts - last[trk]); last[trk] = ts;  // signed delta survives timestamp wrap
        unwrapped[trk] += step;
        // At a 90000 Hz clock, 90000 unwrapped ticks add 1,000,000 us to the track's anchor.
        return anchorUs[trk] + unwrapped[trk] * 1_000_000L / clock;
    }

    public void onVideo(byte[] au, long ts, boolean keyAu) {
        long abs = us(0, ts, videoTrack.clock);
        if (baseUs < 0) {
            if (!keyAu) return;          // hold back until a keyframe, so the file decodes from frame 0
            baseUs = abs;      // the single clean start point — drop anything that came before it
        }
        long t = abs - baseUs;
        if (t < 0) return;
        // The format is built once, from the parameter sets known at the first keyframe that is
        // kept.
        if (videoFormat == null) {
            int[] wh = video.size();
            videoFormat = MediaFormat.createVideoFormat(video.hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC
                    : MediaFormat.MIMETYPE_VIDEO_AVC, wh[0], wh[1]);
            byte[][] cd = video.csd();
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(cd[0]));
            if (cd.length > 1) videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(cd[1]));
        }
        // durMs drives both the maxMs stop in run and the audio wait window in write.
        durMs = t / 1000;
        write(true, new Sample(au, t, keyAu));
    }

    public void onAudio(CamRtsp.Rtp rtp) {
        long abs = us(1, rtp.ts, audioTrack.clock);
        if (aac != null) {
            // Proper AAC path: unpack the RTP payload into AAC frames, mux as real AAC.
            List<byte[]> frames = aac.push(rtp);
            // Each AAC frame holds 1024 samples, so at 16000 Hz one frame lasts 64000 us. Math.max
            // keeps a zero rate from dividing by zero.
            long tick = 1024_000_000L / Math.max(1, aac.rate); // us per AAC frame
            int k = 0;
            for (byte[] f : frames) {
                // Frames in one RTP packet share its timestamp, so each is shifted by its
                // position. k also counts skipped frames, so later frames keep their slot.
                long rel = abs + k * tick - (baseUs < 0 ? 0 : baseUs);
                k++;
                if (baseUs < 0 || rel < 0) continue;
                write(false, new Sample(f, rel, false));
            }
            return;
        }
        // G.711 re-encode fallback.
        if (encoder == null || baseUs < 0) return;
        long t = abs - baseUs;
        if (t < 0) return;
        boolean alaw = audioTrack.codec.equals("PCMA");
        byte[] pcm = CamRtsp.g711(rtp.data, rtp.off, rtp.len, alaw);
        if (encoderUpsample) {
            byte[] up = new byte[pcm.length * 2];
            // Each 2-byte sample is written twice, doubling the length; 320 bytes of PCM become
            // 640.
            for (int i = 0; i < pcm.length; i += 2) { // 8 kHz mono -> 16 kHz mono
                up[i * 2] = pcm[i]; up[i * 2 + 1] = pcm[i + 1];
                up[i * 2 + 2] = pcm[i]; up[i * 2 + 3] = pcm[i + 1];
            }
            pcm = up;
        }
        try {
            int ib = encoder.dequeueInputBuffer(5000);
            if (ib >= 0) {
                ByteBuffer in = encoder.getInputBuffer(ib);
                in.clear();
                // PCM that does not fit in the input buffer is dropped.
                int n = Math.min(in.remaining(), pcm.length);
                in.put(pcm, 0, n);
                encoder.queueInputBuffer(ib, 0, n, t, 0);
            }
            drain();
        } catch (Exception e) {
            // finish skips a nulled encoder, so it is released here.
            try { encoder.release(); } catch (Exception ignore) {}
            encoder = null;
        }
    }

    /** Pull encoded AAC frames out of the encoder and feed them to the muxer. */
    public void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int ob = encoder.dequeueOutputBuffer(info, 0);
            if (ob == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (audioFormat == null) audioFormat = encoder.getOutputFormat();
                continue;
            }
            if (ob < 0) break;
            // Codec config buffers are not written as samples; the track gets its config from the
            // output format.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer out = encoder.getOutputBuffer(ob);
                byte[] b = new byte[info.size];
                out.position(info.offset); out.get(b);
                write(false, new Sample(b, info.presentationTimeUs, false));
            }
            encoder.releaseOutputBuffer(ob, false);
        }
    }

    /** Buffer samples until the audio format is known, then open the muxer. Starts the file when
     *  both formats are ready (or after a short wait if the audio format does not arrive). */
    public void write(boolean video, Sample s) {
        if (!muxOn) {
            (video ? vPend : aPend).add(s);
            // Only hold video for audio when the camera actually has audio we could save AND we
            // are still inside the short wait window. Otherwise a video-only camera would stream
            // video indefinitely while nothing ever gets written.
            boolean waitForAudio = audioWanted && audioFormat == null && durMs <= 3000;
            if (videoFormat != null && !waitForAudio && !vPend.isEmpty()) startMux();
            // Caps the video held while waiting at 600 samples; the oldest is removed first.
            if (vPend.size() > 600) vPend.remove(0);
            return;
        }
        put(video, s);
    }

    public void startMux() {
        try {
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            vTrack = muxer.addTrack(videoFormat);
            // Tracks can only be added before start, so an audio format that arrives later leaves
            // aTrack at -1 and put drops all audio.
            if (audioFormat != null) { aTrack = muxer.addTrack(audioFormat); hasAudio = true; }
            muxer.start();
            muxOn = true; started = true;
            for (Sample s : vPend) put(true, s);
            for (Sample s : aPend) put(false, s);
            vPend.clear(); aPend.clear();
        } catch (Exception e) {
            err = "Could not create the video file: " + e.getMessage();
            stop = true;
        }
    }

    public void put(boolean video, Sample s) {
        int trk = video ? vTrack : aTrack;
        if (trk < 0) return;
        long t = s.timeUs;
        // Each track's timestamps must rise strictly; duplicate or out-of-order samples are
        // dropped.
        if (video) { if (t <= lastV) return; lastV = t; } else { if (t <= lastA) return; lastA = t; }
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        bi.set(0, s.data.length, s.timeUs, s.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        try {
            muxer.writeSampleData(trk, ByteBuffer.wrap(s.data), bi);
            bytes += s.data.length;
        } catch (Exception e) {
            err = "Saving stopped: " + e.getMessage();
            stop = true;
        }
    }

    public void finish() {
        try { if (encoder != null) { encoder.stop(); encoder.release(); } } catch (Exception ignore) {}
        encoder = null;
        // Video still held for the audio format when the stream ended is written without audio.
        if (!muxOn && err == null && videoFormat != null && !vPend.isEmpty()) startMux();
        if (muxer != null) {
            // stop is only valid on a started muxer; a stop failure is reported unless an earlier
            // error is already set.
            try { if (muxOn) muxer.stop(); } catch (Exception e) { if (err == null) err = "The video file could not be finished."; }
            try { muxer.release(); } catch (Exception ignore) {}
        }
        // Reaching here without muxing means no keyframe or video format ever arrived.
        if (!muxOn && err == null) err = live ? "No video was received." : "No recording at this time.";
        // Drop a file that failed or is too short to keep.
        if (err != null || durMs < 500) { if (err == null) err = "The video was too short."; out.delete(); }
    }
}
