/*
 * Helpers over the current level and CGameLogics1 counters: checkGoal messages sprite 35 once both
 * counts match, the cell helpers push a sprite's tile value into the upper byte, and isInRange
 * tests vertical distance.
 */
package main;

public final class GameUtils
{
	public static void checkGoal()
	{
		if(CGameLogics1.collectedCount == CGameLogics1.itemCount && CGameLogics1.score == CGameLogics1.targetCount)
			GameCanvas.currentLevel.sendSpriteMessage(35, 1);
	}

	public static void markCellCleared(Sprite sp)
	{
		int col = sp.posX / GameCanvas.currentLevel.tileWidth;
		int row = sp.posY / GameCanvas.currentLevel.tileHeight;
		// Tiles are stored column by column: with mapRows 10, column 2 and row 3 give index 23.
		int index = col * GameCanvas.currentLevel.mapRows + row;
		// moves the cell value into the upper byte
		GameCanvas.currentLevel.tiles[index] <<= 8;
	}

	public static void clearKind(int kind)
	{
		Sprite sp;
		for(int i = 0; i < GameCanvas.currentLevel.spriteCount; ++i)
		{
			sp = (Sprite) GameCanvas.currentLevel.sprites.elementAt(i);
			if(sp.index == kind) markCellCleared(sp);
		}
	}

	public static boolean isInRange(Sprite sp)
	{
		Sprite player = CGameLogics1.player;
		int y = sp.posY;
		return (y < player.posY + 64 && y > player.posY - 32);
	}
}
