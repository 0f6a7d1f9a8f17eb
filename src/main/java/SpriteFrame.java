/**
 * Holds one frame's mutable anchor position and its width and height, fixed at construction.
 */
final class SpriteFrame {

    int x;
    int y;
    final int width;
    final int height;

    SpriteFrame(int anchorX, int anchorY, int frameWidth, int frameHeight) {
        this.x = anchorX;
        this.y = anchorY;
        this.width = frameWidth;
        this.height = frameHeight;
    }
}
