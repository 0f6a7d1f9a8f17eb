/**
 * Playback state for one animation; scrollPartIndex starts at -1, so no part scrolls the track.
 */
final class AnimationTrack {

    int lastFrame;
    byte frameStep;
    short[] partOffsets;
    byte[] data;
    long startTime;
    short scrollPartIndex;

    AnimationTrack() {
        this.scrollPartIndex = -1;
    }
}
