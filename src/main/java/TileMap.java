import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A map's grid and layers. Its file "/mapN.map" holds the name, the columns, rows and tile size,
 * the layers (kind 3 is the terrain grid, the others draw in order), the animation names its
 * sprites use by kind, the sprites, the scripts, the event bindings (event, sprite index,
 * script), the hint and the music.
 */
public class TileMap {
	public String name;
	public int columns;
	public int rows;
	public int tileWidth;
	public int tileHeight;
	public int viewWidth = 240;
	public int viewHeight = 320;
	public int frameCount;
	public MapLayer[] layers;
	public MapLayer collision;
	public String[] animationNames;
	public Sprite[] sprites;
	public String[] scripts;
	public short[][] events;
	public String hint;
	public int music;

	/**
	 * Fields are read in file order; reordering any read shifts every field after it.
	 */
	public void load(DataInputStream data, Panel scene) throws IOException {
		name = data.readUTF();
		columns = data.readShort();
		rows = data.readShort();
		tileWidth = data.readShort();
		tileHeight = data.readShort();
		// Counts read with readByte are signed, so a file count must stay within 0 to 127.
		layers = new MapLayer[data.readByte()];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new MapLayer(this);
			layers[i].load(data);
			// With several kind 3 layers the last one becomes collision; with none, collision
			// stays null.
			if (layers[i].kind == 3) {
				collision = layers[i];
			}
			layers[i].loadImage();
		}
		animationNames = new String[data.readByte()];
		for (int i = 0; i < animationNames.length; i++) {
			animationNames[i] = data.readUTF();
		}
		sprites = new Sprite[data.readShort()];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite(scene);
			sprites[i].load(data);
		}
		scripts = new String[data.readByte()];
		for (int i = 0; i < scripts.length; i++) {
			scripts[i] = data.readUTF();
		}
		// Each binding is three shorts: event, sprite index, script.
		events = new short[data.readByte()][3];
		for (int i = 0; i < events.length; i++) {
			for (int j = 0; j < 3; j++) {
				events[i][j] = data.readShort();
			}
		}
		hint = data.readUTF();
		music = data.readByte();
	}

	public int width() {
		// In pixels: 30 columns of 16-pixel tiles make 480.
		return columns * tileWidth;
	}

	public int height() {
		return rows * tileHeight;
	}

	public void update() {
		// Counts update calls since the map was made; nothing here resets it.
		frameCount++;
		for (int i = 0; i < layers.length; i++) {
			layers[i].update();
		}
	}

	public void draw(Graphics g, int offsetX, int offsetY) {
		for (int i = 0; i < layers.length; i++) {
			layers[i].draw(g, offsetX, offsetY);
		}
	}

	public void release() {
		for (int i = 0; i < layers.length; i++) {
			layers[i].unloadImage();
		}
	}
}
