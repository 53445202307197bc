/*
 * Runs every non-gameplay stage as a sprite listener. reset loads the text tables, the save
 * record, the music and the scrolling image for the current stage. keyPressed moves highlights or
 * calls changeLevel, while paintLayer and paintSprite draw text through drawText from the font
 * strips. The static selection, set to 0 or 1 on stage 3, is both the row read from every loaded
 * table and the font id passed to drawText. Progress is kept as one record in the "cof_gmstate"
 * store, written by saveState and read back on stage 3.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the menu, intro, story and level-select screens: loads each stage's text tables, draws
 * text from font strips and turns key presses into stage changes through changeLevel.
 */
public final class CGameLogics2 extends SpriteListener
{
	/**
	 * Viewport size read from scripts[0] and scripts[1] in reset; paintLayer and the text layout
	 * centre on it.
	 */
	private static int viewWidth;
	private static int viewHeight;
	public static int selection;
	/**
	 * Highest level reachable from level select; it is at least 1 after stage 3 loads the save.
	 */
	public static int unlockedLevel;
	public static boolean musicOn = true;
	/**
	 * Row of table /g for the current selection; only entry 0 is drawn, by sprite 52.
	 */
	private String[] hudLabels;
	private String[] textLines;
	private String[][] textPages;
	private Sprite[] slots;
	/**
	 * Shared cursor: the menu position on stages 9, 12 and 14, and the pixel counter of the text
	 * scroller on stages 4-8 and 11.
	 */
	private int cursor;
	/**
	 * Loop counter in reset for stage 14, and the pause counter between scrolled lines in
	 * paintLayer.
	 */
	private int scrollTimer;
	/**
	 * Ticks left before the next one-pixel scroll; -55 marks that every line has been drawn.
	 */
	private int scrollCountdown;
	/**
	 * Mutable scroller image; keyPressed sets it to null on confirm, which stops both the drawing
	 * and any further confirms.
	 */
	private Image levelImage;
	private static int scrollSpeed;

