/*
 * Stand-in for media3-exoplayer-rtsp's RtspMediaSource, which no registry serves: only the Factory
 * call that MainActivity makes. It opens no connection: the source that it makes is a day of
 * silence with its audio filtered out, under the given MediaItem, which keeps its rtsp URI. So a
 * player is built, prepared and plays on its own clock, with no track for a renderer to play.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.FilteringMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SilenceMediaSource;

public final class RtspMediaSource {

    private RtspMediaSource() {
    }

    public static final class Factory {

        // A live view has no end: a day stands for it.
        private static final long DURATION_US = 24L * 60 * 60 * C.MICROS_PER_SECOND;

        public MediaSource createMediaSource(MediaItem mediaItem) {
            SilenceMediaSource silence = new SilenceMediaSource(DURATION_US);
            silence.updateMediaItem(mediaItem);
            return new FilteringMediaSource(silence, C.TRACK_TYPE_VIDEO);
        }
    }
}
