package com.evnovio.player.audioprocessors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evnovio.player.Format;

/**
 * Processes decoded samples before they are played. configure is called with each new track
 * format, before the playback track receives it.
 */
public interface ISoundProcessor {

    /**
     * May return a different array from the one passed in; only the returned array is played.
     */
    short[] process(@NonNull short[] buffer, @Nullable Format format);

    /**
     * Returns the format of the processed output.
     */
    Format configure(@Nullable Format format);

    @Nullable
    Format getFormat();
}
