package main;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The game of CGameLogics1 (level 1) across its five maps, driven through keys and ticks. */
@RunWith(MidletRunner.class)
public class PlayTest extends GameTest {

	static Sprite player() {
		return CGameLogics1.player;
	}

	static void play(int level) {
		CGameLogics1.levelIndex = level;
		open(1, level);
	}

	/** Puts the player on the floor of a column, as if it had walked there. */
	static void stand(int col) {
		player().posX = col * 16;
		player().posY = 32;
		tick(1);
	}

	static void hold(int key, int ticks) {
		GameCanvas.instance.keyPressed(key);
		tick(ticks);
		GameCanvas.instance.keyReleased(key);
		tick(1);
	}

	static boolean solid(int col, int row) {
		return (GameCanvas.currentLevel.tiles[col * GameCanvas.currentLevel.mapRows + row] & 0xFF) != 0;
	}

	/** A shot of the player's, as the weapons make them, just beside the target and flying at it. */
	static void shoot(int kind, Sprite target) {
		Sprite shot = GameCanvas.createSprite(kind, target.posX - 8, target.posY);
		shot.setState(1);
	}

	@Before
	public void fresh() {
		GameCanvas.random.setSeed(7);
		CGameLogics1.gameWon = false;
		CGameLogics1.slotTypes = new int[5];
	}

	@Test
	public void playerWalksFallsJumpsAndIsStoppedByTiles() {
		play(1);
		int x = player().posX;
		hold(RIGHT, 4);
		assertEquals(x + 16, player().posX);
		assertEquals(7, player().state);
		stand(15);
		int view = GameCanvas.currentLevel.lastScrollX;
		hold(RIGHT, 20);
		assertEquals("the gate's wall stops the walk", 17 * 16, player().posX);
		assertTrue("the view follows", GameCanvas.currentLevel.lastScrollX > view);
		press(UP);
		int top = 32;
		for (int i = 0; i < 20; i++) {
			tick(1);
			top = Math.max(top, player().posY);
		}
		assertEquals("the arc rises two tiles", 64, top);
		assertEquals(32, player().posY);
		assertEquals(7, player().state);
		player().posY = 96;
		hold(LEFT, 2);
		assertEquals("walking off into the air falls", 4, player().state);
		tick(20);
		assertEquals(32, player().posY);
		assertEquals(6, player().state);
		player().posY = 160;
		press(UP);
		top = 0;
		for (int i = 0; i < 10; i++) {
			tick(1);
			top = Math.max(top, player().posY);
		}
		assertEquals("the ceiling ends the arc", 176, top);
		assertEquals(4, player().state);
	}

	@Test
	public void weaponsFireStrikeFillSlotsAndCycle() {
		play(5);
		stand(2);
		hold(RIGHT, 1);
		press(FIRE);
		assertEquals(3, player().state);
		assertEquals(3, find(72).state);
		tick(5);
		Sprite shot = find(73);
		assertNotNull("the attack's end fires slot 0's shot", shot);
		assertEquals(7, player().state);
		int x = shot.posX;
		tick(1);
		assertEquals(x + 8, shot.posX);
		for (int i = 0; i < 40 && find(73) != null; i++)
			tick(1);
		assertNull("the wall stops the shot", find(73));
		assertTrue(shot.posX > 19 * 16 - 16 && shot.posX < 20 * 16);
		play(1);
		stand(14);
		GameCanvas.createSprite(64, player().posX + 16, 32).setState(14);
		tick(2);
		assertArrayEquals(new int[] {72, 0, 64, 0, 0}, CGameLogics1.slotTypes);
		assertNull(find(72));
		assertNotNull(find(64));
		press(FIRE);
		tick(6);
		assertEquals("the melee weapon felled both targets beside the player", 2, CGameLogics1.score);
		assertEquals(7, player().state);
		GameCanvas.createSprite(60, player().posX, 32).setState(14);
		tick(2);
		assertEquals(60, CGameLogics1.slotTypes[4]);
		assertNotNull(find(60));
		press(POUND);
		assertNotNull("# wraps from slot 4 to slot 0", find(72));
		press(POUND);
		assertNotNull("# skips the empty slot 1", find(64));
		press(STAR);
		assertNotNull(find(72));
		press(STAR);
		assertNotNull("* wraps from slot 0 to slot 4", find(60));
	}
}
