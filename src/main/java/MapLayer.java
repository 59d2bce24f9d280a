/*
 * One layer of a TileMap: a stream record is read by load, then loadImage fetches its picture, and
 * draw paints it each frame for a given view offset. The kind byte picks the shape of the data and
 * how it is drawn: kind 0 is a single image that update can move, kind 1 repeats an image across
 * the view, kind 2 is a grid of tile values cut from a sprite sheet, and kind 3 holds one byte per
 * cell with no image and no drawing. Map size, tile size, view size and the frame counter all come
 * from the shared level object.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapLayer {

    /**
     * Supplies columns, rows, tile and view sizes and frameCount, and must already hold the map
     * size when load reads a kind 2 or 3 layer.
     */
    public TileMap level;
    public byte kind;
    public String imageName;
    public Image image;
    public boolean hasMask = false;
    public int maskColor;
    /**
     * Passed with maskColor to GameCore.loadImage when hasMask is set.
     */
    public byte[] maskData;
    /**
     * Current position in map coordinates. For kind 0, update recomputes it from originX and
     * originY.
     */
    public int startX;
    public int startY;
    public int originX;
    public int originY;
    /**
     * Animation counter for update: a step count for linear motion, or an angle in degrees for
     * circular motion.
     */
    public int step;
    public boolean forward = true;
    /**
     * Together with idleTime this sets a visibility cycle measured in level.frameCount ticks. If
     * either is 0 or less, the layer is always drawn.
     */
    public int activeTime;
    public int idleTime;
    /**
     * Kind 0 stores [flip bits, motion type, x step or radius, y step, step count or angle
     * increment, end rule]. Kind 1 stores [repeat bits, spacing percent]. Kind 2 stores one tile
     * value per cell, in row-major order.
     */
    public short[] params;
    public byte[] cells;

    public MapLayer(TileMap level) {
        this.level = level;
    }

    /**
     * Reads fields in stream order: the kind byte, the UTF name, the mask flag, then an optional
     * mask colour and a length-prefixed mask block, then data that depends on the kind.
     */
    public void load(DataInputStream input) throws IOException {
        kind = input.readByte();
        imageName = input.readUTF();
        GameUi.setBatLevel(imageName);
        hasMask = input.readBoolean();
        if (hasMask) {
            maskColor = input.readShort();
            maskData = new byte[input.readShort()];
            input.readFully(maskData);
        }

        switch (kind) {
            case 0:
            case 1:
                startX = input.readShort();
                startY = input.readShort();
                // The loaded position is kept as the origin so that update can offset from it.
                originX = startX;
                originY = startY;
                activeTime = input.readShort();
                idleTime = input.readShort();
                // Kind 0 carries six movement and flip parameters, kind 1 two (repeat flags and
                // spacing).
                int paramCount = kind == 0 ? 6 : 2;
                params = new short[paramCount];
                for (int i = 0; i < params.length; i++) {
                    params[i] = input.readShort();
                }
                break;
            case 2:
                params = new short[level.columns * level.rows];
                for (int i = 0; i < params.length; i++) {
                    params[i] = input.readShort();
                }
                break;
            case 3:
                cells = new byte[level.columns * level.rows];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = input.readByte();
                }
                break;
        }
    }

    public void loadImage() {
        // Kind 3 reads a name but loads no image.
        if (kind != 3) {
            if (hasMask) {
                image = GameCore.loadImage(imageName, maskColor, maskData);
            } else {
                image = GameCore.loadImage(imageName);
            }
        }
    }

    public void unloadImage() {
        // The image is released by name before imageName is cleared, since releaseImage needs it.
        GameCore.releaseImage(imageName);
        imageName = null;
        image = null;
        params = null;
        cells = null;
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        // With activeTime 10 and idleTime 5 the cycle is 15 frames: frames 0 to 4 of each cycle
        // are drawn and frames 5 to 14 are skipped.
        if (activeTime > 0 && idleTime > 0 && level.frameCount % (activeTime + idleTime) >= idleTime) {
            return;
        }
        if (kind == 0) {
            drawSingle(g, offsetX, offsetY);
        } else if (kind == 1) {
            drawRepeated(g, offsetX, offsetY);
        } else if (kind == 2) {
            drawTileGrid(g, offsetX, offsetY);
        }
    }

    public void drawSingle(Graphics g, int offsetX, int offsetY) {
        int drawX = startX - offsetX;
        int drawY = startY - offsetY;
        // The layer is culled against the view rectangle, which runs from the offset to the offset
        // plus the view size, in map coordinates.
        if (Screen.intersects(startX, startY, startX + image.getWidth(), startY + image.getHeight(), offsetX, offsetY, offsetX + level.viewWidth, offsetY + level.viewHeight)) {
            // Bits 0 and 1 of params[0] are the two flip flags. A transform of 0 takes the cheaper
            // drawImage path.
            int transform = Screen.getTransform((params[0] & 1) != 0, (params[0] & 2) != 0);
            if (transform == 0) {
                g.drawImage(image, drawX, drawY, 0);
            } else {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 0);
            }
        }
    }

    public void drawRepeated(Graphics g, int offsetX, int offsetY) {
        boolean repeatX = (params[0] & 1) != 0;
        boolean repeatY = (params[0] & 2) != 0;
        short spacing = params[1];
        int width = image.getWidth();
        int height = image.getHeight();
        if (!repeatX && !repeatY) {
            drawSingle(g, offsetX, offsetY);
            return;
        }
        if (repeatX) {
            // The repeat pitch is spacing percent of the image size. With width 40 and spacing 150
            // the pitch is 60. With offsetX 145 and startX 10, 135 % 60 = 15, so the first copy
            // starts 15 px left of the view edge.
            int drawX = -((offsetX - startX) % (width * spacing / 100));
            int firstDrawY = -((offsetY - startY) % (height * spacing / 100));
            while (drawX < level.viewWidth) {
                int drawY = firstDrawY;
                g.drawImage(image, drawX, drawY, 0);
                // When both flags are set, each column is filled downward until it passes the view
                // height.
                if (repeatY) {
                    for (drawY += height * spacing / 100; drawY < level.viewHeight; drawY += height * spacing / 100) {
                        g.drawImage(image, drawX, drawY, 0);
                    }
                }
                drawX += width * spacing / 100;
            }
        } else if (!repeatX && repeatY) {
            int drawX = -((offsetX - startX) % (width * spacing / 100));
            int drawY = -((offsetY - startY) % (height * spacing / 100));
            while (drawY < level.viewHeight) {
                g.drawImage(image, drawX, drawY, 0);
                drawY += height * spacing / 100;
            }
        }
    }

    public void drawTileGrid(Graphics g, int offsetX, int offsetY) {
        // The clip is saved because per-tile clipping replaces it, and it is restored after the
        // loop.
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        // With tileWidth 16 and offsetX 40, 40 % 16 = 8, so drawing starts at -8 with tileX 2.
        int drawX = (offsetX % level.tileWidth != 0) ? -(offsetX % level.tileWidth) : 0;
        int drawY = (offsetY % level.tileHeight != 0) ? -(offsetY % level.tileHeight) : 0;

        // The bound is inclusive so the partly visible tile at the far edge is also drawn. Rows
        // past the map are skipped.
        for (int tileY = offsetY / level.tileHeight; tileY <= (offsetY + level.viewHeight) / level.tileHeight; tileY++) {
            if (tileY >= level.rows) {
                continue;
            }
            // drawX is reset for every row, while drawY carries over between rows.
            drawX = (offsetX % level.tileWidth != 0) ? -(offsetX % level.tileWidth) : 0;
            for (int tileX = offsetX / level.tileWidth; tileX <= (offsetX + level.viewWidth) / level.tileWidth; tileX++) {
                if (tileX < level.columns) {
                    short tileValue = params[tileY * level.columns + tileX];
                    // A value of -1 marks an empty cell: nothing is drawn, but drawX still
                    // advances.
                    if (tileValue != -1) {
                        // bits 14 and 13 are the mirror flags, the low 12 bits the tile index
                        int transform = Screen.getTransform((tileValue & 16384) != 0, (tileValue & 8192) != 0);
                        int tileIndex = tileValue & 4095;
                        // With a 128 px sheet and 16 px tiles there are 8 columns, so index 19
                        // maps to sourceX 48 and sourceY 32.
                        int columns = image.getWidth() / level.tileWidth;
                        int sourceX = tileIndex % columns * level.tileWidth;
                        int sourceY = tileIndex / columns * level.tileHeight;
                        // Clipping to the single cell lets the whole sheet be drawn while only the
                        // chosen tile shows. Anchor 20 is TOP|LEFT.
                        g.setClip(drawX, drawY, level.tileWidth, level.tileHeight);
                        g.clipRect(drawX, drawY, level.tileWidth, level.tileHeight);
                        if (transform == 0) {
                            g.drawImage(image, drawX - sourceX, drawY - sourceY, 20);
                        } else {
                            g.drawRegion(image, sourceX, sourceY, level.tileWidth, level.tileHeight, transform, drawX, drawY, 0);
                        }
                    }
                    drawX += level.tileWidth;
                }
            }
            drawY += level.tileHeight;
        }

        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
        g.clipRect(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * Only kind 0 moves. params[1] selects the motion: 1 is linear, 2 is circular, and any other
     * value leaves the layer still.
     */
    public void update() {
        if (kind == 0) {
            if (params[1] == 1) {
                step++;
                // When step reaches params[4], rule 0 holds step at params[4]-1, rule 1 restarts
                // at 0 and reverses direction, and rule 2 restarts at 0 in the same direction.
                if (step == params[4]) {
                    if (params[5] == 0) {
                        step--;
                    } else if (params[5] == 1) {
                        step = 0;
                        forward = !forward;
                    } else if (params[5] == 2) {
                        step = 0;
                    }
                }
                // Backward motion counts from the far end toward the origin. With origin 100, step
                // size 3, count 10 and step 4, forward gives 112 and backward gives 118.
                startX = originX + (forward ? step * params[2] : (params[4] - step) * params[2]);
                startY = originY + (forward ? step * params[3] : (params[4] - step) * params[3]);
            } else if (params[1] == 2) {
                // circular motion in 8-bit fixed point, angle in degrees
                int angle = step > 0 ? step : step + 360;
                // Addition binds tighter than the shift, so the shifted origin plus radius times
                // cosine is shifted back as one sum, then truncated to a short.
                startX = (short) ((originX << 8) + params[2] * MathUtil.cos(angle) >> 8);
                startY = (short) ((originY << 8) + params[2] * MathUtil.sin(angle) >> 8);
                // step grows by params[4] on every call and is never wrapped here.
                step += params[4];
            }
        }
    }
}
