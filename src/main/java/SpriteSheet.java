import javax.microedition.lcdui.Image;

/**
 * One image and the frames cut from it; the image is set again when a group's picture is loaded or
 * released, while the frames stay.
 */
final class SpriteSheet {

    /**
     * Not final: loading or releasing a group's picture sets this again, while the frames array
     * stays.
     */
    Image image;
    SpriteFrame[] frames;

    SpriteSheet(Image sheetImage, SpriteFrame[] sheetFrames) {
        this.image = sheetImage;
        this.frames = sheetFrames;
    }
}