	/**
	 * Writes only when levelIndex passes the stored unlock level and the game is not won.
	 * unlockedLevel is raised before the store opens, so it rises in memory even if the open
	 * fails. The record is six ints, unlockedLevel then slotTypes[0..4] (24 bytes), in the same
	 * order stage 3 of reset reads them back.
	 */
	public static final void saveState()
	{
		if(CGameLogics1.gameWon) return;
		if(unlockedLevel >= CGameLogics1.levelIndex) return;
		unlockedLevel = CGameLogics1.levelIndex;
		try
		{
			GameCanvas.openStore("cof_gmstate");
		}
		catch(Exception ex) {return;}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10);
		DataOutputStream out = new DataOutputStream(baos);
		try
		{
			out.writeInt(unlockedLevel);
			out.writeInt(CGameLogics1.slotTypes[0]);
			out.writeInt(CGameLogics1.slotTypes[1]);
			out.writeInt(CGameLogics1.slotTypes[2]);
			out.writeInt(CGameLogics1.slotTypes[3]);
			out.writeInt(CGameLogics1.slotTypes[4]);
		}
		catch(Exception ex) {return;}
		byte record[] = baos.toByteArray();
		try
		{
			GameCanvas.writeRecord(0, record, 0, record.length);
			GameCanvas.closeStore();
		}
		catch(Exception ex) {return;}
	}

	public final void onTick(Sprite sprite) {}
	public final void onCollide(Sprite sprite1, Sprite sprite2) {}
	public final void onStillColliding(Sprite sprite1, Sprite sprite2) {}
	public final void onTileContact(Sprite sprite, int tileIndex, short tile) {}
	public final void onStateChange(Sprite sprite) {}
	/**
	 * Sprite 52 is the confirm marker spawned on stages 4-8; when its animation ends it switches
	 * using the values keyPressed stored, e.g. stage 5 gives changeLevel(1, 2).
	 */
	public final void onAnimationEnd(Sprite sprite)
	{
		switch(sprite.index)
		{
			case 52:
				GameCanvas.changeLevel(sprite.values[0], sprite.values[1]);
				break;
		}
	}

	/**
	 * Collects the menu entry sprites into six fixed slots as they are created, so later stages
	 * can respawn them or move the highlight. Each slot accepts either of two sprite indices; slot
	 * 5 accepts only 34.
	 */
	public final void onCreate(Sprite sprite)
	{
		if(slots == null) slots = new Sprite[6];
		switch(sprite.index)
		{
			case 29:
			case 46:
				slots[0] = sprite;
				break;
			case 30:
			case 42:
				slots[1] = sprite;
				break;
			case 31:
			case 43:
				slots[2] = sprite;
				break;
			case 32:
			case 44:
				slots[3] = sprite;
				break;
			case 33:
			case 45:
				slots[4] = sprite;
				break;
			case 34:
				slots[5] = sprite;
				break;
		}
	}

	public final void paintSprite(Sprite sprite, Graphics g)
	{
		switch(sprite.index)
		{
			case 29:
			case 30:
			case 32:
			case 33:
			case 34:
			case 35:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
				drawText(g, textLines[sprite.extraData[0]], sprite.posX, sprite.posY, 1, 6, selection);
				break;
			case 31:
				drawText(g, textLines[sprite.extraData[0] + (musicOn ? 0 : 1)], sprite.posX, sprite.posY, 1, 6, selection);
				break;
			case 36:
				drawText(g, textLines[0], sprite.posX, sprite.posY, 1, 6, 0);
				break;
			case 37:
				drawText(g, textLines[1], sprite.posX, sprite.posY, 1, 6, 1);
				break;
			case 52:
				drawText(g, hudLabels[0], sprite.posX, sprite.posY, 1, 6, selection);
				break;
		}
	}

	/**
	 * Prepares the stage in currentLevel.currentStage: view and fonts first, then a stage-specific
	 * load, then hudLabels, then the scroller image for stages 4-8, which needs the textPages
	 * loaded by the first switch.
	 */
	public final void reset()
	{
		viewWidth = GameCanvas.currentLevel.scripts[0];
		viewHeight = GameCanvas.currentLevel.scripts[1];
		// Centres the view: with a 240-wide screen and scripts[0] of 176, the view starts at x =
		// 32.
		GameCanvas.setViewport((GameCanvas.screenWidth - viewWidth) / 2, (GameCanvas.screenHeight - viewHeight) / 2, viewWidth, viewHeight);
		GameCanvas.createBuffer(0, 0, viewWidth, viewHeight);
		GameCanvas.redrawBuffer();
		try
		{
			GameCanvas.loadImage("fontrus.png", GameCanvas.currentLevel.scripts[2], GameCanvas.currentLevel.scripts[3]);
			GameCanvas.loadImage("fonteng.png", GameCanvas.currentLevel.scripts[4], GameCanvas.currentLevel.scripts[5]);
		}
		catch(Exception ex) {}
		switch(GameCanvas.currentLevel.currentStage)
		{
			case 1:
				MusicPlayer.playMidi("/intro", true);
				break;
			case 2:
				textLines = GameCanvas.loadTable("/p", 51)[selection];
				break;
			case 3:
				textLines = GameCanvas.loadTable("/h", 51)[0];
				try
				{
					GameCanvas.openStore("cof_gmstate");
					// Reads the save in the order saveState writes it; any failure, including a
					// missing record, falls back to the defaults below.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.readRecord(0)));
					unlockedLevel = in.readInt();
					CGameLogics1.slotTypes[0] = in.readInt();
					CGameLogics1.slotTypes[1] = in.readInt();
					CGameLogics1.slotTypes[2] = in.readInt();
					CGameLogics1.slotTypes[3] = in.readInt();
					CGameLogics1.slotTypes[4] = in.readInt();
				}
				catch(Exception ex)
				{
					unlockedLevel = 1;
					CGameLogics1.slotTypes[0] = 72;
					CGameLogics1.slotTypes[1] = 0;
					CGameLogics1.slotTypes[2] = 0;
					CGameLogics1.slotTypes[3] = 0;
					CGameLogics1.slotTypes[4] = 0;
				}
				finally
				{
					try {GameCanvas.closeStore();} catch(Exception ex) {}
				}
				// Raises a stored 0 or negative value to 1 so the level-select range
				// 0..unlockedLevel-1 is never empty.
				if(unlockedLevel < 1) unlockedLevel = 1;
				break;
			case 4:
				textPages = GameCanvas.loadTable("/i", 51);
				break;
			case 5:
				textPages = GameCanvas.loadTable("/j", 51);
				break;
			case 6:
				textPages = GameCanvas.loadTable("/k", 51);
				break;
			case 7:
				textPages = GameCanvas.loadTable("/l", 51);
				break;
			case 8:
				textPages = GameCanvas.loadTable("/m", 51);
				break;
			case 9:
				MusicPlayer.playMidi("/gameover", true);
				textPages = GameCanvas.loadTable("/e", 51);
				textLines = textPages[selection];
				break;
			case 10:
				textLines = GameCanvas.loadTable("/a", 51)[selection];
				break;
			case 11:
				textPages = GameCanvas.loadTable("/c", 51);
				MusicPlayer.playMidi("/intro", true);
				textLines = textPages[selection];
				// The image is scripts[7] wide and one glyph row taller than scripts[8], using the
				// low byte of tileFlags for the chosen font; that extra strip is where paintLayer
				// draws each new line out of sight.
				levelImage = Image.createImage(GameCanvas.currentLevel.scripts[7], GameCanvas.currentLevel.scripts[8] + (GameCanvas.currentLevel.tileFlags[selection] & 0xFF));
				levelImage.getGraphics().setColor(0);
				levelImage.getGraphics().fillRect(0, 0, levelImage.getWidth(), levelImage.getHeight());
				break;
			case 12:
				textPages = GameCanvas.loadTable("/o", 51);
				textLines = textPages[selection];
				break;
			case 13:
				textLines = GameCanvas.loadTable("/f", 51)[selection];
				break;
			case 14:
				textLines = GameCanvas.loadTable("/b", 51)[selection];
				// Slots above the unlocked count are removed and the cursor starts on the highest
				// unlocked entry; with unlockedLevel 3, slots 3 and 4 go and slot 2 is
				// highlighted.
				cursor = unlockedLevel - 1;
				for(scrollTimer = unlockedLevel; scrollTimer < 5; ++scrollTimer)
					GameCanvas.removeSprite(slots[scrollTimer]);
				slots[cursor].setState(1);
				break;
			case 15:
				textLines = GameCanvas.loadTable("/n", 51)[selection];
				break;
		}
		// Loaded for every stage after the first switch, using the selection current at this
		// reset.
		hudLabels = GameCanvas.loadTable("/g", 51)[selection];
		switch(GameCanvas.currentLevel.currentStage)
		{
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				MusicPlayer.playMidi("/bwlevels", true);
				textLines = textPages[selection];
				levelImage = Image.createImage(GameCanvas.currentLevel.scripts[7], GameCanvas.currentLevel.scripts[8] + (GameCanvas.currentLevel.tileFlags[selection] & 0xFF));
				levelImage.getGraphics().setColor(0);
				levelImage.getGraphics().fillRect(0, 0, levelImage.getWidth(), levelImage.getHeight());
				break;
		}
	}

	/**
	 * Frees the two font images loaded by reset, then the level.
	 */
	public final void release()
	{
		GameCanvas.releaseImage(0);
		GameCanvas.releaseImage(1);
		GameCanvas.unloadLevel();
	}

	/**
	 * Keys 5, 15 and 22 confirm on every stage; keys 1 or 12 lower a choice and keys 2 or 18 raise
	 * it. changeLevel's second argument lines up with the stage numbers handled in reset.
	 */
	public final void keyPressed(int key)
	{
		Sprite go;
		switch(GameCanvas.currentLevel.currentStage)
		{
			case 1:
				if(key == 5 || key == 15 || key == 22)
					GameCanvas.changeLevel(2, 12);
				break;
			case 2:
				if(key == 1 || key == 12)
				{
					// The highlight moves by messaging both option sprites: 0 to the one left, 1
					// to the one chosen.
					musicOn = true;
					GameCanvas.sendSpriteMessage(41, 0);
					GameCanvas.sendSpriteMessage(40, 1);
				}
				else if(key == 2 || key == 18)
				{
					musicOn = false;
					GameCanvas.sendSpriteMessage(40, 0);
					GameCanvas.sendSpriteMessage(41, 1);
				}
				else if(key == 5 || key == 15 || key == 22)
				{
					// The music choice reaches MusicPlayer only on confirm.
					MusicPlayer.enabled = musicOn;
					GameCanvas.changeLevel(2, 1);
				}
				break;
			case 3:
				if(key == 1 || key == 12)
				{
					GameCanvas.sendSpriteMessage(37, 0);
					GameCanvas.sendSpriteMessage(36, 1);
					selection = 0;
				}
				else if(key == 2 || key == 18)
				{
					GameCanvas.sendSpriteMessage(36, 0);
					GameCanvas.sendSpriteMessage(37, 1);
					selection = 1;
				}
				else if(key == 5 || key == 15 || key == 22)
					GameCanvas.changeLevel(2, 2);
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Clearing levelImage makes only the first confirm spawn sprite 52 and stops the
				// scroller; the stage change waits for that sprite's animation to end.
				if((key == 5 || key == 15 || key == 22) && levelImage != null)
				{
					MusicPlayer.stopMusic();
					go = GameCanvas.createSprite(52, viewWidth >> 1, GameCanvas.currentLevel.scripts[6] - (levelImage.getHeight() >> 1));
					go.values[0] = 1;
					go.values[1] = GameCanvas.currentLevel.currentStage - 3;
					levelImage = null;
				}
				break;
			case 9:
				if(key == 1 || key == 12)
				{
					cursor = 0;
					GameCanvas.sendSpriteMessage(39, 0);
					GameCanvas.sendSpriteMessage(38, 1);
				}
				else if(key == 2 || key == 18)
				{
					cursor = 1;
					GameCanvas.sendSpriteMessage(38, 0);
					GameCanvas.sendSpriteMessage(39, 1);
				}
				else if(key == 5 || key == 15 || key == 22)
					switch(cursor)
					{
						// Cursor 0 replays the current level's story stage, so levelIndex 2 gives
						// stage 5; any other value returns to stage 1.
						default:
							GameCanvas.changeLevel(2, 1);
							break;
						case 0:
							GameCanvas.changeLevel(2, 4 + CGameLogics1.levelIndex - 1);
							break;
					}
				break;
			case 10:
				if(key == 5 || key == 15 || key == 22)
					GameCanvas.changeLevel(2, 15);
				break;
			case 11:
				if(key == 5 || key == 15 || key == 22)
					GameCanvas.changeLevel(2, 10);
				break;
			case 12:
				if(key == 1 || key == 12)
				{
					// Six main-menu entries: the cursor is clamped to 0..5, and the old entry gets
					// state 0 before the new one gets state 1.
					slots[cursor].setState(0);
					--cursor;
					if(cursor < 0)
						cursor = 0;
					slots[cursor].setState(1);
				}
				else if(key == 2 || key == 18)
				{
					slots[cursor].setState(0);
					++cursor;
					if(cursor > 5)
						cursor = 5;
					slots[cursor].setState(1);
				}
				else if(key == 5 || key == 15 || key == 22)
					switch(cursor)
					{
						case 0:
							MusicPlayer.stopMusic();
							CGameLogics1.levelIndex = 1;
							GameCanvas.changeLevel(2, 4);
							break;
						case 1:
							// Level select opens only once a level past the first is unlocked.
							if(unlockedLevel > 1)
								GameCanvas.changeLevel(2, 14);
							break;
						case 2:
							// Toggles music and writes it to MusicPlayer in one step, starting or
							// stopping the intro tune at once.
							MusicPlayer.enabled = musicOn = !musicOn;
							if(musicOn)
								MusicPlayer.playMidi("/intro", true);
							else
								MusicPlayer.stopMusic();
							break;
						case 3:
							GameCanvas.changeLevel(2, 13);
							break;
						case 4:
							GameCanvas.changeLevel(2, 10);
							break;
						case 5:
							GameCanvas.exit();
							break;
					}
				break;
			case 13:
			case 15:
				if(key == 5 || key == 15 || key == 22)
					if(CGameLogics1.levelIndex > 5)
					{
						CGameLogics1.levelIndex = 0;
						GameCanvas.changeLevel(2, 1);
					}
					else
						GameCanvas.changeLevel(2, 12);
				break;
			case 14:
				if(key == 1 || key == 12)
				{
					slots[cursor].setState(0);
					--cursor;
					if(cursor < 0) cursor = 0;
					slots[cursor].setState(1);
				}
				else if(key == 2 || key == 18)
				{
					slots[cursor].setState(0);
					++cursor;
					// The cursor stays within the unlocked entries 0..unlockedLevel-1, matching
					// the slots reset kept.
					if(cursor > unlockedLevel - 1)
						cursor = unlockedLevel - 1;
					slots[cursor].setState(1);
				}
				else if(key == 5 || key == 15 || key == 22)
					switch(cursor)
					{
						// Entry 0 returns to the menu; entry k starts level k+1 at its story
						// stage, so cursor 2 sets levelIndex 3 and goes to stage 6.
						default:
							MusicPlayer.stopMusic();
							CGameLogics1.levelIndex = cursor + 1;
							GameCanvas.changeLevel(2, 4 + CGameLogics1.levelIndex - 1);
							break;
						case 0:
							GameCanvas.changeLevel(2, 12);
							break;
					}
				break;
		}
	}

	public final void keyReleased(int key) {}
	public final void onAppEvent(int event) {}

	public final void paintLayer(Graphics g)
	{
		int imageWidth;
		int imageHeight;
		int imageOffset;
		Graphics ig;
		// Adopts a taller canvas height when the display grows and re-centres the viewport on it.
		if(GameCanvas.screenHeight < GameCanvas.instance.getHeight())
		{
			GameCanvas.screenWidth = GameCanvas.instance.getWidth();
			GameCanvas.screenHeight = GameCanvas.instance.getHeight();
			GameCanvas.setViewport((GameCanvas.screenWidth - viewWidth) / 2, (GameCanvas.screenHeight - viewHeight) / 2, viewWidth, viewHeight);
		}
		switch(GameCanvas.currentLevel.currentStage)
		{
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
				if(levelImage != null)
				{
					imageWidth = levelImage.getWidth();
					imageHeight = levelImage.getHeight();
					imageOffset = GameCanvas.currentLevel.tileFlags[selection] & 0xFF;
					// The image top sits at twice cameraY plus viewHeight minus scripts[6]; the
					// clip leaves off the bottom strip of imageOffset rows, where the next line is
					// drawn unseen.
					g.setClip(0, (GameCanvas.currentLevel.cameraY << 1) + viewHeight - GameCanvas.currentLevel.scripts[6], viewWidth, imageHeight - imageOffset);
					g.drawImage(levelImage, viewWidth >> 1, (GameCanvas.currentLevel.cameraY << 1) + viewHeight - GameCanvas.currentLevel.scripts[6], Graphics.HCENTER | Graphics.TOP);
					if(scrollCountdown != -55)
					{
						// The scroll delay comes from eventFlags at the same indices keyPressed
						// uses: 7 ticks, 0 (every tick), or 3 by default.
						if(eventFlags[1] || eventFlags[12])
							scrollSpeed = 7;
						else if(eventFlags[2] || eventFlags[18])
							scrollSpeed = 0;
						else
							scrollSpeed = 3;
						--scrollCountdown;
						if(scrollCountdown < 0)
						{
							scrollCountdown = scrollSpeed;
							ig = levelImage.getGraphics();
							ig.setClip(0, 0, imageWidth, imageHeight);
							// Drawing the image onto itself one pixel higher scrolls its content
							// up by one row.
							ig.drawImage(levelImage, 0, -1, Graphics.LEFT | Graphics.TOP);
							if(cursor % imageOffset == 0)
							{
								ig.setColor(0);
								ig.fillRect(0, imageHeight - imageOffset, imageWidth, imageOffset);
								// hold the scroll for a few frames before the next line is drawn
								--scrollTimer;
								// The return skips ++cursor, so the same boundary repeats on each
								// step; from scrollTimer 3 it repeats three times before the line
								// is drawn.
								if(scrollTimer >= 0)
									return;
								scrollTimer = 3;
								if(cursor / imageOffset < textLines.length - 1)
									drawText(ig, textLines[1 + cursor / imageOffset], imageWidth >> 1, GameCanvas.screenHeight - (imageHeight - imageOffset), 1, 2, selection);
								else
									scrollCountdown = -55;
							}
							++cursor;
						}
					}
				}
				break;
			case 10:
				drawLines(g, textLines, 1, viewWidth >> 1, viewHeight >> 1, 1, 3, 6, selection);
				break;
			case 13:
				drawLines(g, textLines, 1, viewWidth >> 1, GameCanvas.currentLevel.scripts[6], 1, 3, 6, selection);
				break;
			case 15:
				drawLines(g, textLines, 1, viewWidth >> 1, (viewHeight >> 1) + GameCanvas.currentLevel.scripts[9], 1, 4, 6, 1);
				break;
		}
	}

	/**
	 * Draws lines from startIndex, length-1 of them, as a block centred on centerY with rows
	 * rawHeight + padding apart. Because drawText flips y, the largest y is highest on screen, so
	 * lines[startIndex] is the top row. Example: four strings, glyph height 8 and padding 3 give
	 * rows 11 apart and a 22-high block, so centerY drops by 11. Null lines draw nothing.
	 */
	private static void drawLines(Graphics g, String[] lines, int startIndex, int centerX, int centerY, int lineGap, int padding, int offsetY, int fontId)
	{
		if(lines == null) return;
		int count = lines.length - 1;
		int rawHeight = GameCanvas.currentLevel.tileFlags[fontId] & 0xFF;
		int totalHeight = rawHeight + padding;
		int blockHeight = count * totalHeight - totalHeight;
		centerY -= blockHeight >> 1;
		for(int i = count - 1; i >= 0; --i)
			drawText(g, lines[count - 1 - i + startIndex], centerX, centerY + i * totalHeight, 1, 6, fontId);
	}

	/**
	 * Glyphs come from the strip tileImages[fontId]; bits 8-15 of tileFlags[fontId] give the width
	 * and the low byte gives the height. After the flip, bit 2 of align centres horizontally, bit
	 * 8 right-aligns without spacing and bit 4 centres vertically. For "AB" with width 8, spacing
	 * 1, height 8 and align 6, x moves left by 9 and y up by 4.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int spacing, int align, int fontId)
	{
		int drawX = 0;
		int length = text.length();
		int charWidth = GameCanvas.currentLevel.tileFlags[fontId] >> 8 & 0xFF;
		int charHeight = GameCanvas.currentLevel.tileFlags[fontId] & 0xFF;
		y = GameCanvas.screenHeight - y;
		if((align & 2) != 0) x -= text.length() * (charWidth + spacing) >> 1;
		else if((align & 8) != 0) x -= text.length() * charWidth;
		if((align & 4) != 0) y -= charHeight >> 1;
		for(int i = 0; i < length; ++i)
		{
			char c = text.charAt(i);
			// Spaces only advance the pen.
			if(c == ' ')
				drawX += charWidth + spacing;
			else
			{
				// position of the glyph within the font strip
				int index = 0;
				switch(fontId)
				{
					case 0:
						index = "ABVGDEWZIKLMNOPRSTUFHCXQY[{~&}^*#-:.28".indexOf(c);
						break;
					case 1:
						index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ*#-:.28@".indexOf(c);
						break;
				}
				// Each glyph is clipped to one cell while the strip is shifted left by its offset.
				// A character missing from the strip gives -1, which shifts the strip right past
				// the clip, so the cell stays blank but the pen still advances.
				index *= charWidth;
				g.setClip(drawX + x, y, charWidth, charHeight);
				g.drawImage(GameCanvas.currentLevel.tileImages[fontId], drawX + x - index, y, Graphics.LEFT | Graphics.TOP);
				drawX += charWidth + spacing;
			}
		}
	}
}
