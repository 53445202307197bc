/*
 * Runs a tile-and-sprite game on a MIDP canvas whose run() queues itself on the display after each
 * frame. Each frame takes one queued key event, updates the sprites inside the active rectangle
 * (tick, sprite contacts, tile checks, animation) and repaints. Level data lives in TileMap
 * objects cached by level number; loadLevel builds them from resource files and a per-level
 * CGameLogics class that gets every game callback. The background is drawn into an off-screen
 * image a tile larger than the page, which moveView shifts by whole tiles while paint shifts it by
 * the leftover pixels. World y grows upward and is flipped to screen y when drawing.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
  // Shared random generator
  public static Random random = new Random(System.currentTimeMillis());
  
  // Loaded levels, keyed by level id
  private static Hashtable levelCache = new Hashtable(1);
  
  // Current active TileMap level instance
  public static TileMap currentLevel;
  
  // Input states and screen layout parameters
  private static int keyState;
  /**
   * The key event taken from the queue for the current frame: game code in the low 7 bits, 0x80
   * set for a press.
   */
  private static int currentKey;
  public static int screenWidth;
  public static int screenHeight;
  
  // Vertical offset of the visible view area on the screen
  public static int viewOffsetY;
  
  // Off-screen background tile buffer
  private static Image buffer;
  private static Graphics bufferGraphics;
  private static int bufferTiles;
  private static int bufferWidth;
  private static int bufferHeight;
  /**
   * Tile-index step from the buffer's first column to its last, (columns - 1) * mapRows; set in
   * createBuffer.
   */
  private static int wrapStep;
  /**
   * Index of the buffer's top tile row, counting rows from 0 at the bottom.
   */
  private static int maxRow;
  
  // RMS database access
  private static RecordStore recordStore;
  /**
   * Start time of the current frame, used in run() to pace frames.
   */
  private static long lastFrameTime = 0L;
  
  // Single global canvas instance
  public static GameCanvas instance = null;

  /**
   * Sets up the singleton canvas and screen size, loads stage 3 of level 2 before showing the
   * canvas so paint() has a level, then queues run() to start the frame loop.
   */
  public final void start() {
    instance = this;
    random.setSeed(System.currentTimeMillis());
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    loadLevel(2, 3);
    Display.getDisplay(Main.instance).setCurrent(this);
    
    // Start updates asynchronously
    Display.getDisplay(Main.instance).callSerially(this);
  }

  /**
   * Forwards the show event to the level's logic as code 3; nothing happens before the first level
   * exists.
   */
  public final void showNotify() {
    if (currentLevel != null) {
      currentLevel.spriteManager.onAppEvent(3);
    }
  }

  /**
   * Forwards the hide event to the level's logic as code 4.
   */
  public final void hideNotify() {
    if (currentLevel != null) {
      currentLevel.spriteManager.onAppEvent(4);
    }
  }

  /**
   * Opens the named store, creating it if absent; writeRecord and readRecord need this called
   * first and closeStore after.
   */
  public static void openStore(String rmsName) throws RecordStoreException {
    recordStore = RecordStore.openRecordStore(rmsName, true);
  }

  public static void closeStore() throws RecordStoreException {
    recordStore.closeRecordStore();
    recordStore = null;
  }

  /**
   * Pads the store until at least one record exists (a 1-byte record copied from data[0] each
   * time), then overwrites record 1 with the first size bytes of data, so data must hold at least
   * one byte.
   */
  public static void writeRecord(int recordId, byte[] data, int offset, int size) throws RecordStoreException {
    int numRecords = recordStore.getNumRecords();
    if (1 - numRecords != 0) {
      for (int i = 0; i < 1 - numRecords; ++i) {
        recordStore.addRecord(data, 0, 1);
      }
    }
    recordStore.setRecord(1, data, 0, size);
  }

  /**
   * Returns the bytes of record 1 from the open store.
   */
  public static byte[] readRecord(int recordId) throws RecordStoreException {
    return recordStore.getRecord(1);
  }

  // Reads an XOR-encoded text resource; "\P" starts a new segment, CR ends a line
  public static String[][] loadTable(String path, int keyType) {
    // Every byte read, escape bytes included, is XORed with this key, which drops by one per byte;
    // both passes restart it at 51 so they decode the same bytes.
    int key = 51;
    short lineCount = 0;
    short segmentCount = 0;
    String line = "";
    Vector segmentLengths = new Vector(2);
    int skipLine = 0;
    // The file is read twice: the first pass only sizes the segment arrays, the second fills them.
    InputStream reader = path.getClass().getResourceAsStream(path);

    String[][] data;
    try {
      int content;
      // First pass: count lines in each segment
      while ((content = reader.read()) != -1) {
        byte decoded = (byte) (content ^ key--);
        // A CR (13) ends a line; skipLine stops the CR that closes a \P line from being counted as
        // a line.
        if (decoded == 13) {
          if (skipLine == 0) {
            ++lineCount;
          }
          skipLine = 0;
        }
        int next;
        // A backslash (92) consumes the next byte as an escape; the escape is lost if the stream
        // ends right after the backslash.
        if (decoded == 92 && (next = reader.read()) != -1) {
          byte escaped = (byte) (next ^ key--);
          // An escaped P (80) closes the current segment and records how many lines it held.
          if (escaped == 80) {
            segmentLengths.addElement(new Integer(lineCount));
            lineCount = 0;
            ++segmentCount;
            skipLine = 1;
            continue;
          }
          if (escaped == 13) {
            ++lineCount;
          }
        }
      }

      // Lines after the last \P form a final segment only when there is at least one; a file with
      // no \P gives one segment.
      if (lineCount > 0) {
        ++segmentCount;
        segmentLengths.addElement(new Integer(lineCount));
      }

      // Any exception in either pass, such as a missing resource, makes the method return null.
      data = new String[segmentCount][];
      reader.close();
      reader = path.getClass().getResourceAsStream(path);
      key = 51;
      short segment = 0;
      short row = 0;
      boolean skipping = false;

      // Second pass: collect the lines
      while ((content = reader.read()) != -1) {
        byte decoded = (byte) (content ^ key--);
        // Non-CR bytes build up the current line; control characters below 32 are dropped.
        if (decoded != 13) {
          int next;
          if (decoded == 92 && (next = reader.read()) != -1) {
            decoded = (byte) (next ^ key--);
            // Mirrors the first pass: the segment index moves on and the CR ending the \P line is
            // skipped.
            if (decoded == 80) {
              row = 0;
              ++segment;
              skipping = true;
              continue;
            }
          }
          if (decoded > 31) {
            line = new StringBuffer().append(line).append((char) decoded).toString();
          }
          continue;
        }
        if (skipping) {
          skipping = false;
          line = "";
          continue;
        }
        // Each segment's row array is made on its first stored line, sized from the count saved in
        // the first pass.
        if (data[segment] == null) {
          data[segment] = new String[((Integer) segmentLengths.elementAt(segment)).intValue()];
        }
        data[segment][row++] = line;
        line = "";
      }
      reader.close();
    } catch (Exception ex) {
      data = null;
    }
    return data;
  }

  /**
   * Only records the target; run() makes the switch after the current sprite pass.
   */
  public static void changeLevel(int level, int stage) {
    TileMap.nextLevel = level;
    TileMap.nextStage = stage;
  }

  // Fetch level from cache or create and load it
  public static void loadLevel(int levelArg, int stageId) {
    // Lets the old level's logic release what it holds before the buffer is dropped; any buffer
    // must be recreated with createBuffer for the new level.
    if (currentLevel != null) {
      currentLevel.spriteManager.release();
    }
    buffer = null;
    bufferGraphics = null;
    bufferWidth = 0;
    bufferHeight = 0;
    // A cached level of this stage is reused as is, apart from clearFrameFlags and reset below.
    currentLevel = (TileMap) levelCache.get(new Integer(levelArg));
    System.gc();
    Thread.yield();
    // A cached level is rebuilt only when its stored stage differs from the one asked for.
    if (currentLevel == null || currentLevel.currentStage != stageId) {
      TileMap newLevel = new TileMap();
      currentLevel = newLevel;
      
      newLevel.currentLevel = levelArg;
      newLevel.currentStage = stageId;
      // Setting next level and stage to the new values keeps run() from reloading the level it has
      // just loaded.
      TileMap.nextLevel = levelArg;
      TileMap.nextStage = stageId;
      newLevel.tileImages = new Image[5];
      newLevel.tileFlags = new int[5];
      
      // Dynamically load specific CGameLogics{levelArg}
      try {
        // Each level number has its own logic class, main.CGameLogics plus the number; if it
        // cannot be made, spriteManager stays null.
        newLevel.spriteManager = (SpriteListener) Class.forName(new StringBuffer().append("main.CGameLogics").append(levelArg).toString()).newInstance();
      } catch (Exception ex) {}
      
      // Load level data files
      try {
        // The three loaders read aN.dat, gN.dat and pSlN.dat (N level, S stage); a failure in one
        // is swallowed and the others still run.
        TileMap.loadImagesAndShapes(newLevel, new StringBuffer().append("a").append(levelArg).append(".dat").toString());
      } catch (Exception ex) {}
      
      try {
        TileMap.loadAnimations(newLevel, new StringBuffer().append("g").append(levelArg).append(".dat").toString());
      } catch (Exception ex) {}
      
      try {
        TileMap.loadMap(newLevel, new StringBuffer().append("p").append(newLevel.currentStage).append("l").append(levelArg).append(".dat").toString());
      } catch (Exception ex) {}
      
      TileMap.linkShapeOffsets(newLevel);
      
      // Register loaded level into the cache
      levelCache.put(new Integer(levelArg), currentLevel);
    }
    // Cached and new levels alike get their frame flags cleared and their logic reset on every
    // load.
    currentLevel.clearFrameFlags();
    
    currentLevel.spriteManager.reset();
  }

  // Remove the current level from the cache
  public static void unloadLevel() {
    // Drops the level from the cache so the next loadLevel for it builds a fresh TileMap;
    // currentLevel must not be used until another level is loaded.
    levelCache.remove(new Integer(currentLevel.currentLevel));
    currentLevel = null;
    System.gc();
    Thread.yield();
  }

  /**
   * Delegates to the level; sprite ids and their meaning are defined by the level data.
   */
  public static Sprite createSprite(int spriteId, int x, int y) {
    return currentLevel.addSprite(spriteId, x, y);
  }

  /**
   * Unlinks the sprite from every contact in both directions before it goes, so no other sprite
   * keeps it in its subscribers or sources; a sprite not in the level is left untouched.
   */
  public static void removeSprite(Sprite sprite) {
    TileMap level = currentLevel;
    if (level.sprites.removeElement(sprite)) {
      sprite.releaseImages();
      
      int count = sprite.subscribers.size();
      for (int i = 0; i < count; ++i) {
        ((Sprite) sprite.subscribers.elementAt(i)).sources.removeElement(sprite);
      }

      count = sprite.sources.size();
      for (int i = 0; i < count; ++i) {
        ((Sprite) sprite.sources.elementAt(i)).subscribers.removeElement(sprite);
      }

      --level.spriteCount;
    }
  }

  // Remove all sprites of the given kind
  public static void removeSpritesByKind(int kind) {
    TileMap level = currentLevel;
    // spriteCount is read on each pass and decremented on removal, so the loop stays within the
    // shrinking list.
    for (int index = 0; index < level.spriteCount; ++index) {
      Sprite sprite = (Sprite) level.sprites.elementAt(index);
      // Sprites are matched on their index field, the same value the collision kinds in run()
      // compare against.
      if (sprite.index == kind) {
        sprite.releaseImages();
        int count = sprite.subscribers.size();
        for (int j = 0; j < count; ++j) {
          ((Sprite) sprite.subscribers.elementAt(j)).sources.removeElement(sprite);
        }
        count = sprite.sources.size();
        for (int j = 0; j < count; ++j) {
          ((Sprite) sprite.sources.elementAt(j)).subscribers.removeElement(sprite);
        }
        level.sprites.removeElement(sprite);
        --level.spriteCount;
        // Stepping the index back revisits the slot that the next sprite has just moved into.
        --index;
      }
    }
  }

  public static void sendSpriteMessage(int index, int msg) {
    currentLevel.sendSpriteMessage(index, msg);
  }

  /**
   * Margins are measured from the last scroll position; x runs from scroll - left to scroll +
   * right, y from scroll - bottom to scroll + top since y grows upward. For example, lastScrollX
   * 100 with left 40 and right 220 gives 60..320.
   */
  public static void setViewBounds(int left, int right, int top, int bottom) {
    currentLevel.marginLeft = left;
    currentLevel.marginRight = right;
    currentLevel.marginTop = top;
    currentLevel.marginBottom = bottom;
    currentLevel.activeLeft = currentLevel.lastScrollX - currentLevel.marginLeft;
    currentLevel.activeRight = currentLevel.lastScrollX + currentLevel.marginRight;
    currentLevel.activeTop = currentLevel.lastScrollY + currentLevel.marginTop;
    currentLevel.activeBottom = currentLevel.lastScrollY - currentLevel.marginBottom;
  }

  // Scroll the view, updating only the tile rows/columns that became visible
  public static void moveView(int x, int y) {
    // Clamps the requested scroll to 0..maxScroll on each axis.
    TileMap level = currentLevel;
    if (x < 0) {
      x = 0;
    } else if (x > level.maxScrollX) {
      x = level.maxScrollX;
    }
    if (y < 0) {
      y = 0;
    } else if (y > level.maxScrollY) {
      y = level.maxScrollY;
    }
    // Without a buffer only the scroll position and active rectangle change; tile bookkeeping
    // starts once createBuffer has run.
    if (buffer == null) {
      level.lastScrollX = x;
      level.lastScrollY = y;
      level.activeLeft = x - level.marginLeft;
      level.activeRight = x + level.marginRight;
      level.activeTop = y + level.marginTop;
      level.activeBottom = y - level.marginBottom;
      return;
    }
    // bufferFirstTile is the map index of the buffer's first column at its lowest row. Tiles are
    // stored column by column, so the index is col * mapRows + row. For example, with mapRows 20,
    // col 3 and row 5, the index is 65.
    int col = x / level.tileWidth;
    // col and row are the map tile under the view's lower-left corner; the deltas against the
    // buffer's last tile decide between an offset change, a one-tile shift or a full redraw.
    int row = y / level.tileHeight;
    int colDelta = Math.abs(level.bufferCol - col);
    int rowDelta = Math.abs(level.bufferRow - row);
    // Within the same column only the sub-tile pixel offset moves.
    if (colDelta == 0) {
      level.scrollX += x - level.lastScrollX;
    } else if (colDelta == 1) {
      level.scrollX += x - level.lastScrollX;
      // Scrolling left past a tile edge moves the buffer one column left. For example, scrollX 3
      // moved by -5 becomes -2, then 16 - 2 = 14 with 16-pixel tiles.
      if (level.scrollX < 0) {
        level.bufferFirstTile -= level.mapRows;
        level.scrollX = level.tileWidth + level.scrollX;
        int height = bufferHeight;
        // The image is copied onto itself one column at a time from the right, so each source
        // column is read before it is overwritten.
        for (int destX = bufferWidth - level.tileWidth; destX > 0; destX -= level.tileWidth) {
          bufferGraphics.setClip(destX, 0, level.tileWidth, height);
          bufferGraphics.drawImage(buffer, level.tileWidth, 0, Graphics.LEFT | Graphics.TOP);
        }
        int tile = level.bufferFirstTile;
        bufferGraphics.setClip(0, 0, level.tileWidth, height);
        bufferGraphics.setColor(level.bufferColor);
        bufferGraphics.fillRect(0, 0, level.tileWidth, height);
        // The new left column is filled bottom to top with consecutive tile indices, as map rows
        // grow upward.
        for (int destY = height - level.tileHeight; destY >= 0; destY -= level.tileHeight) {
          drawTile(tile, 0, destY);
          ++tile;
        }
      } else if (level.scrollX >= level.tileWidth) {
        // Scrolling right shifts the image one tile left in a single copy, then draws the new
        // right column starting wrapStep tiles after the first one.
        level.bufferFirstTile += level.mapRows;
        level.scrollX -= level.tileWidth;
        bufferGraphics.setClip(0, 0, bufferWidth - level.tileWidth, bufferHeight);
        bufferGraphics.drawImage(buffer, -level.tileWidth, 0, Graphics.LEFT | Graphics.TOP);
        int destX = bufferWidth - level.tileWidth;
        int height = bufferHeight;
        int tile = level.bufferFirstTile + wrapStep;
        bufferGraphics.setClip(destX, 0, level.tileWidth, height);
        bufferGraphics.setColor(level.bufferColor);
        bufferGraphics.fillRect(destX, 0, level.tileWidth, height);
        for (int destY = height - level.tileHeight; destY >= 0; destY -= level.tileHeight) {
          // Tiles past the end of the map leave that cell in the fill colour.
          if (tile < level.tileCount) {
            drawTile(tile, destX, destY);
          }
          ++tile;
        }
      }
    } else {
      // A jump of two or more columns rebuilds the whole buffer from the new corner tile.
      level.bufferFirstTile = col * level.mapRows + row;
      level.scrollX = x % level.tileWidth;
      redrawBuffer();
    }
    if (rowDelta == 0) {
      level.scrollY += y - level.lastScrollY;
    } else if (rowDelta == 1) {
      level.scrollY += y - level.lastScrollY;
      // Scrolling down past a tile edge makes the buffer start one row lower; the image moves up a
      // tile and the new bottom row is drawn, stepping a whole map column (mapRows) per tile
      // across.
      if (level.scrollY < 0) {
        --level.bufferFirstTile;
        level.scrollY = level.tileHeight + level.scrollY;
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight - level.tileHeight);
        bufferGraphics.drawImage(buffer, 0, -level.tileHeight, Graphics.LEFT | Graphics.TOP);
        int destY = bufferHeight - level.tileHeight;
        int width = bufferWidth;
        int tile = level.bufferFirstTile;
        bufferGraphics.setClip(0, destY, width, level.tileHeight);
        bufferGraphics.setColor(level.bufferColor);
        bufferGraphics.fillRect(0, destY, width, level.tileHeight);
        for (int destX = 0; destX < width; destX += level.tileWidth) {
          if (tile < level.tileCount) {
            drawTile(tile, destX, destY);
          }
          tile += level.mapRows;
        }
      } else if (level.scrollY >= level.tileHeight) {
        // Scrolling up copies rows downward from the bottom strip up so no source row is
        // overwritten early, then draws the new top row at index bufferFirstTile + maxRow.
        ++level.bufferFirstTile;
        level.scrollY -= level.tileHeight;
        int height = bufferHeight;
        int width = bufferWidth;
        for (int destY = height - level.tileHeight; destY > 0; destY -= level.tileHeight) {
          bufferGraphics.setClip(0, destY, width, level.tileHeight);
          bufferGraphics.drawImage(buffer, 0, level.tileHeight, Graphics.LEFT | Graphics.TOP);
        }
        int tile = level.bufferFirstTile + maxRow;
        bufferGraphics.setClip(0, 0, width, level.tileHeight);
        bufferGraphics.setColor(level.bufferColor);
        bufferGraphics.fillRect(0, 0, width, level.tileHeight);
        for (int destX = 0; destX < width; destX += level.tileWidth) {
          drawTile(tile, destX, 0);
          tile += level.mapRows;
        }
      }
    } else {
      level.scrollY = y % level.tileHeight;
      // A jump of two or more rows redraws the buffer unless the column jump already did, since
      // that redraw used the new row too.
      if (colDelta < 2) {
        level.bufferFirstTile = col * level.mapRows + row;
        redrawBuffer();
      }
    }
    // Storing the new tile and scroll values is what the next call measures its deltas against.
    level.bufferCol = col;
    level.bufferRow = row;
    level.lastScrollX = x;
    level.lastScrollY = y;
    level.activeLeft = x - level.marginLeft;
    level.activeRight = x + level.marginRight;
    level.activeTop = y + level.marginTop;
    level.activeBottom = y - level.marginBottom;
  }

  /**
   * Clamps the view size to the map's pixel size; if the view grows, the scroll limits shrink and
   * moveView re-clamps the current scroll before the new size is stored.
   */
  public static void setViewport(int cameraX, int cameraY, int width, int height) {
    if (width < 0) {
      width = 0;
    } else if (width > currentLevel.mapCols * currentLevel.tileWidth) {
      width = currentLevel.mapCols * currentLevel.tileWidth;
    }
    if (height < 0) {
      height = 0;
    } else if (height > currentLevel.mapRows * currentLevel.tileHeight) {
      height = currentLevel.mapRows * currentLevel.tileHeight;
    }
    if (currentLevel.viewWidth < width || currentLevel.viewHeight < height) {
      currentLevel.viewWidth = width;
      currentLevel.viewHeight = height;
      viewOffsetY = screenHeight - currentLevel.viewHeight;
      currentLevel.maxScrollX = currentLevel.mapCols * currentLevel.tileWidth - currentLevel.viewWidth;
      currentLevel.maxScrollY = currentLevel.mapRows * currentLevel.tileHeight - currentLevel.viewHeight;
      moveView(currentLevel.lastScrollX, currentLevel.lastScrollY);
    }
    currentLevel.cameraX = cameraX;
    // cameraY is given from the bottom of the screen and stored from the top; for example,
    // screenHeight 320, cameraY 0 and height 200 give 120.
    currentLevel.cameraY = screenHeight - cameraY - height;
    currentLevel.viewWidth = width;
    currentLevel.viewHeight = height;
    viewOffsetY = screenHeight - currentLevel.viewHeight;
    currentLevel.maxScrollX = currentLevel.mapCols * currentLevel.tileWidth - currentLevel.viewWidth;
    currentLevel.maxScrollY = currentLevel.mapRows * currentLevel.tileHeight - currentLevel.viewHeight;
  }

  /**
   * Sizes the buffer one tile larger than the page in each direction so a partly scrolled tile can
   * still be shown. For example, a 176-pixel page with 16-pixel tiles needs 11 columns, plus one
   * is 12, so the image is 192 pixels wide.
   */
  public static void createBuffer(int width, int height, int pageWidth, int pageHeight) {
    currentLevel.clipLeft = 0;
    currentLevel.clipTop = 0;
    currentLevel.clipRight = pageWidth;
    currentLevel.clipBottom = pageHeight;
    int columns = (pageWidth + currentLevel.tileWidth - 1) / currentLevel.tileWidth + 1;
    bufferTiles = columns;
    int imageWidth = columns * currentLevel.tileWidth;
    int rows = (pageHeight + currentLevel.tileHeight - 1) / currentLevel.tileHeight + 1;
    bufferTiles *= rows;
    int imageHeight = rows * currentLevel.tileHeight;
    buffer = Image.createImage(imageWidth, imageHeight);
    bufferWidth = imageWidth;
    bufferHeight = imageHeight;
    // With 12 columns and mapRows 20, wrapStep is 11 * 20 = 220, the index gap from first to last
    // buffer column.
    wrapStep = (bufferWidth - currentLevel.tileWidth) * currentLevel.mapRows / currentLevel.tileWidth;
    maxRow = bufferHeight / currentLevel.tileHeight - 1;
    // The buffer starts blank; moveView only draws tiles on a tile crossing, so a redraw is needed
    // before the first frame shows tiles.
    bufferGraphics = buffer.getGraphics();
  }

  public static void checkTiles(Sprite sprite) {
    TileMap.checkTileCollisions(currentLevel, sprite);
  }

  /**
   * Takes the first slot whose packed value is 0 and returns its index, or -1 when every slot is
   * in use. The file name is made absolute with a leading slash.
   */
  public static int loadImage(String filename, int frames, int flags) throws IOException {
    int i;
    for (i = 0; i < currentLevel.tileFlags.length && currentLevel.tileFlags[i] != 0; ++i)
      ;
    if (i == currentLevel.tileFlags.length) {
      return -1;
    }
    currentLevel.tileImages[i] = Image.createImage(new StringBuffer().append("/").append(filename).toString());
    // Frame count goes in bits 8-15 and flags in bits 0-7; a slot loaded with both zero still
    // reads as free.
    currentLevel.tileFlags[i] = (frames & 255) << 8 | flags & 255;
    return i;
  }

  /**
   * Frees the slot so loadImage can reuse it.
   */
  public static void releaseImage(int imageId) {
    currentLevel.tileImages[imageId] = null;
    currentLevel.tileFlags[imageId] = 0;
  }

  /**
   * Runs the MIDlet's shutdown before telling the platform it has ended.
   */
  public static void exit() {
    Main.instance.destroyApp(false);
    Main.instance.notifyDestroyed();
  }

  // --- Input handlers ---

  private int mapKeyCode(int phoneKeyCode) {
    // Maps device keys to game codes: soft keys -6/7777 and -7/7778 to 22 and 23, star 20, pound
    // 21, digits 0-9 to 10-19, then game actions UP 1, DOWN 2, LEFT 3, RIGHT 4, FIRE 5, GAME_A to
    // GAME_D 6-9, and -1 for anything else. Digits are tested first, so a digit key that also acts
    // as a direction reports its digit code. Every mapped code is at least 1, so a queued event
    // byte is never 0.
    int internalKeyCode;
    switch (phoneKeyCode) {
      case -6:
      case 7777:
        internalKeyCode = 22;
        break;
      case -7:
      case 7778:
        internalKeyCode = 23;
        break;
      default:
        switch (phoneKeyCode) {
          case KEY_STAR:
            internalKeyCode = 20;
            break;
          case KEY_NUM1:
            internalKeyCode = 11;
            break;
          case KEY_NUM2:
            internalKeyCode = 12;
            break;
          case KEY_POUND:
            internalKeyCode = 21;
            break;
          case KEY_NUM0:
            internalKeyCode = 10;
            break;
          case KEY_NUM6:
            internalKeyCode = 16;
            break;
          case KEY_NUM8:
            internalKeyCode = 18;
            break;
          case KEY_NUM7:
            internalKeyCode = 17;
            break;
          case KEY_NUM9:
            internalKeyCode = 19;
            break;
          case KEY_NUM5:
            internalKeyCode = 15;
            break;
          case KEY_NUM4:
            internalKeyCode = 14;
            break;
          case KEY_NUM3:
            internalKeyCode = 13;
            break;
          default:
            switch (getGameAction(phoneKeyCode)) {
              case GAME_A:
                internalKeyCode = 6;
                break;
              case RIGHT:
                internalKeyCode = 4;
                break;
              case UP:
                internalKeyCode = 1;
                break;
              case GAME_B:
                internalKeyCode = 7;
                break;
              case LEFT:
                internalKeyCode = 3;
                break;
              case GAME_D:
                internalKeyCode = 9;
                break;
              case DOWN:
                internalKeyCode = 2;
                break;
              case FIRE:
                internalKeyCode = 5;
                break;
              case GAME_C:
                internalKeyCode = 8;
                break;
              default:
                internalKeyCode = -1;
                break;
            }
        }
        break;
    }
    return internalKeyCode;
  }

  // Key events are queued one per byte; bit 0x80 marks a press
  public final void keyPressed(int keyCode) {
    int gameKey;
    // keyState holds up to four events, oldest in the low byte; when the top byte is used the
    // event is dropped.
    if ((gameKey = mapKeyCode(keyCode)) >= 0 && (keyState & -16777216) == 0) {
      int i;
      // Finds the lowest empty byte. For example, keyState 0x81 (UP pressed) puts the next event
      // in bits 8-15.
      for (i = 0; (keyState >> i & 255) != 0; i += 8)
        ;
      keyState |= (gameKey | 128) << i;
    }
  }

  public final void keyReleased(int keyCode) {
    int gameKey;
    // Releases use the same queue without bit 0x80; pressing then releasing UP from empty gives
    // 0x0181.
    if ((gameKey = mapKeyCode(keyCode)) >= 0 && (keyState & -16777216) == 0) {
      int i;
      for (i = 0; (keyState >> i & 255) != 0; i += 8)
        ;
      keyState |= gameKey << i;
    }
  }

  // Redraw off-screen bg tile page
  public static final void redrawBuffer() {
    // Clears the whole buffer to the level's fill colour so cells with no tile, or past the map's
    // end, show that colour.
    bufferGraphics.setColor(currentLevel.bufferColor);
    int width = bufferWidth;
    int height = bufferHeight;
    bufferGraphics.setClip(0, 0, width, height);
    bufferGraphics.fillRect(0, 0, width, height);
    int extraWidth = width - screenWidth;
    int extraHeight = height - screenHeight;
    if (extraWidth > 0) {
      bufferGraphics.setClip(screenWidth, 0, extraWidth, screenHeight);
      bufferGraphics.fillRect(screenWidth, 0, extraWidth, screenHeight);
    }
    if (extraHeight > 0) {
      bufferGraphics.setClip(0, screenHeight, screenWidth, extraHeight);
      bufferGraphics.fillRect(0, screenHeight, screenWidth, extraHeight);
    }
    if (extraWidth > 0 && extraHeight > 0) {
      bufferGraphics.setClip(screenWidth, screenHeight, extraWidth, extraHeight);
      bufferGraphics.fillRect(screenWidth, screenHeight, extraWidth, extraHeight);
    }
    int columnStart = currentLevel.bufferFirstTile;
    int bottomY = height - currentLevel.tileHeight;
    int rowOffset = 0;
    // Draws column by column from the left and, in each column, from the bottom row up, starting
    // at bufferFirstTile and stepping mapRows per column. Only each column's first index is
    // checked against tileCount; drawTile checks the full index.
    for (int destX = 0; destX < width; destX += currentLevel.tileWidth) {
      for (int destY = bottomY; destY >= 0; destY -= currentLevel.tileHeight) {
        if (columnStart < currentLevel.tileCount) {
          drawTile(columnStart + rowOffset, destX, destY);
        }
        ++rowOffset;
      }
      columnStart += currentLevel.mapRows;
      rowOffset = 0;
    }
  }

  private static void drawTile(int tileId, int destX, int destY) {
    // A tile is a 16-bit value with two layers: bits 13-15 pick a tile set and bits 8-12 a frame
    // for the lower layer, bits 5-7 and 0-4 the same for the upper layer. A set index of 0 means
    // the layer is empty.
    if (tileId >= 0 && tileId < currentLevel.mapCols * currentLevel.mapRows) {
      short bits;
      int tileSetIndex;
      if ((tileSetIndex = (bits = currentLevel.tiles[tileId]) >>> 13 & 7) != 0) {
        int offsetX = bits >>> 8 & 31;
        // A tile set handle packs the image index in the high 16 bits, the cell width in bits 8-15
        // and the height in bits 0-7.
        int handle = currentLevel.tileTypes[tileSetIndex];
        int imageId = handle >>> 16;
        int w = handle >>> 8 & 255;
        int h = handle & 255;
        bufferGraphics.setClip(destX, destY, w, h);
        // Frames sit side by side in the image; clipping to one cell and shifting the image left
        // by frame * width shows frame offsetX. For example, frame 3 with 16-pixel cells draws the
        // image at destX - 48.
        bufferGraphics.drawImage(currentLevel.images[imageId], destX - offsetX * w, destY, Graphics.LEFT | Graphics.TOP);
      }
      if ((tileSetIndex = bits >>> 5 & 7) != 0) {
        int offsetX = bits & 31;
        int handle = currentLevel.tileTypes[tileSetIndex];
        int imageId = handle >>> 16;
        int w = handle >>> 8 & 255;
        int h = handle & 255;
        bufferGraphics.setClip(destX, destY, w, h);
        bufferGraphics.drawImage(currentLevel.images[imageId], destX - offsetX * w, destY, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  // Engine main screen render phase
  public final void paint(Graphics graphics) {
    // Clears the whole screen, then moves the origin so that later drawing is placed relative to
    // the camera.
    graphics.setColor(currentLevel.backgroundColor);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.translate(currentLevel.cameraX, -(viewOffsetY - currentLevel.cameraY));
    if (buffer != null) {
      graphics.setClip(currentLevel.clipLeft, viewOffsetY + (currentLevel.viewHeight - currentLevel.clipBottom - currentLevel.clipTop), currentLevel.clipRight, currentLevel.clipBottom);
      // The buffer's bottom edge is lined up, and scrollX and scrollY
      // shift it by part of a tile.
      graphics.drawImage(buffer, currentLevel.clipLeft - currentLevel.scrollX, screenHeight - currentLevel.clipTop + currentLevel.scrollY, Graphics.LEFT | Graphics.BOTTOM);
    }
    TileMap level = currentLevel;
    for (int i = 0; i < level.spriteCount; ++i) {
      Sprite sprite = (Sprite) level.sprites.elementAt(i);
      // Sprite positions are in world units with y upward; a sprite is drawn only if its box meets
      // the view.
      int screenX = sprite.posX + sprite.offsetX - level.lastScrollX;
      int screenY = sprite.posY - sprite.offsetY - level.lastScrollY;
      if (screenX + sprite.width >= 0 && screenX <= level.viewWidth && screenY - sprite.height <= level.viewHeight && screenY >= 0) {
        graphics.setClip(0, viewOffsetY, level.viewWidth, level.viewHeight);
        TileMap sheet = sprite.sheet;
        int baseX = sprite.posX - sheet.lastScrollX;
        // Flipping with screenHeight turns the upward world y into a downward screen y for the
        // frame parts.
        int baseY = screenHeight - sprite.posY + sheet.lastScrollY;

        // Each part is three ints: position and transform, source region, image index
        for (int part = sprite.partStart; part < sprite.partEnd; part += 3) {
          // The placement word holds a signed x offset in bits 0-7, a signed y offset in bits 8-15
          // and the drawRegion transform in the high 16 bits; the region word holds source x, y,
          // width and height one byte each.
          int placement = sprite.frameData[part];
          int region = sprite.frameData[part + 1];
          graphics.drawRegion(sheet.images[sprite.frameData[part + 2] & 255], region & 255, region >> 8 & 255, region >> 16 & 255, region >> 24 & 255, placement >> 16 & 0xffff, baseX + (byte) placement, baseY + (byte) (placement >> 8), Graphics.LEFT | Graphics.TOP);
        }
        // The level logic draws after each sprite's own parts, and paintLayer after every sprite.
        level.spriteManager.paintSprite(sprite, graphics);
      }
    }
    level.spriteManager.paintLayer(graphics);
  }

  // Game execution cycle: input, sprite updates, collisions, animation, repaint
  public final void run() {
    lastFrameTime = System.currentTimeMillis();
    // Exactly one queued key event is taken per frame and the queue shifts down a byte, so quick
    // key presses are spread over frames.
    currentKey = keyState & 0xFF;
    keyState >>>= 8;
    TileMap level = currentLevel;
    level.keyEvent = currentKey;
    if (currentKey != 0) {
      // eventFlags keeps, per game code, whether the key's last event was a press.
      level.spriteManager.eventFlags[currentKey & 0x7f] = (currentKey & 0x80) != 0;
    }
    if (level.keyEvent != 0) {
      switch (level.keyEvent & 0x80) {
        case 128: level.spriteManager.keyPressed(level.keyEvent & 0x7f); break;
        default: level.spriteManager.keyReleased(level.keyEvent & 0x7f); break;
      }
    }
    // spriteCount is re-read each pass, so sprites added during callbacks are also updated this
    // frame.
    for (int i = 0; i < level.spriteCount; ++i) {
      Sprite sprite = (Sprite) level.sprites.elementAt(i);
      // Only sprites inside the active rectangle get updated. The bounds are activeLeft..activeRight
      // for x and activeBottom..activeTop for y, as set in moveView.
      if (sprite.posX >= level.activeLeft && sprite.posX <= level.activeRight && sprite.posY >= level.activeBottom && sprite.posY <= level.activeTop) {
        if (sprite.ticking) {
          level.spriteManager.onTick(sprite);
        }
        if (sprite.transitions != null) {
          // transitions lists the sprite kinds this sprite reacts to on contact; frameInfo for the
          // current frame packs a hit box as signed x and y offsets (y subtracted, as y grows
          // upward), then width and height, and a width of 0 means no box.
          int[] kinds = sprite.transitions;
          int kindCount = sprite.transitions.length;
          int left = sprite.posX + (byte) sprite.frameInfo[sprite.frameTime];
          int top = sprite.posY - (byte) (sprite.frameInfo[sprite.frameTime] >> 8);
          int width = sprite.frameInfo[sprite.frameTime] >> 16 & 255;
          int height = sprite.frameInfo[sprite.frameTime] >> 24 & 255;
          if (width != 0) {
            for (int j = 0; j < level.spriteCount; ++j) {
              Sprite other;
              int otherWidth;
              // A partner must be another sprite inside the active rectangle with a non-zero box
              // width for its current frame.
              if ((other = (Sprite) level.sprites.elementAt(j)) != sprite && other.posX >= level.activeLeft && other.posX <= level.activeRight && other.posY >= level.activeBottom && other.posY <= level.activeTop && (otherWidth = other.frameInfo[other.frameTime] >> 16 & 255) != 0) {
                for (int k = 0; k < kindCount; ++k) {
                  if (kinds[k] == other.index) {
                    int otherLeft = other.posX + (byte) other.frameInfo[other.frameTime];
                    int otherTop = other.posY - (byte) (other.frameInfo[other.frameTime] >> 8);
                    int otherHeight = other.frameInfo[other.frameTime] >> 24 & 255;
                    // The boxes overlap when one of the horizontal edge tests and one of the
                    // vertical ones hold; boxes that only touch at an edge do not count.
                    if ((left >= otherLeft && left < otherLeft + otherWidth || left + width > otherLeft && left + width < otherLeft + otherWidth || otherLeft >= left && otherLeft < left + width || otherLeft + otherWidth > left && otherLeft + otherWidth < left + width) && (top > otherTop - otherHeight && top <= otherTop || top - height < otherTop && top - height > otherTop - otherHeight || otherTop > top - height && otherTop <= top || otherTop - otherHeight < top && otherTop - otherHeight > top - height)) {
                      // The subscribers list records contacts that are still going on. A new
                      // overlap links both sprites and calls onCollide. An overlap with a sprite
                      // already linked calls onStillColliding.
                      if (sprite.subscribers.indexOf(other, 0) >= 0) {
                        level.spriteManager.onStillColliding(sprite, other);
                        break;
                      }
                      other.sources.addElement(sprite);
                      sprite.subscribers.addElement(other);
                      level.spriteManager.onCollide(sprite, other);
                      break;
                    }
                    // When the boxes no longer overlap, an earlier link is removed in both
                    // directions so the next overlap counts as new. Each branch ends the kind
                    // search, so one partner is handled once per frame.
                    if (sprite.subscribers.removeElement(other)) {
                      other.sources.removeElement(sprite);
                    }
                    break;
                  }
                }
              }
            }
          }
        }
        if (sprite.checkingTiles) {
          TileMap.checkTileCollisions(level, sprite);
        }
        if (!sprite.done) {
          // After the last frame, frameTime restarts at imageCount ^ loopFrame. A sprite that does
          // not loop is marked done and reported once to onAnimationEnd.
          if (sprite.frameTime == sprite.imageCount) {
            // With imageCount 8 and loopFrame 8 the next frame is 0; with loopFrame 13 it is 5.
            sprite.frameTime = (short) (sprite.imageCount ^ sprite.loopFrame);
            int range = sprite.frameBounds[sprite.frameTime];
            // frameBounds packs the range of parts to draw: the start in the high 16 bits and the
            // end in the low 16. paint() walks this range three ints at a time.
            sprite.partStart = range >>> 16;
            sprite.partEnd = range & 65535;
            // The wrapped frame's parts stay set, so a sprite marked done keeps showing that frame
            // and is not advanced again.
            if (!sprite.looping) {
              sprite.done = true;
              sprite.sheet.spriteManager.onAnimationEnd(sprite);
            }
          } else {
            ++sprite.frameTime;
            int range = sprite.frameBounds[sprite.frameTime];
            sprite.partStart = range >>> 16;
            sprite.partEnd = range & 65535;
          }
        }
      }
    }
    // A level change set through changeLevel only takes effect here, after the sprite pass. Sprites
    // are never swapped out during the loop.
    if (level.currentLevel != TileMap.nextLevel || level.currentStage != TileMap.nextStage) {
      // Both level and stage are compared, so a stage change alone reloads as well.
      loadLevel(TileMap.nextLevel, TileMap.nextStage);
    }
    repaint(0, 0, screenWidth, screenHeight);
    int delay;
    // Frames are paced to 59 ms: if the update took 20 ms, the thread sleeps 39 ms; slower frames
    // run without sleep.
    if ((delay = 59 - (int) (System.currentTimeMillis() - lastFrameTime)) > 0) {
      try {
        Thread.sleep(delay);
      } catch (Exception ex) {
      }
    }
    // Queuing run() again on the display's event stream is what keeps the game loop going; it ends
    // only if run() throws.
    Display.getDisplay(Main.instance).callSerially(this);
  }
}
