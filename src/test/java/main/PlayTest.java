/*
 * Plays level 1, CGameLogics1, across its five maps. play sets levelIndex and loads a map, and
 * stand places the player and view. Keys and ticks then drive walking, weapons, enemies, bosses,
 * health, switches, lifts and exits, which the tests check through sprite states, pixel positions
 * and the tile array. fresh reseeds GameCanvas.random and clears gameWon and slotTypes before each
 * test, so the random choices repeat. Fights set gameWon to keep the player standing and clear it
 * before walking out.
 */
package main;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** The game of CGameLogics1 (level 1) across its five maps, driven through keys and ticks. */
@RunWith(MidletRunner.class)
public class PlayTest extends GameTest {

	static Sprite player() {
		return CGameLogics1.player;
	}

	/**
	 * levelIndex is set before the load, and the same number is passed as the stage, so the map
	 * loaded and the index kept agree.
	 */
	static void play(int level) {
		CGameLogics1.levelIndex = level;
		open(1, level);
	}

	/** Puts the player on the floor of a column, and the view on it, as if it had walked there. */
	static void stand(int col) {
		// A column is 16 pixels wide, so column 15 is x 240, and y 32 is the floor these tests
		// use. The view is offset by half of scripts[0] and scripts[1] so that the player sits
		// mid-view.
		player().posX = col * 16;
		player().posY = 32;
		GameCanvas.moveView(player().posX - GameCanvas.currentLevel.scripts[0] / 2, player().posY - GameCanvas.currentLevel.scripts[1] / 2);
		// One tick lets the logic react to the new position before the test acts.
		tick(1);
	}

	static boolean solid(int col, int row) {
		// Tiles are stored column by column; column 18, row 2 is at 18 * mapRows + 2. A cell is
		// solid when its low byte is non-zero.
		return (GameCanvas.currentLevel.tiles[col * GameCanvas.currentLevel.mapRows + row] & 0xFF) != 0;
	}

	/** A shot of the player's, as the weapons make them, just beside the target and flying at it. */
	static void shoot(int kind, Sprite target) {
		// The shot starts 8 pixels left of the target and, given state 1, moves into it on the
		// next tick, since shots move 8 pixels a tick.
		Sprite shot = GameCanvas.createSprite(kind, target.posX - 8, target.posY);
		shot.setState(1);
	}

	@Before
	public void fresh() {
		// Seed 7 makes enemy choices repeat between runs, and the fresh zeroed slotTypes drops any
		// weapon a previous test took.
		GameCanvas.random.setSeed(7);
		CGameLogics1.gameWon = false;
		CGameLogics1.slotTypes = new int[5];
	}

	@Test
	public void playerWalksFallsJumpsAndIsStoppedByTiles() {
		play(1);
		int x = player().posX;
		// Four ticks of RIGHT move one tile, 16 pixels, and end in state 7. From column 15 the
		// walk stops at x 272 (column 17), while lastScrollX grows.
		hold(RIGHT, 4);
		assertEquals(x + 16, player().posX);
		assertEquals(7, player().state);
		stand(15);
		int view = GameCanvas.currentLevel.lastScrollX;
		hold(RIGHT, 20);
		assertEquals("the gate's wall stops the walk", 17 * 16, player().posX);
		assertTrue("the view follows", GameCanvas.currentLevel.lastScrollX > view);
		// y grows upward. The jump from the floor at 32 peaks at 64, two tiles, and lands back at
		// 32 in state 7 within 20 ticks.
		press(UP);
		int top = 32;
		for (int i = 0; i < 20; i++) {
			tick(1);
			top = Math.max(top, player().posY);
		}
		assertEquals("the arc rises two tiles", 64, top);
		assertEquals(32, player().posY);
		assertEquals(7, player().state);
		// On map 5, the arc from column 15 lands at 48, on a step one tile up. Walking on past its
		// edge gives state 5 within three ticks, and eight more reach 32.
		play(5);
		stand(14);
		hold(RIGHT, 1);
		press(UP);
		tick(16);
		assertEquals("the arc lands on the step", 48, player().posY);
		assertEquals(7, player().state);
		GameCanvas.instance.keyPressed(RIGHT);
		tick(3);
		assertEquals("walking off the step's edge falls", 5, player().state);
		GameCanvas.instance.keyReleased(RIGHT);
		tick(8);
		assertEquals(32, player().posY);
		assertEquals(7, player().state);
		// A jump from y 160 is cut at 176, one tile up, by the ceiling, and the player is falling
		// (state 5) ten ticks later.
		player().posY = 160;
		press(UP);
		top = 0;
		for (int i = 0; i < 10; i++) {
			tick(1);
			top = Math.max(top, player().posY);
		}
		assertEquals("the ceiling ends the arc", 176, top);
		assertEquals(5, player().state);
	}

