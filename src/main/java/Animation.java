import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite's frames and animations, read from "/name.ani": the image name, then each frame as a
 * count of pieces (source x, y, width, height and the offset from the sprite's position), then
 * each animation as a count of entries that pack the frame id in the low 10 bits and the ticks
 * it shows above them.
 */
public class Animation {
	/**
	 * Each piece is six shorts: source x, y, width, height, then the x and y offset from the
	 * sprite's position.
	 */
	public String imageName;
	public Image image;
	public short[][] pieces;
	public short[][] frames;
	private boolean cached;

	/**
	 * A cached animation shares its image through GameCore's cache; otherwise it owns the image
	 * and release drops it. The id is the caller's number for the set; loading does not need it.
	 */
	public Animation(String name, int id, boolean cached) throws IOException {
		this.cached = cached;
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/" + name + ".ani"));
		try {
			imageName = data.readUTF();
			pieces = new short[data.readShort()][];
			for (int i = 0; i < pieces.length; i++) {
				// The piece count is a byte and each piece takes six shorts, so a count of 3 reads
				// 18 shorts.
				pieces[i] = new short[data.readByte() * 6];
				for (int j = 0; j < pieces[i].length; j++) {
					pieces[i][j] = data.readShort();
				}
			}
			frames = new short[data.readShort()][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new short[data.readShort()];
				for (int j = 0; j < frames[i].length; j++) {
					frames[i][j] = data.readShort();
				}
			}
		} finally {
			data.close();
		}
		// Read after the stream is closed; a cached image is shared through GameCore's cache, so
		// release must not drop it there.
		image = cached ? GameCore.loadImage(imageName) : Image.createImage(imageName);
	}

	/**
	 * Mirrored frames flip each piece's offset around the sprite's position.
	 */
	public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameId) {
		// The id indexes pieces, not frames; an id out of range draws nothing.
		if (frameId < 0 || frameId >= pieces.length) {
			return;
		}
		short[] frame = pieces[frameId];
		int transform = Screen.getTransform(flipX, flipY);
		for (int i = 0; i < frame.length; i += 6) {
			int width = frame[i + 2];
			int height = frame[i + 3];
			// Mirroring keeps the piece on the other side of x: offset 4 and width 10 at x 100
			// draw at 104 unflipped and at 86 flipped.
			int drawX = flipX ? x - frame[i + 4] - width : x + frame[i + 4];
			int drawY = flipY ? y - frame[i + 5] - height : y + frame[i + 5];
			g.drawRegion(image, frame[i], frame[i + 1], width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void release() {
		if (cached) {
			GameCore.releaseImage(imageName);
		}
		image = null;
	}
}
