/*
 * Drives the screens that CGameLogics2 runs as level 2. Each test loads a stage with open, feeds
 * keys with press and ticks, then reads back the stage number, the state of menu sprites found by
 * kind, or static fields of CGameLogics1 and CGameLogics2. The tests share the live game's statics
 * and the record store cof_gmstate, since MidletRunner loads this class into the running MIDlet.
 * That is why several tests first reset unlockedLevel, levelIndex or the store.
 */
package main;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The screens of CGameLogics2 (level 2), driven through keys and ticks. */
@RunWith(MidletRunner.class)
public class MenuTest extends GameTest {

	/**
	 * Removes the saved progress so that the next start reads nothing. The exception from a store
	 * that does not exist yet is swallowed, so this can be called at any time.
	 */
	static void forgetProgress() {
		try {
			RecordStore.deleteRecordStore("cof_gmstate");
		} catch (Exception e) {
		}
	}

	/**
	 * unlockedLevel is set after the load and before the confirm. The confirm from stage 1 must
	 * land on the main menu, stage 12.
	 */
	static void startMenu(int unlocked) {
		open(2, 1);
		CGameLogics2.unlockedLevel = unlocked;
		press(FIRE);
		assertEquals(12, stage());
	}

	@Test
	public void startShowsLanguagesAndReadsNoProgress() {
		// With the store gone, loading stage 3 replaces the preset 4 with 1 and resets slotTypes
		// to 72 followed by zeros. So the start screen reads progress as it loads and falls back
		// to defaults when nothing is saved.
		forgetProgress();
		CGameLogics2.unlockedLevel = 4;
		open(2, 3);
		assertEquals(3, stage());
		assertEquals(1, find(36).state);
		assertEquals(0, find(37).state);
		assertEquals(1, CGameLogics2.unlockedLevel);
		assertArrayEquals(new int[] {72, 0, 0, 0, 0}, CGameLogics1.slotTypes);
		assertNotNull(paint());
	}

	@Test
	public void languagePicksTheRowOfEveryLaterScreen() throws Exception {
		open(2, 3);
		// DOWN moves the selection from 0 to 1 and the highlight (state 1) from sprite 36 to 37.
		// After the confirm, the next screen's textLines equal row 1 of table /p, so the selection
		// picks the row.
		press(DOWN);
		assertEquals(1, CGameLogics2.selection);
		assertEquals(0, find(36).state);
		assertEquals(1, find(37).state);
		press(FIRE);
		assertEquals(2, stage());
		assertArrayEquals("the sound screen reads the English row", GameCanvas.loadTable("/p", 51)[1],
				(String[]) field(GameCanvas.currentLevel.spriteManager, "textLines"));
		// UP on a freshly loaded stage 3 leaves the selection on entry 0, with sprite 36
		// highlighted.
		open(2, 3);
		press(UP);
		assertEquals(0, CGameLogics2.selection);
		assertEquals(1, find(36).state);
	}

	@Test
	public void soundChoiceSetsMusicThenTitleThenMenu() {
		// On stage 2, DOWN alone clears musicOn. The confirm applies the choice to
		// MusicPlayer.enabled and goes to stage 1, whose confirm reaches stage 12.
		open(2, 2);
		press(DOWN);
		assertFalse(CGameLogics2.musicOn);
		assertEquals(1, find(41).state);
		assertEquals(0, find(40).state);
		press(UP);
		press(DOWN);
		press(FIRE);
		assertFalse(MusicPlayer.enabled);
		assertEquals(1, stage());
		press(FIRE);
		assertEquals(12, stage());
		open(2, 2);
		press(UP);
		assertEquals(1, find(40).state);
		press(FIRE);
		assertTrue(MusicPlayer.enabled);
	}

