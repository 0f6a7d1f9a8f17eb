/**
 * Playback state for one animation; activeIndex starts at -1 so that no frame counts as shown yet.
 */
final class AnimationTrack {

    int maxFrames;
    byte frameStep;
    short[] offsets;
    byte[] data;
    long startTime;
    short activeIndex;

    AnimationTrack() {
        this.activeIndex = -1;
    }
}
