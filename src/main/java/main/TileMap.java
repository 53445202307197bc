/*
 * Holds the state of one tile map: sprites, images, the tile grid, tile types, animations and hit
 * shapes, all loaded from little-endian binary resources. loadImagesAndShapes must run before
 * loadMap, because loadMap indexes images, imagePaths and imageRefCounts. loadAnimations must also
 * run first, because addSprite reads animations[type]. spriteManager, viewWidth and viewHeight
 * must be set before loadMap. Tiles are stored column-major (index = col * mapRows + row), and
 * checkTileCollisions adds tile index offsets in that same layout.
 */
package main;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TileMap {
	
	
	// ************ IMAGE/SPRITE ***************
	public Vector sprites = new Vector(1);
	/**
	 * addSprite increments this alongside each insert into sprites.
	 */
	public int spriteCount = 0;
	public SpriteListener spriteManager;
	
	public int scrollX;
	public int scrollY;
	
	public Image[] images;
	public String[] imagePaths;
	/**
	 * Each image's count starts at 1 when its flag preloads it, gains 1 for each tile type using
	 * it in loadMap, and the image is dropped when the count falls back to 0.
	 */
	public int[] imageRefCounts;
	
	
	// ************ LEVELS/MAPS ***************

	public int currentLevel;
	public int currentStage;
	public int eventState;

	// ************ MAP INFO ***************
	
	public int bufferColor;

	public int backgroundColor;
	
	// ************ SCREEN INFO ***************
	
	public int cameraX, cameraY;
	public int viewWidth, viewHeight;
	public int clipLeft, clipTop, clipRight, clipBottom;
	
	public int bufferCol;
	
	public int bufferRow;
	public int maxScrollX;
	public int maxScrollY;

	public int tileWidth;
	public int tileHeight;
	
	public int mapCols;
	public int mapRows;
	public int tileCount;
	
	public int bufferFirstTile;
	public int keyEvent;
	
	// ************ MAP DATA ***************

	public short[] tiles;
	public int[] scripts;
	
	public int[][][] animations;
	public int[][][] hitShapes;
	
	public int[] tileTypes;
	public int marginLeft = Integer.MAX_VALUE;
	public int marginRight = Integer.MAX_VALUE;
	public int marginTop = Integer.MAX_VALUE;
	public int marginBottom = Integer.MAX_VALUE;
	public int activeLeft, activeRight, activeTop, activeBottom;
	
	
	public int lastScrollX;
	public int lastScrollY;
	
	public Image[] tileImages;
	public int[] tileFlags;

	public static int nextLevel = 0;
	public static int nextStage;

	/**
	 * The scan stops at the first sprite whose flagBits is greater than the new one's, so sprites
	 * with equal flagBits keep their insertion order. For example, flagBits [1,2,2,5] with a new 2
	 * inserts at index 3. onCreate runs before the first setState.
	 */
	public final Sprite addSprite(int type, int x, int y) {
		Sprite sprite = new Sprite(this, type);
		sprite.posX = x;
		sprite.posY = y;
		// keep the list ordered by flagBits
		int i;
		for (i = 0; (i < this.spriteCount) && 
				(((Sprite)this.sprites
						.elementAt(i)).flagBits <= 
						sprite.flagBits); i++);
		this.sprites.insertElementAt(sprite, i);
		this.spriteCount += 1;
		spriteManager.onCreate(sprite);
		// The initial state is the upper 16 bits of the type's first header word; a header of
		// 0x00030010 gives state 3.
		sprite.setState(this.animations[type][0][0] >> 16 & 0xFFFF);
		return sprite;
	}
	
	/**
	 * Every sprite whose index matches gets msg as its new state, so duplicate indices all receive
	 * it.
	 */
	public final void sendSpriteMessage(int index, int msg) {
		for (int i = 0; i < this.spriteCount; i++) {
			Sprite sprite = (Sprite)this.sprites.elementAt(i);
				if (sprite.index == index) {
					sprite.setState(msg);
				}
		}
	}

	public final void clearFrameFlags() {
		this.eventState = 0;
		// The loop starts at 1, so flag 0 is left untouched and flags 1 to 23 are cleared.
		for (int j = 1; j < 24; j++) {
			this.spriteManager.eventFlags[j] = false;
		}
	}

	/**
	 * Picks one of four offset lists by grid alignment: 0 when aligned on both axes, 1 when only y
	 * is off, 2 when only x is off, 3 when both are off. With 16-pixel tiles, posX 40 and posY 32
	 * give tileX 2 with remainder 8 and tileY 2 with none, so list 2 is used. Each list holds a
	 * count followed by that many index offsets.
	 */
	public static final void checkTileCollisions(TileMap mapInfo, Sprite sprite) {
		if (sprite.dataTable == null) {
			return;
		}
		int tileX = sprite.posX / mapInfo.tileWidth;
		int tileY = sprite.posY / mapInfo.tileHeight;
		int tileIndex = tileX * mapInfo.mapRows + tileY;
		int spriteXOffset = sprite.posX - tileX * mapInfo.tileWidth;
		int spriteYOffset = sprite.posY - tileY * mapInfo.tileHeight;
		byte offsetIndex = 0;
		if (spriteXOffset != 0) {
			offsetIndex = 2;
		}
		if (spriteYOffset != 0) {
			offsetIndex++;
		}
		int[] offset = sprite.dataTable[offsetIndex];
		for (int i = 1; i <= offset[0]; i++) {
			int checkTileIndex = tileIndex + offset[i];
			// Offsets that land outside the grid are skipped, and empty tiles (value 0) raise no
			// contact.
			if ((checkTileIndex >= 0) && (checkTileIndex < mapInfo.tileCount)) {
				short tileValue = mapInfo.tiles[checkTileIndex];
				if (tileValue != 0) {
					mapInfo.spriteManager.onTileContact(sprite, checkTileIndex, tileValue);
				}
			}
		}
	}

	/**
	 * Rewrites the first four lists of every shape in place, turning each packed entry (signed
	 * high and low 16-bit halves) into high * mapRows + low. With mapRows 20, 0x0001FFFF becomes 1
	 * * 20 - 1 = 19. It needs mapRows from the loaded map, and it must run only once, since a
	 * second pass would re-decode values that are already converted.
	 */
	public static void linkShapeOffsets(TileMap mapInfo) {
		if (mapInfo.hitShapes == null) {
			return;
		}
		for (int i = 0; i < mapInfo.hitShapes.length; i++) {
			int[][] shapeData = mapInfo.hitShapes[i];
			// Shapes whose loader hit an empty list have slot 0 set to null and are skipped.
			if (shapeData[0] != null) {
				for (int j = 0; j < 4; j++) {
					for (int k = 1; k <= mapInfo.hitShapes[i][j][0]; k++) {
						int offsetValue = mapInfo.hitShapes[i][j][k];
						int row = (short)(offsetValue >> 16);
						int col = (short)offsetValue;
						shapeData[j][k] = (row * mapInfo.mapRows + col);
					}
				}
			}
		}
	}

	public static void loadImagesAndShapes(TileMap mapInfo, String path) {
		try {
			mapInfo.hitShapes = null;
			mapInfo.images = null;
			mapInfo.imagePaths = null;
			mapInfo.imageRefCounts = null;
			InputStream is = path.getClass().getResourceAsStream("/" + path);
			if (is == null) {
				throw new Exception("Error open inputstream.");
			}
			// A 16-bit little-endian count, like the other two-byte counts in these loaders.
			short imageCount = (short)((short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8));

			mapInfo.images = new Image[imageCount];
			mapInfo.imagePaths = new String[imageCount];
			mapInfo.imageRefCounts = new int[imageCount];

			for (short i = 0; i < imageCount; i = (short)(i + 1)) {
				// Bit 0 of the flag byte loads the image now with a count of 1; otherwise loadMap
				// loads the image when a tile first needs it.
				short flags = (short)(byte)is.read();
				String imagePath = "/";

				int c;
				// The path runs until a zero byte, or until end of stream where read returns -1.
				while ((c = is.read()) > 0) {
					imagePath = imagePath + (char)c;
				}
				mapInfo.imagePaths[i] = imagePath;
				if ((flags & 0x1) == 1) {
					mapInfo.images[i] = Image.createImage(mapInfo.imagePaths[i]);
					mapInfo.imageRefCounts[i] = 1;
				} else {
					mapInfo.imageRefCounts[i] = 0;
				}
			}
			short shapeListCount = (short)((short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8));

			mapInfo.hitShapes = new int[shapeListCount][][];
			for (int i = 0; i < shapeListCount; i++) {
				short listPairCount = (short)(byte)is.read();
				// Slots 0-3 hold the four offset lists, followed by one group of three arrays per
				// pair.
				mapInfo.hitShapes[i] = new int[4 + listPairCount * 3][];
				for (int j = 0; j < 4; j++) {
					short bgdPointCount = (short)((short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8));
					// A zero-length list nulls slot 0 and stops reading lists for this shape, so
					// any later lists are absent from the stream.
					if (bgdPointCount == 0) {
						mapInfo.hitShapes[i][0] = null;
						break;
					}
					mapInfo.hitShapes[i][j] = new int[bgdPointCount + 1];
					mapInfo.hitShapes[i][j][0] = bgdPointCount;
					for (int k = 0; k < bgdPointCount; k++) {
						mapInfo.hitShapes[i][j][(k + 1)] = ((is.read() & 0xFF) | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
					}
				}
				for (int j = 0; j < listPairCount * 3; j += 3) {
					// One byte is skipped. The count byte also serves as the high byte of length,
					// so position 0x10 with count 3 gives length 0x310.
					is.read();
					int position = is.read() & 0xFF;
					short count = (short)(is.read() & 0xFF);
					int length = position | count << 8;
					// In each group, slot 4+j holds the region table, 4+j+1 the list read last,
					// and 4+j+2 the list read first.
					mapInfo.hitShapes[i][(4 + j + 1)] = new int[count];
					mapInfo.hitShapes[i][(4 + j + 2)] = new int[count];
					int virtualPosition = (is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
					for (int m = 0; m < count; m++) {
						int offset = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
						mapInfo.hitShapes[i][(4 + j + 2)][m] = offset;
					}
					// The region count comes from the low 16 bits of the first list's last value:
					// a low half of 11 gives (11 - 2) / 3 = 3 regions and a table of 2 + 9 ints.
					int countRegion = (short)(((mapInfo.hitShapes[i][(4 + j + 2)][(count - 1)] & 0xFFFF) - 2) / 3);
					// three values per region
					mapInfo.hitShapes[i][(4 + j)] = new int[2 + countRegion * 3];
					mapInfo.hitShapes[i][(4 + j)][0] = length;
					mapInfo.hitShapes[i][(4 + j)][1] = virtualPosition;
					for (int m = 2; m < 2 + countRegion * 3; m += 3) {
						mapInfo.hitShapes[i][(4 + j)][m] = (is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
						mapInfo.hitShapes[i][(4 + j)][(m + 1)] = (is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
						// The third value of each region is a single byte, not four.
						mapInfo.hitShapes[i][(4 + j)][(m + 2)] = (short)(is.read() & 0xFF);
					}
					for (int m = 0; m < count; m++) {
						int offset = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
						mapInfo.hitShapes[i][(4 + j + 1)][m] = offset;
					}
				}
			}
			is.close();
			System.gc();
			Thread.yield();
		} catch (Throwable t) {
			// Checked exceptions such as IOException pass through unchanged and undeclared.
			throw rethrow(t);
		}
	}

	/**
	 * For each animation, slot 0 is a three-int header, slot 1 holds the virtual positions, and
	 * from slot 2 come pairs: a two-int frame entry, then its box list.
	 */
	public static void loadAnimations(TileMap mapInfo, String path) {
		try {
			mapInfo.animations = null;

			InputStream is = path.getClass().getResourceAsStream("/" + path);
			if (is == null) {
				throw new Exception("Error open inputstream.");
			}
			int animationCount = (short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8);

			mapInfo.animations = new int[animationCount][][];

			for (int i = 0; i < animationCount; i++) {
				int frameCount = (short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8);

				// frameCount 3 gives 8 slots: header, virtual positions, and three frame and box
				// pairs in slots 2 to 7.
				mapInfo.animations[i] = new int[(frameCount << 1) + 1 + 1][];

				mapInfo.animations[i][0] = new int[3];
				mapInfo.animations[i][0][0] = (is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
				mapInfo.animations[i][0][1] = (is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
				mapInfo.animations[i][0][2] = (is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);

				for (int j = 2; j < 2 + (frameCount << 1); j += 2) {
					mapInfo.animations[i][j] = new int[2];

					int animationFrame = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
					mapInfo.animations[i][j][1] = animationFrame;

					// Element 1 holds the 32-bit value read first; element 0 holds the 16-bit
					// value that follows it.
					mapInfo.animations[i][j][0] = ((short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8));

					int boxCount = (short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8);

					// Frames without boxes keep a null box slot.
					mapInfo.animations[i][(j + 1)] = null;
					if (boxCount <= 0) {
						continue;
					}
					mapInfo.animations[i][(j + 1)] = new int[boxCount];
					for (int k = 0; k < boxCount; k++) {
						mapInfo.animations[i][(j + 1)][k] = (is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
					}
				}
				int virtualPositionCount = (short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8);

				mapInfo.animations[i][1] = null;
				if (virtualPositionCount <= 0) {
					continue;
				}
				// Element 0 holds the count, followed by that many 32-bit values.
				mapInfo.animations[i][1] = new int[1 + virtualPositionCount];
				mapInfo.animations[i][1][0] = virtualPositionCount;
				for (int j = 0; j < virtualPositionCount; j++) {
					int virtualPosition = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;

					mapInfo.animations[i][1][(j + 1)] = virtualPosition;
				}
			}
			is.close();
			System.gc();
			Thread.yield();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static void loadMap(TileMap mapInfo, String path) {
		try {
			mapInfo.scripts = null;
			mapInfo.tiles = null;

			// Before anything is read, releases the image references taken by the previous map's
			// tile types, one for each type from 1; an image is dropped once its count reaches 0.
			if (mapInfo.tileTypes != null) {
				for (int i = 1; i < mapInfo.tileTypes.length; i++) {
					// The upper 16 bits of a tile type select its image.
					int tile = mapInfo.tileTypes[i] >> 16;
					mapInfo.imageRefCounts[tile] -= 1;
					if (mapInfo.imageRefCounts[tile] != 0) {
						continue;
					}
					mapInfo.images[tile] = null;
				}
			}

			InputStream is = path.getClass().getResourceAsStream("/" + path);
			if (is == null) {
				throw new Exception("Error open inputstream.");
			}
			mapInfo.mapCols = is.read() & 0xFF;
			mapInfo.mapCols |= (is.read() & 0xFF) << 8;
			mapInfo.mapCols |= (is.read() & 0xFF) << 16;
			mapInfo.mapCols |= (is.read() & 0xFF) << 24;

			mapInfo.mapRows = is.read() & 0xFF;
			mapInfo.mapRows |= (is.read() & 0xFF) << 8;
			mapInfo.mapRows |= (is.read() & 0xFF) << 16;
			mapInfo.mapRows |= (is.read() & 0xFF) << 24;

			mapInfo.tileCount = mapInfo.mapCols * mapInfo.mapRows;

			mapInfo.tileWidth = (short)(is.read() & 0xFF);
			mapInfo.tileWidth |= (short)((is.read() & 0xFF) << 8);

			mapInfo.tileHeight = (short)(is.read() & 0xFF);
			mapInfo.tileHeight |= (short)((is.read() & 0xFF) << 8);

			// The result depends on viewWidth and viewHeight being set beforehand. For example, 40
			// columns of 16-pixel tiles with a 240-pixel view give 640 - 240 = 400.
			mapInfo.maxScrollX = (mapInfo.mapCols * mapInfo.tileWidth - mapInfo.viewWidth);
			mapInfo.maxScrollY = (mapInfo.mapRows * mapInfo.tileHeight - mapInfo.viewHeight);

			// A one-byte field is skipped here, and another before the tile data.
			is.read();

			// These two colours are 24-bit RGB, big-endian, unlike the little-endian fields around
			// them.
			mapInfo.backgroundColor = ((is.read() & 0xFF) << 16);
			mapInfo.backgroundColor |= ((is.read() & 0xFF) << 8);
			mapInfo.backgroundColor |= (is.read() & 0xFF);

			mapInfo.tiles = new short[mapInfo.mapRows * mapInfo.mapCols];

			mapInfo.bufferColor = ((is.read() & 0xFF) << 16);
			mapInfo.bufferColor |= ((is.read() & 0xFF) << 8);
			mapInfo.bufferColor |= (is.read() & 0xFF);

			is.read();
			for (int col = 0; col < mapInfo.mapCols; col++) {
				for (int row = 0; row < mapInfo.mapRows; row++) {
					// Each tile is 16-bit little-endian, stored column by column, matching the col
					// * mapRows + row indexing used elsewhere.
					mapInfo.tiles[(row + col * mapInfo.mapRows)] = (short)is.read();
					mapInfo.tiles[(row + col * mapInfo.mapRows)] |= (short)(is.read() << 8);
				}
			}
			int defCount = (short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8);

			mapInfo.tileTypes = null;
			if (defCount > 0) {
				// Slot 0 stays unused because a tile's 3-bit type field of 0 means no type, so
				// types run from 1 to defCount.
				mapInfo.tileTypes = new int[1 + defCount];
			}
			for (int i = 0; i < defCount; i++) {
				int tileType = (is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);

				mapInfo.tileTypes[(i + 1)] = tileType;
				// Each tile type holds a reference to its image while the map is loaded.
				mapInfo.imageRefCounts[tileType >>> 16] += 1;
			}

			System.gc();
			Thread.yield();
			int row = mapInfo.mapCols * mapInfo.mapRows;
			for (int col = 0; col < row; col++) {
				// Bits 5-7 and 13-15 of a tile each pick a tile type. Tile 0x2040 picks type 2
				// from (0x102 & 7) and type 1 from the upper field. Each type's image is loaded on
				// first use, and a failed load leaves it null.
				int tileEffect = mapInfo.tiles[col] >>> 5 & 0x7;
				if (tileEffect != 0) {
					int tilemap = mapInfo.tileTypes[tileEffect] >>> 16;
					if (mapInfo.images[tilemap] == null) {
						try {
							mapInfo.images[tilemap] = Image.createImage(mapInfo.imagePaths[tilemap]);
						}catch (Exception e1) {
						}
					}
				}
				tileEffect = mapInfo.tiles[col] >>> 13 & 0x7;
				if (tileEffect != 0) {
					int mapIndex = mapInfo.tileTypes[tileEffect] >>> 16;
					if (mapInfo.images[mapIndex] == null) {
						try {
							mapInfo.images[mapIndex] = Image.createImage(mapInfo.imagePaths[mapIndex]);
						}catch (Exception e1) {
						}
					}
				}
			}
			// Each sprite record is a 16-bit type followed by 32-bit x and y, passed to addSprite,
			// which needs animations and spriteManager in place.
			int spriteCount = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
			for (int col = 0; col < spriteCount; col++) {
				int spriteType = (short)(is.read() & 0xFF) | (short)((is.read() & 0xFF) << 8);

				int x = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
				int y = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;

				mapInfo.addSprite(spriteType, x, y);
			}

			int scriptCount = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;
			// scripts stays null when the count is 0.
			if (scriptCount > 0) {
				mapInfo.scripts = new int[scriptCount];
			}
			for (int col = 0; col < scriptCount; col++) {
				int script = is.read() & 0xFF | (is.read() & 0xFF) << 8 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24;

				mapInfo.scripts[col] = script;
			}
			is.close();
			System.gc();
			Thread.yield();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows any exception unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