	@Test
	public void mainMenuMovesWithinItsSixEntriesAndActs() throws Exception {
		startMenu(1);
		// The menu cursor is clamped, not wrapped. UP at sprite 29 stays there, seven DOWNs stop
		// at 34 (the sixth entry), and four UPs from 34 reach 30.
		press(UP);
		assertEquals(1, find(29).state);
		for (int i = 0; i < 7; i++)
			press(DOWN);
		assertEquals(1, find(34).state);
		assertEquals(0, find(33).state);
		press(UP);
		press(UP);
		press(UP);
		press(UP);
		assertEquals(1, find(30).state);
		// Entry 30 acts only when unlockedLevel is above 1. With 2 it opens level select, stage
		// 14.
		press(FIRE);
		assertEquals("continue is ignored with only level 1", 12, stage());
		// Entry 31 toggles music, entry 32 opens stage 13 and returns on confirm, and entry 33
		// opens stage 10 and then 15 before returning.
		press(DOWN);
		confirmFlipsMusicTwice();
		press(DOWN);
		press(FIRE);
		assertEquals(13, stage());
		press(FIRE);
		assertEquals(12, stage());
		startMenu(2);
		press(DOWN);
		press(FIRE);
		assertEquals(14, stage());
		startMenu(1);
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(FIRE);
		assertEquals(10, stage());
		press(FIRE);
		assertEquals(15, stage());
		press(FIRE);
		assertEquals(12, stage());
		// The closing UPs and confirm start a new game: stage 4, with levelIndex set to 1.
		press(UP);
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals(4, stage());
		assertEquals(1, CGameLogics1.levelIndex);
	}

	@Test
	public void levelSelectListsOnlyUnlockedLevels() {
		// With 3 unlocked, level select makes entries 42 and 43 only and starts on 43, and DOWN
		// cannot pass it. Confirming 42 opens stage 5 with levelIndex 2, so 42 stands for level 2.
		startMenu(3);
		press(DOWN);
		press(FIRE);
		assertEquals(14, stage());
		assertNull(find(44));
		assertNull(find(45));
		assertEquals(1, find(43).state);
		press(DOWN);
		assertEquals(1, find(43).state);
		press(UP);
		assertEquals(1, find(42).state);
		assertEquals(0, find(43).state);
		press(FIRE);
		assertEquals(5, stage());
		assertEquals(2, CGameLogics1.levelIndex);
		// Enough UPs past the level entries reach sprite 46, which returns to the main menu.
		open(2, 14);
		press(UP);
		press(UP);
		press(UP);
		assertEquals(1, find(46).state);
		press(FIRE);
		assertEquals(12, stage());
	}

	@Test
	public void storyScrollsAndItsLabelOpensTheGameLevel() throws Exception {
		// The story's private cursor advances once per paint. Over 20 paints each, the tests
		// compare no key, UP held and DOWN held, and require slow < normal < fast.
		open(2, 4);
		SpriteListener story = GameCanvas.currentLevel.spriteManager;
		for (int i = 0; i < 20; i++)
			paint();
		int normal = (Integer) field(story, "cursor");
		open(2, 4);
		story = GameCanvas.currentLevel.spriteManager;
		GameCanvas.instance.keyPressed(UP);
		tick(1);
		for (int i = 0; i < 20; i++)
			paint();
		int slow = (Integer) field(story, "cursor");
		GameCanvas.instance.keyReleased(UP);
		GameCanvas.instance.keyPressed(DOWN);
		tick(2);
		int before = (Integer) field(story, "cursor");
		for (int i = 0; i < 20; i++)
			paint();
		int fast = (Integer) field(story, "cursor") - before;
		assertTrue(slow + " < " + normal + " < " + fast, slow < normal && normal < fast);
		// After 400 more paints the scroll has run out and scrollCountdown rests at -55.
		for (int i = 0; i < 400; i++)
			paint();
		assertEquals(-55, field(story, "scrollCountdown"));
		GameCanvas.instance.keyReleased(DOWN);
		tick(1);
		// The confirm creates label sprite 52. The level stays 2 while its frameTime climbs to
		// imageCount, and it switches to level 1, stage 1, only on the tick after that.
		press(FIRE);
		Sprite label = find(52);
		assertNotNull(label);
		paint();
		while (label.frameTime < label.imageCount)
			tick(1);
		assertEquals(2, GameCanvas.currentLevel.currentLevel);
		tick(1);
		assertEquals("the label's end opens the game level", 1, GameCanvas.currentLevel.currentLevel);
		assertEquals(1, stage());
		open(2, 11);
		press(FIRE);
		assertEquals(10, stage());
	}

	@Test
	public void secondConfirmOnAStoryOpensTheLevelAsOneDoes() {
		// A second confirm does not wait out the label. Within 40 ticks CGameLogics1 runs stage 2,
		// the level that story stage 5 belongs to.
		open(2, 5);
		press(FIRE);
		press(FIRE);
		for (int i = 0; i < 40 && GameCanvas.currentLevel.currentLevel == 2; i++)
			tick(1);
		assertTrue(GameCanvas.currentLevel.spriteManager instanceof CGameLogics1);
		assertEquals(2, stage());
	}

