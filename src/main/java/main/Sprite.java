/*
 * Holds one animated object's per-state frame data, decoded from its TileMap's animations and
 * hitShapes tables, and shares per-image reference counts with other sprites on the same sheet.
 * The constructor reads fixed properties once. setState then detaches subscriber links, decodes
 * the new state's flag word and frame header, loads and counts that frame's images, and uncounts
 * the old frame's images. It notifies the sheet's spriteManager last. releaseImages drops the
 * counts held by the current frame.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Sprite{
	public Vector subscribers;
	public Vector sources;

	public TileMap sheet;
	public int index;
	private int dataIndex;

	public int state;
	public boolean ticking;
	public boolean checkingTiles;
	public boolean rotated;

	public int flagBits;

	public int[] transitions;

	public int[] values = new int[5];

	public int posX;
	public int posY;


	public int frameTime;
	public short imageCount;
	public short loopFrame;
	public boolean looping;
	boolean done;
	int partStart;
	int partEnd;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;

	public int[] extraData;

	int[] frameData;
	int[] frameBounds;
	public int[] frameInfo;

	public int[][] dataTable;



	public Sprite(TileMap sheet, int index){
		subscribers = new Vector(1);
		sources = new Vector(1);
		this.sheet = sheet;
		this.index = index;
		state = -1;

		//-- extra property data.
		int numEx;
		// The first entry of the extra row is the count, and that many values follow it, so a
		// count of zero or less leaves extraData null.
		if (this.sheet.animations[this.index][1] != null && (numEx = this.sheet.animations[this.index][1][0]) > 0){
			this.extraData = new int[numEx];
			System.arraycopy(this.sheet.animations[this.index][1], 1, this.extraData, 0, numEx);
		}

		//-- extract properties.
		this.flagBits = this.sheet.animations[this.index][0][2] & 0x0000ffff;
		this.dataIndex = this.sheet.animations[this.index][0][0] & 0x0000ffff;
		// If the first slot of the hit-shape row is null, dataTable is null rather than an empty
		// table.
		if ((dataTable = sheet.hitShapes[dataIndex])[0] == null) dataTable = null;
	}


	public final void releaseImages(){
		if (frameData == null) return;
		int imageIndex;
		// After two header ints, frameData holds triples whose third int carries the image index
		// in its low byte; stopping at length-2 keeps i+2 in range, so a length of 8 reads indices
		// 4 and 7.
		for (int i = 2, le = frameData.length - 2; i < le; i += 3){
			imageIndex = frameData[i + 2] & 0x000000ff;
			// The image is dropped only when its count reaches zero, so images still used by other
			// sprites stay loaded.
			if (sheet.images[imageIndex] != null && --sheet.imageRefCounts[imageIndex] == 0) sheet.images[imageIndex] = null;
		}
	}


	public final void setState(int state){
		// Re-entering the current state returns early, so reference counts and the listener call
		// happen only on a real change.
		if (this.state == state) return;

		// clear subscribers.
		for (int i = 0, le = subscribers.size(); i < le; i++) subscribers.elementAt(i);
		subscribers.removeAllElements();

		// remove this sprite from the subscriber list of sprites which this object is subscribing to.
		Sprite source;
		// Unhooks this sprite from each sprite it subscribed to; the sources vector itself is left
		// as is.
		for (int i = 0, le = sources.size(); i < le; i++) (source = (Sprite) sources.elementAt(i)).subscribers.removeElement(this);


		final int[] frameImageData;
		final SpriteListener spriteManager;
		int imageIndex;

		// frame data.
		this.state = state;
		// State s uses animation rows 2+2s for frame number and flags and 3+2s for transitions, so
		// state 1 reads rows 4 and 5.
		int props = sheet.animations[index][2 + (state << 1)][1];
		ticking = (props & 0x80000000) != 0;
		checkingTiles = (props & 0x40000000) != 0;
		rotated = (props & 0x20000000) != 0;
		short frameNo = (short) sheet.animations[index][2 + (state << 1)][0];
		// The old frame data is kept so its image counts can be decremented after the new ones are
		// incremented.
		frameImageData = frameData;
		// Each frame takes three consecutive hitShapes rows starting at 4, so frame 2 uses rows
		// 10, 11 and 12.
		frameData = sheet.hitShapes[dataIndex][4 + (frameNo << 1) + frameNo];
		frameInfo = sheet.hitShapes[dataIndex][4 + (frameNo << 1) + frameNo + 1];
		frameBounds = sheet.hitShapes[dataIndex][4 + (frameNo << 1) + frameNo + 2];
		int info = frameData[0];
		imageCount = (short) (((info >> 8) & 0xff) - 1);
		looping = (info & 0x1) == 1;
		loopFrame = looping ? imageCount : 0;
		int fr;
		fr = frameData[1];
		// The byte casts make the offsets signed, while width and height are masked as unsigned 0
		// to 255.
		offsetX = (byte) (fr >> 24);
		offsetY = (byte) (fr >> 16);
		width = (fr >> 8) & 0xff;
		height = fr & 0xff;
		frameTime = 0;
		fr = frameBounds[0];
		// The unsigned shift keeps partStart in 0 to 65535 even when the top bit is set.
		partStart = fr >>> 16;
		partEnd = fr & 0xffff;
		done = false;

		// increment ref count of new array, decrement image ref count of old array.
		for (int i = 2, le = frameData.length - 2; i < le; i += 3){
			imageIndex = frameData[i + 2] & 0x000000ff;
			// Images are loaded on demand only when their slot is empty.
			if (sheet.images[imageIndex] == null){
				try{ sheet.images[imageIndex] = Image.createImage(sheet.imagePaths[imageIndex]);  }catch (Exception e){}
			}
			sheet.imageRefCounts[imageIndex]++;
		}
		if (frameImageData != null){
			for (int i = 2, le = frameImageData.length - 2; i < le; i += 3){
				imageIndex = frameImageData[i + 2] & 0x000000ff;
				sheet.imageRefCounts[imageIndex]--;
			}
		}

		// hit criteria.
		transitions = sheet.animations[index][2 + (state << 1) + 1];

		spriteManager = sheet.spriteManager;
		// The listener is called last, so it sees the fully updated state, frame fields and
		// transitions.
		spriteManager.onStateChange(this);
	}
}
