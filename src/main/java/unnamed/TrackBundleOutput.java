/*
 * Collects per-track sample outputs for an extractor, keyed by track id, and rebinds them whenever
 * a seek supplies a new factory. The first seek attaches this object to the ExtractorHost; later
 * seeks reset the host position and recreate each track's output. track creates TrackState entries
 * on demand until endTracks snapshots their formats into trackOutputs, after which new ids are
 * rejected.
 */
package unnamed;

import android.util.SparseArray;

public final class TrackBundleOutput implements ExtractorSink {
    public static final SeekPosition UNSET_SEEK_POSITION = new SeekPosition(0);
    public final ExtractorHost extractorOutput;
    public final TrackFormat defaultFormat;
    /**
     * Maps track id to TrackState; SparseArray keeps keys in ascending order, so endTracks fills
     * trackOutputs in id order.
     */
    public final SparseArray trackOutputsById;
    public SeekIndex seekMap;
    /**
     * Set by the first seek once the host has been initialized, so later seeks skip init.
     */
    public boolean tracksEnded;
    public long seekPositionUs;
    public TrackFactory trackFactory;
    public TrackFormat[] trackOutputs;
    public final int trackType;

    public TrackBundleOutput(ExtractorHost host, int type, TrackFormat format) {
        super();
        this.extractorOutput = host;
        this.trackType = type;
        this.defaultFormat = format;
        this.trackOutputsById = new SparseArray();
    }

    @Override
    public final void setOutput(SeekIndex map) {
        this.seekMap = map;
    }

    /**
     * Unwraps a SeekMapWrapper to its delegate; any other kind of map, or none, gives null.
     */
    public final SeekableSeekMap getSeekMapOrNull() {
        SeekIndex current = this.seekMap;
        if(current instanceof SeekableSeekMap) return (SeekableSeekMap)current;
        if(current instanceof SeekMapWrapper) return ((SeekMapWrapper)current).delegate;
        return null;
    }

    public final void seek(TrackFactory factory, long seekTimeUs, long positionUs) {
        this.trackFactory = factory;
        this.seekPositionUs = positionUs;
        if(!this.tracksEnded) {
            this.extractorOutput.init(this);
            // -9223372036854775807 is Long.MIN_VALUE + 1; when seekTimeUs equals it, the first
            // seek leaves the host position untouched, while later seeks use 0 instead.
            if(seekTimeUs != -9223372036854775807L) {
                this.extractorOutput.setSeekPosition(0L, seekTimeUs);
            }

            this.tracksEnded = true;
            return;
        }

        ExtractorHost host = this.extractorOutput;
        long position = 0L;
        if(seekTimeUs != -9223372036854775807L) {
            position = seekTimeUs;
        }

        host.setSeekPosition(0L, position);
        SparseArray map = this.trackOutputsById;
        for(int i = 0; i < map.size(); i++) {
            TrackState state = (TrackState)map.valueAt(i);
            TrackFactory currentFactory = this.trackFactory;
            // Without a factory, each track falls back to its placeholder output; with one, it
            // gets a fresh output carrying the seek position and any format it already had.
            if(currentFactory == null) {
                state.output = state.placeholderOutput;
            }
            else {
                state.seekPositionUs = positionUs;
                SampleSink output = currentFactory.createTrackOutput(state.type);
                state.output = output;
                if(state.format != null) {
                    output.setFormat(state.format);
                }
            }
        }
    }

    @Override
    public final void endTracks() {
        SparseArray map = this.trackOutputsById;
        TrackFormat[] formats = new TrackFormat[map.size()];
        for(int i = 0; i < map.size(); i++) {
            TrackFormat format = ((TrackState)map.valueAt(i)).format;
            // throws if a track never received a format
            format.getClass();
            formats[i] = format;
        }

        this.trackOutputs = formats;
    }

    @Override
    public final SampleSink track(int id, int type) {
        SparseArray map = this.trackOutputsById;
        TrackState state = (TrackState)map.get(id);
        if(state == null) {
            // Adding a track after endTracks has built trackOutputs fails this check.
            StateChecks.checkState(this.trackOutputs == null);
            // Only tracks whose type matches trackType start with defaultFormat; the others have
            // no format yet.
            state = new TrackState(id, type, type == this.trackType ? this.defaultFormat : null);
            TrackFactory factory = this.trackFactory;
            long positionUs = this.seekPositionUs;
            if(factory == null) {
                state.output = state.placeholderOutput;
            }
            else {
                state.seekPositionUs = positionUs;
                SampleSink output = factory.createTrackOutput(type);
                state.output = output;
                if(state.format != null) {
                    output.setFormat(state.format);
                }
            }

            map.put(id, state);
        }

        // A repeated call with a known id returns the existing state and ignores the type
        // argument.
        return state;
    }
}
