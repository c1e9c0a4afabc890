/*
 * Stand-in for androidx.media3.exoplayer.rtsp.RtspMediaSource: the media3-exoplayer-rtsp module is not served
 * by the registry here. It holds only the members the app calls. It plays nothing: on prepare it reports a
 * source error, which the player hands to the app's onPlayerError (the app then offers Retry or photo mode).
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.upstream.Allocator;
import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {
    private final MediaItem item;

    private RtspMediaSource(MediaItem item) { this.item = item; }

    public static final class Factory {
        public Factory setForceUseRtpTcp(boolean tcp) { return this; }
        public Factory setTimeoutMs(long ms) { return this; }
        public RtspMediaSource createMediaSource(MediaItem item) { return new RtspMediaSource(item); }
    }

    @Override public MediaItem getMediaItem() { return item; }

    @Override public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw new IOException("RTSP playback is not available in this build");
    }

    @Override public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        throw new UnsupportedOperationException();
    }

    @Override public void releasePeriod(MediaPeriod period) { }

    @Override protected void prepareSourceInternal(TransferListener listener) { }

    @Override protected void releaseSourceInternal() { }
}