	@Test
	public void gameOverRetriesTheLevelPlayedOrLeaves() {
		// The retry uses levelIndex, set before the load. With 3, sprite 38 confirms to stage 6,
		// while sprite 39 leads to stage 1.
		CGameLogics1.levelIndex = 3;
		open(2, 9);
		assertEquals(1, find(38).state);
		press(FIRE);
		assertEquals(6, stage());
		open(2, 9);
		press(DOWN);
		assertEquals(1, find(39).state);
		press(FIRE);
		assertEquals(1, stage());
	}

	@Test
	public void progressIsSavedAndReadBackOnTheNextStart() {
		// saveState takes unlockedLevel from levelIndex and writes the slots, and the start screen
		// reads both back. A later save with levelIndex 2 leaves 3 stored. A save made with
		// gameWon set is not stored, so 5 never shows up.
		forgetProgress();
		CGameLogics2.unlockedLevel = 1;
		CGameLogics1.gameWon = false;
		CGameLogics1.levelIndex = 3;
		CGameLogics1.slotTypes[1] = 65;
		CGameLogics2.saveState();
		CGameLogics2.unlockedLevel = 1;
		CGameLogics1.slotTypes[1] = 0;
		open(2, 3);
		assertEquals(3, CGameLogics2.unlockedLevel);
		assertEquals(65, CGameLogics1.slotTypes[1]);
		CGameLogics1.levelIndex = 2;
		CGameLogics2.saveState();
		open(2, 3);
		assertEquals("an earlier level never lowers the progress", 3, CGameLogics2.unlockedLevel);
		CGameLogics1.gameWon = true;
		CGameLogics1.levelIndex = 5;
		CGameLogics2.saveState();
		CGameLogics1.gameWon = false;
		open(2, 3);
		assertEquals("no save once the cheat is used", 3, CGameLogics2.unlockedLevel);
	}

	@Test
	public void shortRecordFallsBackToLevelOne() throws Exception {
		// A 4-byte record is too short to be read, so the load keeps the defaults: level 1 and 72
		// in slot 0.
		forgetProgress();
		GameCanvas.openStore("cof_gmstate");
		GameCanvas.writeRecord(0, new byte[] {0, 0, 0, 3}, 0, 4);
		GameCanvas.closeStore();
		open(2, 3);
		assertEquals(1, CGameLogics2.unlockedLevel);
		assertEquals(72, CGameLogics1.slotTypes[0]);
	}

	@Test
	public void tablesHoldOneRowPerLanguage() {
		// The table holds one row per language, two in /o, with equal lengths. A missing resource
		// yields null instead of an exception.
		String[][] menu = GameCanvas.loadTable("/o", 51);
		assertEquals(2, menu.length);
		assertEquals("NEW GAME", menu[1][0]);
		assertEquals(menu[0].length, menu[1].length);
		assertNull(GameCanvas.loadTable("/missing", 51));
	}

	@Test
	public void exitEndsTheMidlet() {
		startMenu(1);
		// Five DOWNs from sprite 29 reach 34. endsMidlet reports the notifyDestroyed request that
		// its confirm makes, without letting the emulator end.
		for (int i = 0; i < 5; i++)
			press(DOWN);
		assertTrue(endsMidlet(new Runnable() {
			public void run() {
				press(FIRE);
			}
		}));
	}

	@Test
	public void shippedFilesLoad() {
		// All 15 stages of level 2 must load 10 script values, 53 animations and both tile images.
		// Level 1 loads 103 animations.
		for (int stage = 1; stage <= 15; stage++) {
			open(2, stage);
			assertEquals(10, GameCanvas.currentLevel.scripts.length);
			assertEquals(53, GameCanvas.currentLevel.animations.length);
			assertNotNull(GameCanvas.currentLevel.tileImages[0]);
			assertNotNull(GameCanvas.currentLevel.tileImages[1]);
		}
		CGameLogics1.levelIndex = 1;
		open(1, 1);
		assertEquals(103, GameCanvas.currentLevel.animations.length);
		// In {2, 0, mapRows}, 0 and mapRows are column 0 and column 1 at row 0, since 1 * mapRows
		// + 0 = mapRows.
		int[] list = CGameLogics1.player.dataTable[2];
		assertArrayEquals("offsets are linked as column * mapRows + row", new int[] {2, 0, GameCanvas.currentLevel.mapRows}, list);
	}
}
