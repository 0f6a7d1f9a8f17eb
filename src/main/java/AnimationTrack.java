/**
 * Playback state for one animation; lastFrame starts at -1 so that no frame counts as shown yet.
 */
final class AnimationTrack {

    int frame;
    byte flags;
    short[] frameIndexes;
    byte[] frameData;
    long time;
    short lastFrame;

    AnimationTrack() {
        this.lastFrame = (short) -1;
    }
}