	@Test
	public void weaponsFireStrikeFillSlotsAndCycle() {
		// With slot 0's 72, FIRE puts both the player and 72 in state 3. Five ticks later the
		// attack ends in state 7 with shot 73 created, which then moves 8 pixels a tick until the
		// step removes it before x 256.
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
		assertTrue("stopped by the step at column 16", shot.posX >= 14 * 16 && shot.posX < 16 * 16);
		play(1);
		stand(14);
		// A sprite 64 in state 14 one tile ahead is taken within two ticks into slot 2 and
		// replaces 72 as the shown weapon. One strike then fells both targets beside the player,
		// giving score 2.
		GameCanvas.createSprite(64, player().posX + 16, 32).setState(14);
		tick(2);
		assertArrayEquals(new int[] {72, 0, 64, 0, 0}, CGameLogics1.slotTypes);
		assertNull(find(72));
		assertNotNull(find(64));
		press(FIRE);
		tick(6);
		assertEquals("the melee weapon felled both targets beside the player", 2, CGameLogics1.score);
		assertEquals(7, player().state);
		// 60 goes to slot 4 and becomes current. # steps forward over empty slots and wraps from 4
		// to 0; * steps back, from 2 over 1 to 0, then wraps to 4.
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

	@Test
	public void enemiesWalkPauseTurnAttackAndDie() {
		// kind, what its attack makes, a paused state, the death states
		int[][] enemies = {{50, 51, 6, 2, 3}, {52, 53, 6, 4, 5}, {54, 55, 4, 2, 3}, {57, 79, 4, 2, 3}, {58, 74, 2, 6, 7}};
		// Each kind is watched for up to 600 ticks until it has moved, turned, reached its paused
		// state and created its attack sprite. Shots of kind 73 then follow until it reaches
		// either death state with extraData[0] at 0 or below.
		for (int[] e : enemies) {
			play(5);
			CGameLogics1.gameWon = true; // the cheat keeps the player standing while it is shot at
			stand(12);
			Sprite enemy = GameCanvas.createSprite(e[0], 13 * 16, 32);
			int start = enemy.posX;
			boolean moved = false, turned = false, paused = false, attacked = false;
			for (int i = 0; i < 600 && !(moved && turned && paused && attacked); i++) {
				int state = enemy.state;
				tick(1);
				moved |= enemy.posX != start;
				// A turn is a swap between states 0 and 1 across one tick, the only pairs that sum
				// to 1.
				turned |= state + enemy.state == 1;
				paused |= enemy.state == e[2];
				attacked |= find(e[1]) != null;
			}
			assertTrue(e[0] + " walks, turns, pauses and attacks", moved && turned && paused && attacked);
			for (int i = 0; i < 20 && enemy.state != e[3] && enemy.state != e[4]; i++) {
				shoot(73, enemy);
				tick(3);
			}
			assertTrue(e[0] + " dies", enemy.state == e[3] || enemy.state == e[4]);
			assertTrue(enemy.extraData[0] <= 0);
		}
	}

	static void killWith(int kind, Sprite boss, int... deaths) {
		// The death check comes before each shot, so a boss already down takes no more. After 40
		// rounds of a shot and four ticks, the test fails, naming the kind and state.
		for (int i = 0; i < 40; i++) {
			for (int death : deaths)
				if (boss.state == death)
					return;
			shoot(kind, boss);
			tick(4);
		}
		fail(boss.index + " still stands in state " + boss.state);
	}

	/** Walks right from the column before the exit until the level changes. */
	static void walkOut(int exitCol) {
		// Eight ticks of RIGHT cover about two tiles at 16 pixels per four ticks, past the exit
		// column.
		stand(exitCol - 1);
		hold(RIGHT, 8);
	}

	@Test
	public void bossesDropTheirWeaponsAndOpenTheirExits() {
		play(3);
		CGameLogics1.gameWon = true;
		stand(38);
		Sprite boss = find(75);
		// Boss 75 dies in state 8 or 9. Sprite 100 then clears cell (54, 2) at once, and seven
		// ticks later 60 lies in state 14, ready to be taken.
		killWith(61, boss, 8, 9);
		assertEquals(1, find(100).state);
		assertFalse("100 opens at once", solid(54, 2));
		tick(7);
		assertEquals("75 drops 60", 14, find(60).state);
		CGameLogics1.gameWon = false;
		// Leaving map 3 switches to level 2 at stage 7 and sets levelIndex to 4.
		walkOut(54);
		assertEquals(2, GameCanvas.currentLevel.currentLevel);
		assertEquals("the story of level 4", 7, stage());
		assertEquals(4, CGameLogics1.levelIndex);

		play(4);
		CGameLogics1.gameWon = true;
		boss = find(49);
		stand(boss.posX / 16 - 2);
		// Boss 49's door cell (47, 2) stays solid until seven ticks after the kill, when 65 drops
		// and 81 opens. Seven more ticks clear it.
		killWith(61, boss, 10, 11);
		assertTrue(solid(47, 2));
		tick(7);
		assertEquals("49 drops 65", 14, find(65).state);
		assertEquals(1, find(81).state);
		tick(7);
		assertFalse(solid(47, 2));
		CGameLogics1.gameWon = false;
		walkOut(47);
		assertEquals("the story of level 5", 8, stage());

		play(5);
		CGameLogics1.gameWon = true;
		boss = find(92);
		stand(12);
		// While asleep, boss 92 keeps extraData[0] at 20 under fire. Holding FIRE for two ticks
		// from column 8 wakes it, after which shots kill it and 101 clears column 20.
		shoot(61, boss);
		tick(3);
		assertEquals("asleep, 92 takes no hit", 20, boss.extraData[0]);
		stand(8);
		hold(FIRE, 2);
		assertTrue("the attack key beside it wakes 92", boss.state != 0);
		tick(10);
		stand(2);
		killWith(61, boss, 10, 11);
		assertEquals(1, find(101).state);
		assertFalse(solid(20, 2));
		CGameLogics1.gameWon = false;
		walkOut(20);
		assertEquals(2, GameCanvas.currentLevel.currentLevel);
		assertEquals("after level 5 the ending", 11, stage());
	}

	static int overlay() {
		// Returns the first overlay kind present, or 59 when there is none.
		for (int kind : new int[] {76, 77, 78, 80})
			if (find(kind) != null)
				return kind;
		return 59;
	}

	@Test
	public void healthFollowsDamagePickupsAndBandsUntilDeath() {
		play(1);
		// Standing on hazard 38 drains health each tick, and the overlay must match the band:
		// above 80 gives 59, above 60 gives 76, above 40 gives 77, otherwise 78. bands sets bit
		// kind - 59, giving bits 0, 17, 18 and 19.
		Sprite hazard = find(38);
		player().posX = hazard.posX;
		int bands = 0;
		for (int i = 0; i < 200 && player().extraData[0] > 30; i++) {
			tick(1);
			int health = player().extraData[0];
			assertEquals("overlay at " + health, health > 80 ? 59 : health > 60 ? 76 : health > 40 ? 77 : 78, overlay());
			bands |= 1 << (overlay() - 59);
		}
		assertEquals("the bare player, 76, 77 and 78 were shown", 1 | 1 << 17 | 1 << 18 | 1 << 19, bands);
		stand(2);
		// Pickup 89 sets health to 60, which falls in the 77 band.
		GameCanvas.createSprite(89, player().posX, 32);
		tick(2);
		assertEquals("89 adds its extraData[0]", 60, player().extraData[0]);
		assertEquals(77, overlay());
		// Enemy shot 51 takes 5, from 60 to 55, and is removed on contact. Strike 99 takes 1, to
		// 54, and is gone within seven ticks.
		Sprite shot = GameCanvas.createSprite(51, player().posX, 32);
		tick(1);
		assertEquals("an enemy shot hurts by its extraData[2]", 55, player().extraData[0]);
		assertFalse("and is removed", GameCanvas.currentLevel.sprites.contains(shot));
		tick(6);
		GameCanvas.createSprite(99, player().posX, 32);
		tick(1);
		assertEquals("a strike hurts by its extraData[0]", 54, player().extraData[0]);
		tick(7);
		assertNull("the strike is removed when done", find(99));
		// At health 2, with FIRE held, a hit lowers health to 1 but keeps attack state 3. The next
		// hit brings death state 15 and removes 72, and within 10 ticks the game over screen,
		// level 2 stage 9, opens.
		player().extraData[0] = 2;
		hold(RIGHT, 1);
		GameCanvas.instance.keyPressed(FIRE);
		tick(1);
		assertEquals(3, player().state);
		GameCanvas.createSprite(99, player().posX, 32);
		tick(1);
		assertEquals(1, player().extraData[0]);
		assertEquals("no hurt state during an attack", 3, player().state);
		GameCanvas.createSprite(99, player().posX, 32);
		tick(2);
		assertEquals("death faces the way the attack did", 15, player().state);
		assertNull("death takes the weapon away", find(72));
		GameCanvas.instance.keyReleased(FIRE);
		for (int i = 0; i < 10 && GameCanvas.currentLevel.currentLevel == 1; i++)
			tick(1);
		assertEquals(2, GameCanvas.currentLevel.currentLevel);
		assertEquals("death leads to game over", 9, stage());
	}

	@Test
	public void enemiesLeaveThePlayerStandingLongEnoughToShootBack() {
		play(3);
		// After 100 ticks on map 3 health must still be at least 50. Then at most ten FIRE
		// presses, ten ticks apart, must bring 57 to 0 or below while health stays at 40 or more.
		tick(100);
		assertTrue("six seconds under 57's strikes and 58's shots leave " + player().extraData[0], player().extraData[0] >= 50);
		Sprite enemy = find(57);
		for (int i = 0; i < 10 && enemy.extraData[0] > 0; i++) {
			press(FIRE);
			tick(10);
		}
		assertTrue("57 falls to a handful of shots", enemy.extraData[0] <= 0);
		assertTrue(player().extraData[0] >= 40);
		// Holding RIGHT for 30 ticks from column 5 carries the player past hazard 38 with health
		// still at 90 or more.
		play(1);
		stand(5);
		hold(RIGHT, 30);
		assertTrue("one who walks into hazard 38 walks off it", player().posX >= find(38).posX + 16);
		assertTrue(player().extraData[0] >= 90);
	}

	@Test
	public void goalGateOpensOnceItemsAreTakenAndTargetsFall() {
		play(1);
		// Items are taken only by FIRE while facing them, so touching item 47 leaves it at 0.
		stand(9);
		hold(LEFT, 1);
		tick(8);
		assertEquals("touching is not taking", 0, find(47).state);
		hold(FIRE, 2);
		assertEquals(1, CGameLogics1.collectedCount);
		stand(11);
		hold(LEFT, 1);
		hold(FIRE, 2);
		assertEquals(2, CGameLogics1.collectedCount);
		assertEquals(2, CGameLogics1.itemCount);
		// With both items taken (itemCount 2), 47 and 48 reach state 4, but gate 35 stays at 0
		// until both targets of kind 11 fall and score reaches 2.
		tick(6);
		assertEquals(4, find(47).state);
		assertEquals(4, find(48).state);
		assertEquals("the gate waits for the targets", 0, find(35).state);
		assertEquals(2, CGameLogics1.targetCount);
		for (int i = 0; i < 20 && CGameLogics1.score < 2; i++) {
			for (int j = 0; j < GameCanvas.currentLevel.spriteCount; j++) {
				Sprite target = (Sprite) GameCanvas.currentLevel.sprites.elementAt(j);
				if (target.index == 11 && target.state == 0)
					shoot(73, target);
			}
			tick(3);
		}
		assertEquals(2, CGameLogics1.score);
		// Seven ticks after 35 turns 1, its cell (18, 2) clears while (18, 3) above stays solid.
		assertEquals(1, find(35).state);
		assertTrue(solid(18, 2));
		tick(7);
		assertFalse("the gate's cell is cleared", solid(18, 2));
		assertTrue("the wall above it stays", solid(18, 3));
	}

	@Test
	public void switchesOpenTheirDoors() {
		// level, switch, what it opens
		int[][] pairs = {{1, 6, 5}, {1, 8, 67, 35}, {1, 27, 12}, {2, 20, 16}, {2, 21, 18}, {3, 22, 66, 7}, {3, 56, 66, 7},
				{3, 25, 23}, {3, 26, 24}, {3, 28, 67}, {3, 30, 29}, {4, 31, 17}, {4, 33, 32}, {4, 34, 19}, {4, 82, 83}};
		// Each row gives a map, a switch and the doors it opens. Standing at the switch's column
		// for 14 ticks sets it to 1, moves each door off 0 and clears its cell on row 2.
		for (int[] pair : pairs) {
			play(pair[0]);
			stand(find(pair[1]).posX / 16);
			tick(14);
			assertEquals(1, find(pair[1]).state);
			for (int i = 2; i < pair.length; i++) {
				Sprite door = find(pair[i]);
				assertTrue(pair[1] + " opens " + pair[i], door.state != 0);
				assertFalse(pair[i] + "'s cell is cleared", solid(door.posX / 16, 2));
			}
		}
		// Switch 13 sets 15 to 1, and 15 drops 64, which the player takes into slot 2.
		play(2);
		stand(find(13).posX / 16);
		tick(14);
		assertEquals(1, find(15).state);
		assertEquals("13 makes 15 drop 64, which the player beside it takes", 64, CGameLogics1.slotTypes[2]);
	}

	@Test
	public void keyOpensTheChestWhichDropsAWeaponAndOpensTheExit() {
		play(2);
		// Chest 42 ignores FIRE until key 14 is taken by walking to column 4. It then goes to 1,
		// and seven ticks later to 2, dropping 62 into slot 3 and opening 12. Seven more ticks
		// clear column 40, and the exit gives stage 6.
		Sprite chest = find(42);
		stand(35);
		hold(FIRE, 2);
		assertEquals("without the key the chest stays shut", 0, chest.state);
		stand(4);
		assertNull("the key is taken on touch", find(14));
		stand(35);
		hold(FIRE, 2);
		assertEquals(1, chest.state);
		tick(7);
		assertEquals(2, chest.state);
		assertEquals("the chest drops 62, which the player beside it takes", 62, CGameLogics1.slotTypes[3]);
		assertEquals(1, find(12).state);
		tick(7);
		assertFalse(solid(40, 2));
		walkOut(40);
		assertEquals("the story of level 3", 6, stage());
	}

	@Test
	public void liftsCarryThePlayerOnceThenLetItWalkOffOrTakeItBack() {
		int[][] lifts = {{2, 90}, {3, 91}, {3, 97}, {4, 98}, {5, 102}};
		// Each row gives a map and a lift. Walking onto the car starts a ride: player state 12,
		// car state 1. It ends at 32 plus extraData[0], with RIGHT still held giving state 1.
		// Walking on lands at 32 past the car, which stays at state 2.
		for (int[] lift : lifts) {
			play(lift[0]);
			CGameLogics1.gameWon = true;
			Sprite car = find(lift[1]);
			stand(car.posX / 16 - 1);
			GameCanvas.instance.keyPressed(RIGHT);
			for (int i = 0; i < 10 && player().state != 12; i++)
				tick(1);
			assertEquals("walked onto it, " + lift[1] + " rides", 1, car.state);
			for (int i = 0; i < 40 && player().state == 12; i++)
				tick(1);
			assertEquals("the ride is half its extraData[0] in ticks, 2 a tick", 32 + car.extraData[0], player().posY);
			assertEquals("the key still held walks on at once", 1, player().state);
			for (int i = 0; i < 40 && player().posX < car.posX + 16; i++)
				tick(1);
			GameCanvas.instance.keyReleased(RIGHT);
			tick(1);
			assertTrue("off and beyond " + lift[1], player().posY == 32 && player().posX >= car.posX + 16);
			assertEquals("the lift stays up", 2, car.state);
		}
		// If the player stays on lift 102, the state is 6 after 60 ticks. Within 80 more the lift
		// re-arms and carries the player back to 32.
		play(5);
		Sprite car = find(102);
		stand(car.posX / 16 - 1);
		hold(RIGHT, 2);
		for (int i = 0; i < 40 && player().state == 12; i++)
			tick(1);
		assertEquals(32 + car.extraData[0], player().posY);
		tick(60);
		assertEquals("a while to step off", 6, player().state);
		for (int i = 0; i < 80 && player().state != 12; i++)
			tick(1);
		assertEquals("then the touch re-arms it and it goes back", 1, car.state);
		for (int i = 0; i < 40 && player().state == 12; i++)
			tick(1);
		assertEquals(32, player().posY);
	}

	@Test
	public void exitSavesTheProgressAndOpensTheNextStory() {
		// With the store gone, 14 ticks at column 39 clear cell (42, 2). The exit then opens stage
		// 5 with levelIndex 2, and the start screen reads 2 back.
		MenuTest.forgetProgress();
		CGameLogics2.unlockedLevel = 1;
		play(1);
		stand(39);
		tick(14);
		assertFalse(solid(42, 2));
		walkOut(42);
		assertEquals(2, GameCanvas.currentLevel.currentLevel);
		assertEquals("the story of level 2", 5, stage());
		assertEquals(2, CGameLogics1.levelIndex);
		open(2, 3);
		assertEquals("the next start reads the saved level", 2, CGameLogics2.unlockedLevel);
	}

	@Test
	public void pauseMenuFreezesFlipsMusicResumesAndQuits() {
		play(1);
		stand(20);
		// SOFT opens pause entries 94, 95 and 96 and freezes enemy 50. Entry 95 flips music, and
		// confirming 94 resumes play.
		press(SOFT);
		assertNotNull(find(94));
		assertNotNull(find(95));
		assertNotNull(find(96));
		Sprite enemy = find(50);
		int x = enemy.posX;
		tick(5);
		assertEquals("paused, nothing moves", x, enemy.posX);
		press(DOWN);
		assertEquals(1, find(95).state);
		confirmFlipsMusicTwice();
		press(UP);
		press(UP);
		assertEquals(1, find(94).state);
		press(FIRE);
		assertNull("resume closes the menu", find(94));
		tick(3);
		assertTrue(enemy.posX != x);
		// pauseApp from the host and hideNotify each reopen the menu on the next tick.
		MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
		tick(1);
		assertNotNull("the host's pause opens the menu", find(94));
		press(FIRE);
		GameCanvas.instance.hideNotify();
		tick(1);
		assertNotNull("hiding the canvas opens the menu", find(94));
		// Entered in the pause menu, this key sequence sets gameWon, fills all five slots and sets
		// unlockedLevel to 5. Two DOWNs and a confirm then quit to stage 12.
		for (int key : new int[] {49, DOWN, UP, LEFT, RIGHT, 49, 49, 55, LEFT})
			press(key);
		assertTrue(CGameLogics1.gameWon);
		assertArrayEquals(new int[] {72, 65, 64, 62, 60}, CGameLogics1.slotTypes);
		assertEquals(5, CGameLogics2.unlockedLevel);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(2, GameCanvas.currentLevel.currentLevel);
		assertEquals("quit returns to the menu", 12, stage());
	}
}
