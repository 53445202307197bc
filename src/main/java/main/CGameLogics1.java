/*
 * Runs the in-level rules as a SpriteListener: each callback (tick, collision, tile contact, state
 * change, animation end, creation, key) switches on a sprite's kind number in index and then on
 * its state. Static fields carry state between callbacks: player, with the cursor for the selected
 * slot and the activeEntity health overlay following it; blocked, set by onTileContact and read by
 * the player tick; the slots, the counters, and the pause-menu gameState, which freezes onTick.
 * reset needs the player sprite to exist already, since it centres the view on it and rebuilds the
 * cursor; release clears those references. Finished animations chain into messages, shots, pickups
 * and level changes.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * Every rule keys on two numbers, the sprite's kind in index and its state in state. The same kind
 * is usually handled in several callbacks: kind 50, for example, walks in onTick, loses health in
 * onCollide and fires in onAnimationEnd. All game data sits in static fields, so one level's
 * values are visible to every callback, and the public ones are visible to other classes.
 */
public final class CGameLogics1 extends SpriteListener {
    /**
     * Assigned in reset to the listener being set up. onTick reads eventFlags through it when
     * deciding whether an idle player starts walking.
     */
    private static CGameLogics1 instance;
    /**
     * Only 1 and 2 are assigned. reset sets 1 for play, opening the pause menu sets 2, and
     * resuming from the menu sets 1 again. onTick does nothing while it is 2, paintSprite draws
     * nothing while it is 1, and keyPressed picks play or menu handling from it.
     */
    private static int gameState;
    /**
     * One row of the table loaded from "/d" in reset, chosen by CGameLogics2.selection. Menu
     * entries index it with their extraData[0].
     */
    private String[] labels;
    /**
     * Chooses the track in playLevelMusic, and at 5 makes reset start the player in idle state 6.
     * Each touch of an exit kind raises it by one, and a value above 5 ends the run of levels.
     */
    public static int levelIndex;
    /**
     * View width, read with screenHeight from the level's scripts[0] and scripts[1] in reset. Half
     * of each is subtracted from the player position wherever the view is recentred, and the pause
     * menu is placed at those halves.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Assigned only in onCreate when a kind 59 sprite appears, and set to null in release. Nearly
     * every callback dereferences it, so it must be set before reset runs and before any tick or
     * key arrives.
     */
    public static Sprite player;
    /**
     * Set by onTileContact when the player's last checkTiles hit something; cleared before each step.
     */
    private static boolean blocked;
    /**
     * Sprite of the selected slot kind. The player tick keeps it at the player's position and
     * onStateChange gives it the player's state. cycleSlot replaces it with a new sprite whenever
     * the slot changes.
     */
    private static Sprite cursor;
    /**
     * Either player itself, meaning no overlay, or a separate sprite of kind 76, 77, 78 or 80
     * chosen by updateHealthIndicator from the remaining health. Code that removes or restates it
     * first checks that it is not player, so the player sprite is never removed through this
     * field.
     */
    private static Sprite activeEntity;
    /**
     * Highlighted pause menu entry, from 0 to 2 and clamped rather than wrapped. 0 resumes, 1
     * toggles music, and 2 leaves through changeLevel(2, 12) with the intro track.
     */
    private static int menuIndex;
    /**
     * Position in jumpOffsets for the current arc: 0 when keyPressed starts a jump and 16 when the
     * arc is spent. Unblocked, the sixteen steps move the player 64 units sideways, 8 steps of +4
     * in y and then 8 of -4, so it ends at its starting height after peaking 32 units away from
     * it.
     */
    private static int jumpStep;
    // packed steps: low 16 bits = x step, high 16 bits (signed) = y step
    private static int[] jumpOffsets = {
        262148,
        262148,
        262148,
        262148,
        262148,
        262148,
        262148,
        262148,
        -262140,
        -262140,
        -262140,
        -262140,
        -262140,
        -262140,
        -262140,
        -262140,
    };
    /**
     * Slot contents by kind number, 0 meaning empty. reset puts kind 72 in slot 0, and taking
     * pickups 65, 64, 62 and 60 fills slots 1, 2, 3 and 4. No code here sets a slot back to 0, and
     * the filled slot 0 is what stops cycleSlot's downward search at index 0.
     */
    public static int[] slotTypes = new int[5];
    /**
     * Index of the selected slot. Key handling moves it one step, and then cycleSlot searches
     * onward from there for a filled slot.
     */
    private static int slotIndex;
    /**
     * Counted up by onCreate for kinds 47 and 48. collectedCount is the matching count of those
     * the player has taken.
     */
    public static int itemCount;
    /**
     * Raised in onStillColliding each time a kind 47 or 48 is taken, after which checkGoal runs.
     * reset zeroes it for each level.
     */
    public static int collectedCount;
    /**
     * Raised by onCreate for each kind 11 sprite. score counts the kind 11 sprites brought to zero
     * health in onCollide.
     */
    public static int targetCount;
    /**
     * Raised when a kind 11 sprite's health reaches zero, and zeroed by both the constructor and
     * reset.
     */
    public static int score;
    /**
     * Set only by completing the paused-menu key sequence. While it is true, applyDamage takes no
     * health, and finishing the last level goes to changeLevel(2, 1) rather than (2, 11).
     */
    public static boolean gameWon = false;
    // key sequence that unlocks all slots and levels
    private static int[] cheatSequence = {11, 18, 12, 14, 16, 11, 11, 17, 14};
    /**
     * Number of cheatSequence keys matched so far. It is zeroed when the menu opens, on any
     * mismatch and after a full match.
     */
    private static int cheatIndex;

    /**
     * Zeroes all four goal counters. reset zeroes score and collectedCount again for each level,
     * while onCreate only counts itemCount and targetCount upward after this.
     */
    public CGameLogics1() {
        CGameLogics1.score = 0;
        CGameLogics1.targetCount = 0;
        CGameLogics1.collectedCount = 0;
        CGameLogics1.itemCount = 0;
    }

    /**
     * Starts the looping track for levelIndex, with levels 4 and 5 reusing the tracks of levels 1
     * and 2. Any other value, such as 6 after the last exit, matches no case, so nothing is
     * started and the current music is not stopped here.
     */
    private static void playLevelMusic() {
        switch (CGameLogics1.levelIndex) {
            case 1:
                MusicPlayer.playMidi("/level1", true);
                break;
            case 2:
                MusicPlayer.playMidi("/level2", true);
                break;
            case 3:
                MusicPlayer.playMidi("/level3", true);
                break;
            case 4:
                MusicPlayer.playMidi("/level1", true);
                break;
            case 5:
                MusicPlayer.playMidi("/level2", true);
                break;
        }
    }

    /**
     * Makes the cursor show the first filled slot from slotIndex onward in direction dir, then
     * rebuilds the cursor sprite at the player's position with the player's state and animation
     * frame. Example with slotTypes {72, 0, 64, 0, 0}: keyPressed raises slotIndex from 2 to 3,
     * then dir 1 skips 3 and 4, wraps to 0 and picks kind 72. Both player and cursor must already
     * exist.
     */
    private static void cycleSlot(final int dir) {
        // With dir 0 the loop never moves slotIndex, so every dir-0 caller fills
        // slotTypes[slotIndex] first. Going down, an index below 0 is held at 0 rather than
        // wrapped; slot 0 holds kind 72 from reset, so the search ends there.
        while (CGameLogics1.slotTypes[CGameLogics1.slotIndex] == 0) {
            if (dir > 0) {
                if (++CGameLogics1.slotIndex >= CGameLogics1.slotTypes.length) {
                    CGameLogics1.slotIndex = 0;
                }
            } else if (--CGameLogics1.slotIndex < 0) {
                CGameLogics1.slotIndex = 0;
            }
        }
        // The old cursor is removed before the new one is made, so only one cursor sprite is in
        // the scene at a time.
        GameCanvas.removeSprite(CGameLogics1.cursor);
        (CGameLogics1.cursor = GameCanvas.createSprite(CGameLogics1.slotTypes[CGameLogics1.slotIndex], CGameLogics1.player.posX, CGameLogics1.player.posY)).setState(CGameLogics1.player.state);
        // Copying frameTime and its frame bounds makes the new cursor continue at the player's
        // current animation frame instead of restarting its own animation.
        final Sprite cursor = CGameLogics1.cursor;
        final int frameTime = CGameLogics1.player.frameTime;
        cursor.frameTime = frameTime;
        // frameBounds entries pack partStart in the high 16 bits and partEnd in the low 16 bits; >>>
        // keeps partStart unsigned. For example 0x000A0014 gives partStart 10 and partEnd 20.
        final int n = cursor.frameBounds[cursor.frameTime];
        cursor.partStart = n >>> 16;
        cursor.partEnd = (n & 0xFFFF);
    }

    /**
     * Replaces the health overlay with a sprite of the given kind at the player's position and
     * state. Nothing happens if the overlay is already that kind, so calling this after every
     * health change does not restart the overlay's animation.
     */
    private static void switchActive(final int kind) {
        if (CGameLogics1.activeEntity.index != kind) {
            // When activeEntity is the player itself there is no overlay to remove, and the player
            // sprite must stay in the scene.
            if (CGameLogics1.activeEntity != CGameLogics1.player) {
                GameCanvas.removeSprite(CGameLogics1.activeEntity);
            }
            (CGameLogics1.activeEntity = GameCanvas.createSprite(kind, CGameLogics1.player.posX, CGameLogics1.player.posY)).setState(CGameLogics1.player.state);
        }
    }

    /**
     * Puts the player into the hit state for its facing and takes damage from the health in
     * extraData[0]. States 0 and 6 use hit state 8 and death state 14. States 1 and 7 use hit
     * state 9 and death state 15. In states 2 and 3 no hit state is set, but the matching death
     * state is still chosen. Any other state falls back to death state 14.
     */
    private static void applyDamage(final int damage) {
        int deathState = 14;
        switch (CGameLogics1.player.state) {
            case 0:
            case 6:
                CGameLogics1.player.setState(8);
                deathState = 14;
                break;
            case 1:
            case 7:
                CGameLogics1.player.setState(9);
                deathState = 15;
                break;
            case 3:
                deathState = 15;
                break;
            case 2:
                deathState = 14;
                break;
        }
        // The hit state has already been set at this point, so with gameWon true the player still
        // shows the hit reaction, which onAnimationEnd ends in idle 6 or 7, but loses no health.
        if (CGameLogics1.gameWon) {
            return;
        }
        final int[] extraData = CGameLogics1.player.extraData;
        final int n3 = 0;
        // When health reaches 0 or below, the player switches straight to its death state and the
        // overlay is not updated. onStateChange removes cursor and overlay for states 14 and 15.
        final int n4 = extraData[n3] - damage;
        extraData[n3] = n4;
        // Example: health 3 hit for 5 gives -2, so the death state is set at once. When that
        // animation ends, onAnimationEnd calls changeLevel(2, 9).
        if (n4 <= 0) {
            CGameLogics1.player.setState(deathState);
            return;
        }
        // Only hits the player survives reach this, so the overlay steps from the plain player
        // through kinds 76 to 80 as health drops.
        updateHealthIndicator();
    }

    /**
     * Chooses the overlay by comparing health with fifths of the maximum that onCreate stored in
     * values[0]. With a maximum of 100, n2 is 20: health above 80 keeps the plain player, above 60
     * gives kind 76, above 40 kind 77, above 20 kind 78, and 1 to 20 kind 80. At 0 or below
     * nothing changes, since applyDamage has already set a death state.
     */
    private static void updateHealthIndicator() {
        final int n = CGameLogics1.player.extraData[0];
        final int n2 = CGameLogics1.player.values[0] / 5;
        // Health above the maximum, which an uncapped kind 89 pickup can cause, also takes this
        // branch. The top threshold is the maximum minus one fifth, not four fifths: a maximum of
        // 102 gives n2 20, so the plain player needs more than 82 while the next band starts above
        // 60.
        if (n > CGameLogics1.player.values[0] - n2) {
            if (CGameLogics1.activeEntity != CGameLogics1.player) {
                GameCanvas.removeSprite(CGameLogics1.activeEntity);
                CGameLogics1.activeEntity = CGameLogics1.player;
            }
        } else if (n > n2 + (n2 << 1)) {
            switchActive(76);
        } else if (n > n2 << 1) {
            switchActive(77);
        } else if (n > n2) {
            switchActive(78);
        } else if (n > 0) {
            switchActive(80);
        }
    }

    /**
     * Per-tick behaviour by kind. Kinds 49, 50, 52, 54, 57, 58, 75 and 92 wait, walk and attack
     * the player; the listed shots move; kind 59 moves the player; and kinds 90, 91, 97, 98 and
     * 102 carry the player.
     */
    @Override
    public final void onTick(final Sprite sprite) {
        // No kind moves or changes state while the menu is open. The menu entries are driven only
        // by keyPressed.
        if (CGameLogics1.gameState == 2) {
            return;
        }
        switch (sprite.index) {
            // Kind 49 walks in states 0/1, 4/5 and 8/9, one pair for each health pool that
            // onCollide drains, and waits in 12/13, 20/21 and 22/23. Its hit and defeat states
            // appear in neither switch, so it stands still in them; the attack roll is made in
            // every state, since kind 49 attacks without changing state.
            case 49: {
                final Sprite sprite2 = sprite;
                switch (sprite.state) {
                    case 0: {
                        // True when the low five bits are all ones, a 1 in 32 chance each tick, so
                        // a walker stops to wait after about 32 ticks on average. The wait length
                        // stored in values[1] is 0 to 63 ticks.
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite2.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite2.setState(12);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite2.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite2.setState(13);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite2.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite2.setState(20);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite2.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite2.setState(21);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite2.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite2.setState(22);
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite2.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite2.setState(23);
                            break;
                        }
                        break;
                    }
                    case 12: {
                        final Sprite sprite3 = sprite2;
                        // The wait ends when the decremented values[1] reaches 0 or below. A value
                        // of 1 ends it on the first tick, 0 also ends it at once by going to -1,
                        // and 63 lasts 63 ticks.
                        if (--sprite3.values[1] <= 0) {
                            sprite2.setState(0);
                            break;
                        }
                        // Otherwise a 1 in 16 chance each tick turns the waiting sprite to the
                        // other facing, keeping the remaining wait.
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite2.setState(13);
                            break;
                        }
                        break;
                    }
                    case 13: {
                        final Sprite sprite4 = sprite2;
                        if (--sprite4.values[1] <= 0) {
                            sprite2.setState(1);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite2.setState(12);
                            break;
                        }
                        break;
                    }
                    case 20: {
                        final Sprite sprite5 = sprite2;
                        if (--sprite5.values[1] <= 0) {
                            sprite2.setState(4);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite2.setState(21);
                            break;
                        }
                        break;
                    }
                    case 21: {
                        final Sprite sprite6 = sprite2;
                        if (--sprite6.values[1] <= 0) {
                            sprite2.setState(5);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite2.setState(20);
                            break;
                        }
                        break;
                    }
                    case 22: {
                        final Sprite sprite7 = sprite2;
                        if (--sprite7.values[1] <= 0) {
                            sprite2.setState(8);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite2.setState(23);
                            break;
                        }
                        break;
                    }
                    case 23: {
                        final Sprite sprite8 = sprite2;
                        if (--sprite8.values[1] <= 0) {
                            sprite2.setState(9);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite2.setState(22);
                            break;
                        }
                        break;
                    }
                }
                // (nextInt() & 0x3FF) < 50 is true for 50 of 1024 values, about 4.9% of ticks
                // while isInRange holds. Kind 49 attacks by creating kind 99 on the player's
                // position; onCollide turns that into damage, and onAnimationEnd removes it.
                if (GameUtils.isInRange(sprite2) && (GameCanvas.random.nextInt() & 0x3FF) < 50) {
                    GameCanvas.createSprite(99, CGameLogics1.player.posX, CGameLogics1.player.posY);
                }
                final Sprite sprite9 = sprite2;
                // This switch reads sprite.state again, so a sprite that began waiting or
                // attacking this tick does not step. values[2] is the walk offset and is held
                // between 0 and 96.
                switch (sprite.state) {
                    case 0:
                    case 4:
                    case 8: {
                        final Sprite sprite10 = sprite9;
                        sprite10.posX += 2;
                        final int[] values = sprite9.values;
                        final int n = 2;
                        values[n] += 2;
                        // A step past the bound is undone and the facing flipped. For example,
                        // offset 95 plus 2 gives 97, which is over 96, so the offset returns to 95
                        // and state 0 becomes 1.
                        if (sprite9.values[n] > 96) {
                            final Sprite sprite11 = sprite9;
                            sprite11.posX -= 2;
                            final Sprite sprite12 = sprite9;
                            final int n2 = n;
                            sprite12.values[n2] -= 2;
                            switch (sprite9.state) {
                                case 0: {
                                    sprite9.setState(1);
                                    break;
                                }
                                case 4: {
                                    sprite9.setState(5);
                                    break;
                                }
                                case 8: {
                                    sprite9.setState(9);
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 5:
                    case 9: {
                        final Sprite sprite13 = sprite9;
                        sprite13.posX -= 2;
                        final int[] values2 = sprite9.values;
                        final int n3 = 2;
                        values2[n3] -= 2;
                        if (sprite9.values[n3] < 0) {
                            final Sprite sprite14 = sprite9;
                            sprite14.posX += 2;
                            final Sprite sprite15 = sprite9;
                            final int n4 = n3;
                            sprite15.values[n4] += 2;
                            switch (sprite9.state) {
                                case 1: {
                                    sprite9.setState(0);
                                    break;
                                }
                                case 5: {
                                    sprite9.setState(4);
                                    break;
                                }
                                case 9: {
                                    sprite9.setState(8);
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Kind 50 walks in state 0 (+2 in x) and state 1 (-2), and waits in 6 and 9. States 7
            // and 8 are the hit states set by onCollide, and 4 and 5 are the attack states that
            // onAnimationEnd ends by firing kind 51.
            case 50: {
                final Sprite sprite16 = sprite;
                switch (sprite.state) {
                    case 0: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite16.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite16.setState(6);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite16.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite16.setState(9);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        final Sprite sprite17 = sprite16;
                        if (--sprite17.values[1] <= 0) {
                            sprite16.setState(0);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite16.setState(9);
                            break;
                        }
                        break;
                    }
                    case 9: {
                        final Sprite sprite18 = sprite16;
                        if (--sprite18.values[1] <= 0) {
                            sprite16.setState(1);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite16.setState(6);
                            break;
                        }
                        break;
                    }
                }
                if (GameUtils.isInRange(sprite16) && (GameCanvas.random.nextInt() & 0x3FF) < 50) {
                    // The walking state is saved in values[0] before the attack state. onAnimationEnd
                    // for states 4 and 5 restores it and fires kind 51, so walking resumes where
                    // it stopped.
                    switch (sprite16.state) {
                        case 0:
                        case 6:
                        case 7: {
                            sprite16.values[0] = sprite16.state;
                            sprite16.setState(4);
                            break;
                        }
                        case 1:
                        case 8:
                        case 9: {
                            sprite16.values[0] = sprite16.state;
                            sprite16.setState(5);
                            break;
                        }
                    }
                }
                // State 0 steps +2 and state 1 steps -2, within the same 0 to 96 offset bounds as
                // kind 49.
                final Sprite sprite19 = sprite16;
                switch (sprite.state) {
                    case 0: {
                        final Sprite sprite20 = sprite19;
                        sprite20.posX += 2;
                        final int[] values3 = sprite19.values;
                        final int n5 = 2;
                        values3[n5] += 2;
                        if (sprite19.values[n5] > 96) {
                            final Sprite sprite21 = sprite19;
                            sprite21.posX -= 2;
                            final Sprite sprite22 = sprite19;
                            final int n6 = n5;
                            sprite22.values[n6] -= 2;
                            sprite19.setState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final Sprite sprite23 = sprite19;
                        sprite23.posX -= 2;
                        final int[] values4 = sprite19.values;
                        final int n7 = 2;
                        values4[n7] -= 2;
                        if (sprite19.values[n7] < 0) {
                            final Sprite sprite24 = sprite19;
                            sprite24.posX += 2;
                            final Sprite sprite25 = sprite19;
                            final int n8 = n7;
                            sprite25.values[n8] += 2;
                            sprite19.setState(0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 51:
            case 53:
            case 55:
            case 61:
            case 63:
            case 73:
            case 74: {
                final Sprite sprite26 = sprite;
                // The speed for the current state is read from extraData[state]. onTileContact removes
                // these sprites when the low byte of an event is non-zero.
                sprite26.posX += sprite.extraData[sprite.state];
                break;
            }
            // Kind 52 waits in 6 and 7, attacks in 2 and 3 and is hit in 8 and 9. Unlike kind 50,
            // it walks at speed 3, with state 0 stepping -3 and state 1 stepping +3.
            case 52: {
                final Sprite sprite27 = sprite;
                switch (sprite.state) {
                    case 0: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite27.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite27.setState(6);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite27.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite27.setState(7);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        final Sprite sprite28 = sprite27;
                        if (--sprite28.values[1] <= 0) {
                            sprite27.setState(0);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite27.setState(7);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        final Sprite sprite29 = sprite27;
                        if (--sprite29.values[1] <= 0) {
                            sprite27.setState(1);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite27.setState(6);
                            break;
                        }
                        break;
                    }
                }
                // An attack begun from a walking, waiting or hit state saves that state in
                // values[0]. onAnimationEnd for 2 or 3 restores it and fires kind 53.
                if (GameUtils.isInRange(sprite27) && (GameCanvas.random.nextInt() & 0x3FF) < 50) {
                    switch (sprite27.state) {
                        case 0:
                        case 6:
                        case 9: {
                            sprite27.values[0] = sprite27.state;
                            sprite27.setState(2);
                            break;
                        }
                        case 1:
                        case 7:
                        case 8: {
                            sprite27.values[0] = sprite27.state;
                            sprite27.setState(3);
                            break;
                        }
                    }
                }
                final Sprite sprite30 = sprite27;
                switch (sprite.state) {
                    case 0: {
                        final Sprite sprite31 = sprite30;
                        sprite31.posX -= 3;
                        final int[] values5 = sprite30.values;
                        final int n9 = 2;
                        values5[n9] -= 3;
                        // Example: offset 1 minus 3 gives -2, which is below 0, so the offset
                        // returns to 1 and the sprite turns to state 1.
                        if (sprite30.values[n9] < 0) {
                            final Sprite sprite32 = sprite30;
                            sprite32.posX += 3;
                            final Sprite sprite33 = sprite30;
                            final int n10 = n9;
                            sprite33.values[n10] += 3;
                            sprite30.setState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final Sprite sprite34 = sprite30;
                        sprite34.posX += 3;
                        final int[] values6 = sprite30.values;
                        final int n11 = 2;
                        values6[n11] += 3;
                        if (sprite30.values[n11] > 96) {
                            final Sprite sprite35 = sprite30;
                            sprite35.posX -= 3;
                            final Sprite sprite36 = sprite30;
                            final int n12 = n11;
                            sprite36.values[n12] -= 3;
                            sprite30.setState(0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Kind 54 walks in 0 (+2) and 1 (-2), waits in 4 and 5, attacks in 8 and 9, and is hit
            // in 6 and 7. Its shots are kind 55.
            case 54: {
                final Sprite sprite37 = sprite;
                switch (sprite.state) {
                    case 0: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite37.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite37.setState(4);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite37.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite37.setState(5);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        final Sprite sprite38 = sprite37;
                        if (--sprite38.values[1] <= 0) {
                            sprite37.setState(0);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite37.setState(5);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        final Sprite sprite39 = sprite37;
                        if (--sprite39.values[1] <= 0) {
                            sprite37.setState(1);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite37.setState(4);
                            break;
                        }
                        break;
                    }
                }
                if (GameUtils.isInRange(sprite37) && (GameCanvas.random.nextInt() & 0x3FF) < 50) {
                    switch (sprite37.state) {
                        case 0:
                        case 4:
                        case 6: {
                            sprite37.values[0] = sprite37.state;
                            sprite37.setState(8);
                            break;
                        }
                        case 1:
                        case 5:
                        case 7: {
                            sprite37.values[0] = sprite37.state;
                            sprite37.setState(9);
                            break;
                        }
                    }
                }
                final Sprite sprite40 = sprite37;
                switch (sprite.state) {
                    case 0: {
                        final Sprite sprite41 = sprite40;
                        sprite41.posX += 2;
                        final int[] values7 = sprite40.values;
                        final int n13 = 2;
                        values7[n13] += 2;
                        if (sprite40.values[n13] > 96) {
                            final Sprite sprite42 = sprite40;
                            sprite42.posX -= 2;
                            final Sprite sprite43 = sprite40;
                            final int n14 = n13;
                            sprite43.values[n14] -= 2;
                            sprite40.setState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final Sprite sprite44 = sprite40;
                        sprite44.posX -= 2;
                        final int[] values8 = sprite40.values;
                        final int n15 = 2;
                        values8[n15] -= 2;
                        if (sprite40.values[n15] < 0) {
                            final Sprite sprite45 = sprite40;
                            sprite45.posX += 2;
                            final Sprite sprite46 = sprite40;
                            final int n16 = n15;
                            sprite46.values[n16] += 2;
                            sprite40.setState(0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Kind 57 walks in 0 (-2) and 1 (+2), waits in 4 and 5, is hit in 8 and 9, and attacks
            // in 6 and 7. Its attack fires no shot: when 6 or 7 ends, onAnimationEnd creates a
            // kind 79 hazard on the player's position.
            case 57: {
                final Sprite sprite47 = sprite;
                switch (sprite.state) {
                    case 0: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite47.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite47.setState(4);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite47.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite47.setState(5);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        final Sprite sprite48 = sprite47;
                        if (--sprite48.values[1] <= 0) {
                            sprite47.setState(0);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite47.setState(5);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        final Sprite sprite49 = sprite47;
                        if (--sprite49.values[1] <= 0) {
                            sprite47.setState(1);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite47.setState(4);
                            break;
                        }
                        break;
                    }
                }
                if (GameUtils.isInRange(sprite47) && (GameCanvas.random.nextInt() & 0x3FF) < 50) {
                    switch (sprite47.state) {
                        case 0:
                        case 4:
                        case 8: {
                            sprite47.values[0] = sprite47.state;
                            sprite47.setState(6);
                            break;
                        }
                        case 1:
                        case 5:
                        case 9: {
                            sprite47.values[0] = sprite47.state;
                            sprite47.setState(7);
                            break;
                        }
                    }
                }
                final Sprite sprite50 = sprite47;
                switch (sprite.state) {
                    case 0: {
                        final Sprite sprite51 = sprite50;
                        sprite51.posX -= 2;
                        final int[] values9 = sprite50.values;
                        final int n17 = 2;
                        values9[n17] -= 2;
                        if (sprite50.values[n17] < 0) {
                            final Sprite sprite52 = sprite50;
                            sprite52.posX += 2;
                            final Sprite sprite53 = sprite50;
                            final int n18 = n17;
                            sprite53.values[n18] += 2;
                            sprite50.setState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final Sprite sprite54 = sprite50;
                        sprite54.posX += 2;
                        final int[] values10 = sprite50.values;
                        final int n19 = 2;
                        values10[n19] += 2;
                        if (sprite50.values[n19] > 96) {
                            final Sprite sprite55 = sprite50;
                            sprite55.posX -= 2;
                            final Sprite sprite56 = sprite50;
                            final int n20 = n19;
                            sprite56.values[n20] -= 2;
                            sprite50.setState(0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Kind 58 walks in 0 (-2) and 1 (+2), waits in 2 and 3, is hit in 4 and 5, and attacks
            // in 8 and 9, firing kind 74.
            case 58: {
                final Sprite sprite57 = sprite;
                switch (sprite.state) {
                    case 0: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite57.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite57.setState(2);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite57.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite57.setState(3);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final Sprite sprite58 = sprite57;
                        if (--sprite58.values[1] <= 0) {
                            sprite57.setState(0);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite57.setState(3);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        final Sprite sprite59 = sprite57;
                        if (--sprite59.values[1] <= 0) {
                            sprite57.setState(1);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite57.setState(2);
                            break;
                        }
                        break;
                    }
                }
                if (GameUtils.isInRange(sprite57) && (GameCanvas.random.nextInt() & 0x3FF) < 50) {
                    switch (sprite57.state) {
                        case 0:
                        case 2:
                        case 4: {
                            sprite57.values[0] = sprite57.state;
                            sprite57.setState(8);
                            break;
                        }
                        case 1:
                        case 3:
                        case 5: {
                            sprite57.values[0] = sprite57.state;
                            sprite57.setState(9);
                            break;
                        }
                    }
                }
                final Sprite sprite60 = sprite57;
                switch (sprite.state) {
                    case 0: {
                        final Sprite sprite61 = sprite60;
                        sprite61.posX -= 2;
                        final int[] values11 = sprite60.values;
                        final int n21 = 2;
                        values11[n21] -= 2;
                        if (sprite60.values[n21] < 0) {
                            final Sprite sprite62 = sprite60;
                            sprite62.posX += 2;
                            final Sprite sprite63 = sprite60;
                            final int n22 = n21;
                            sprite63.values[n22] += 2;
                            sprite60.setState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final Sprite sprite64 = sprite60;
                        sprite64.posX += 2;
                        final int[] values12 = sprite60.values;
                        final int n23 = 2;
                        values12[n23] += 2;
                        if (sprite60.values[n23] > 96) {
                            final Sprite sprite65 = sprite60;
                            sprite65.posX -= 2;
                            final Sprite sprite66 = sprite60;
                            final int n24 = n23;
                            sprite66.values[n24] -= 2;
                            sprite60.setState(0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 59: {
                // Per-tick player movement is tried one axis at a time. blocked is cleared, the
                // position is changed, checkTiles runs, and the step is undone if onTileContact set
                // blocked. A wall on one axis therefore does not stop movement on the other. The
                // view is recentred on the player after each move.
                switch (CGameLogics1.player.state) {
                    // State 0 steps -4 in x. The follow-up probe of -4 in y decides whether
                    // walking goes on: if nothing blocks it, the player keeps the lowered position
                    // and switches to state 4; if something does, the probe is undone.
                    case 0: {
                        CGameLogics1.blocked = false;
                        CGameLogics1.player.posX -= 4;
                        GameCanvas.checkTiles(CGameLogics1.player);
                        if (CGameLogics1.blocked) {
                            final Sprite player = CGameLogics1.player;
                            player.posX += 4;
                        }
                        CGameLogics1.blocked = false;
                        CGameLogics1.player.posY -= 4;
                        GameCanvas.checkTiles(CGameLogics1.player);
                        if (CGameLogics1.blocked) {
                            final Sprite player2 = CGameLogics1.player;
                            player2.posY += 4;
                        } else {
                            CGameLogics1.player.setState(4);
                        }
                        // moveView gets the corner that puts the player in the middle of the view.
                        // Example: with a 176-wide view and posX 500, x is 500 - 88 = 412.
                        GameCanvas.moveView(CGameLogics1.player.posX - (CGameLogics1.screenWidth >> 1), CGameLogics1.player.posY - (CGameLogics1.screenHeight >> 1));
                        break;
                    }
                    case 1: {
                        CGameLogics1.blocked = false;
                        CGameLogics1.player.posX += 4;
                        GameCanvas.checkTiles(CGameLogics1.player);
                        if (CGameLogics1.blocked) {
                            final Sprite player3 = CGameLogics1.player;
                            player3.posX -= 4;
                        }
                        CGameLogics1.blocked = false;
                        CGameLogics1.player.posY -= 4;
                        GameCanvas.checkTiles(CGameLogics1.player);
                        if (CGameLogics1.blocked) {
                            final Sprite player4 = CGameLogics1.player;
                            player4.posY += 4;
                        } else {
                            CGameLogics1.player.setState(5);
                        }
                        GameCanvas.moveView(CGameLogics1.player.posX - (CGameLogics1.screenWidth >> 1), CGameLogics1.player.posY - (CGameLogics1.screenHeight >> 1));
                        break;
                    }
                    // States 4 and 5 move -4 in y each tick until blocked, then undo that step and
                    // land in idle state 6, or in 7 when coming from 5.
                    case 4:
                    case 5: {
                        CGameLogics1.blocked = false;
                        CGameLogics1.player.posY -= 4;
                        GameCanvas.checkTiles(CGameLogics1.player);
                        if (CGameLogics1.blocked) {
                            final Sprite player5 = CGameLogics1.player;
                            player5.posY += 4;
                            if (CGameLogics1.player.state == 5) {
                                CGameLogics1.player.setState(7);
                            } else {
                                CGameLogics1.player.setState(6);
                            }
                        }
                        GameCanvas.moveView(CGameLogics1.player.posX - (CGameLogics1.screenWidth >> 1), CGameLogics1.player.posY - (CGameLogics1.screenHeight >> 1));
                        break;
                    }
                    case 6:
                    case 7: {
                        // Indices 3, 14, 4 and 16 are the same numbers that keyPressed maps to
                        // walking states 0 and 1, so an idle player, for example one that has just
                        // landed, returns to walking while one of these flags is set.
                        if (CGameLogics1.instance.eventFlags[3] || CGameLogics1.instance.eventFlags[14]) {
                            CGameLogics1.player.setState(0);
                            break;
                        }
                        if (CGameLogics1.instance.eventFlags[4] || CGameLogics1.instance.eventFlags[16]) {
                            CGameLogics1.player.setState(1);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        // The arc lasts exactly jumpOffsets.length ticks. jumpStep must be 0
                        // when state 10 or 11 begins. If it were left at 16, the arc would end on
                        // its first tick and drop straight into state 4.
                        if (CGameLogics1.jumpStep >= 16) {
                            CGameLogics1.player.setState(4);
                            break;
                        }
                        // Example: at step 0, 262148 & 0xFFFF is 4 and 262148 >> 16 is 4; at step
                        // 8, -262140 gives 4 and -4. The arithmetic shift keeps the sign of the y
                        // step, which & 0xFFFF drops from the x step.
                        final int n25 = CGameLogics1.jumpOffsets[CGameLogics1.jumpStep];
                        ++CGameLogics1.jumpStep;
                        CGameLogics1.blocked = false;
                        // State 10 subtracts the x step and state 11 adds it. A blocked x step is
                        // undone, but the arc goes on.
                        CGameLogics1.player.posX -= (n25 & 0xFFFF);
                        GameCanvas.checkTiles(CGameLogics1.player);
                        if (CGameLogics1.blocked) {
                            final Sprite player6 = CGameLogics1.player;
                            player6.posX += (n25 & 0xFFFF);
                        }
                        CGameLogics1.blocked = false;
                        CGameLogics1.player.posY += n25 >> 16;
                        GameCanvas.checkTiles(CGameLogics1.player);
                        // A blocked y step ends the arc early in the falling state of the same
                        // facing: 4 for state 10, or 5 for state 11.
                        if (CGameLogics1.blocked) {
                            final Sprite player7 = CGameLogics1.player;
                            player7.posY -= n25 >> 16;
                            CGameLogics1.player.setState(4);
                            break;
                        }
                        GameCanvas.moveView(CGameLogics1.player.posX - (CGameLogics1.screenWidth >> 1), CGameLogics1.player.posY - (CGameLogics1.screenHeight >> 1));
                        break;
                    }
                    case 11: {
                        if (CGameLogics1.jumpStep >= 16) {
                            CGameLogics1.player.setState(5);
                            break;
                        }
                        final int n25 = CGameLogics1.jumpOffsets[CGameLogics1.jumpStep];
                        ++CGameLogics1.jumpStep;
                        CGameLogics1.blocked = false;
                        CGameLogics1.player.posX += (n25 & 0xFFFF);
                        GameCanvas.checkTiles(CGameLogics1.player);
                        if (CGameLogics1.blocked) {
                            final Sprite player8 = CGameLogics1.player;
                            player8.posX -= (n25 & 0xFFFF);
                        }
                        CGameLogics1.blocked = false;
                        CGameLogics1.player.posY += n25 >> 16;
                        GameCanvas.checkTiles(CGameLogics1.player);
                        if (CGameLogics1.blocked) {
                            final Sprite player9 = CGameLogics1.player;
                            player9.posY -= n25 >> 16;
                            CGameLogics1.player.setState(5);
                            break;
                        }
                        GameCanvas.moveView(CGameLogics1.player.posX - (CGameLogics1.screenWidth >> 1), CGameLogics1.player.posY - (CGameLogics1.screenHeight >> 1));
                        break;
                    }
                }
                // The cursor and overlay follow the player after its move. When activeEntity is
                // the player, the last two assignments change nothing.
                CGameLogics1.cursor.posX = CGameLogics1.player.posX;
                CGameLogics1.cursor.posY = CGameLogics1.player.posY;
                CGameLogics1.activeEntity.posX = CGameLogics1.player.posX;
                CGameLogics1.activeEntity.posY = CGameLogics1.player.posY;
                break;
            }
            // Kind 75 swaps the usual roles: 0 and 1 are its waiting states, counted down in
            // values[1], and 2 (-4) and 3 (+4) are its walking states. It attacks in 4 and 5,
            // firing kind 61, is hit in 6 and 7, and on defeat in 8 or 9 leaves pickup 60.
            case 75: {
                final Sprite sprite67 = sprite;
                switch (sprite.state) {
                    case 0: {
                        final Sprite sprite68 = sprite67;
                        if (--sprite68.values[1] <= 0) {
                            sprite67.setState(2);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite67.setState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final Sprite sprite69 = sprite67;
                        if (--sprite69.values[1] <= 0) {
                            sprite67.setState(3);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite67.setState(0);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite67.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite67.setState(0);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite67.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite67.setState(1);
                            break;
                        }
                        break;
                    }
                }
                if (GameUtils.isInRange(sprite67) && (GameCanvas.random.nextInt() & 0x3FF) < 50) {
                    switch (sprite67.state) {
                        case 0:
                        case 2:
                        case 6: {
                            sprite67.values[0] = sprite67.state;
                            sprite67.setState(4);
                            break;
                        }
                        case 1:
                        case 3:
                        case 7: {
                            sprite67.values[0] = sprite67.state;
                            sprite67.setState(5);
                            break;
                        }
                    }
                }
                final Sprite sprite70 = sprite67;
                switch (sprite.state) {
                    case 2: {
                        final Sprite sprite71 = sprite70;
                        sprite71.posX -= 4;
                        final int[] values13 = sprite70.values;
                        final int n26 = 2;
                        values13[n26] -= 4;
                        if (sprite70.values[n26] < 0) {
                            final Sprite sprite72 = sprite70;
                            sprite72.posX += 4;
                            final Sprite sprite73 = sprite70;
                            final int n27 = n26;
                            sprite73.values[n27] += 4;
                            sprite70.setState(3);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        final Sprite sprite74 = sprite70;
                        sprite74.posX += 4;
                        final int[] values14 = sprite70.values;
                        final int n28 = 2;
                        values14[n28] += 4;
                        if (sprite70.values[n28] > 96) {
                            final Sprite sprite75 = sprite70;
                            sprite75.posX -= 4;
                            final Sprite sprite76 = sprite70;
                            final int n29 = n28;
                            sprite76.values[n29] -= 4;
                            sprite70.setState(2);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // These carriers move together with the player by values[3] in y each tick, and the
            // view follows. onCollide sets values[0] to half of extraData[0] when a ride starts.
            // Example: extraData[0] 40 gives 20 ticks at 2 per tick, 40 units, after which
            // values[3] is negated, the player goes idle in state 6 and the carrier goes to state
            // 2.
            case 90:
            case 91:
            case 97:
            case 98:
            case 102: {
                final Sprite sprite77 = sprite;
                sprite77.posY += sprite.values[3];
                final Sprite player10 = CGameLogics1.player;
                player10.posY += sprite.values[3];
                GameCanvas.moveView(CGameLogics1.player.posX - (CGameLogics1.screenWidth >> 1), CGameLogics1.player.posY - (CGameLogics1.screenHeight >> 1));
                final Sprite sprite78 = sprite77;
                if (--sprite78.values[0] <= 0) {
                    final Sprite sprite79 = sprite77;
                    sprite79.values[3] = -sprite79.values[3];
                    CGameLogics1.player.setState(6);
                    sprite77.setState(2);
                    break;
                }
                break;
            }
            // Kind 92 walks in 12 (-4) and 13 (+4), waits in 2 and 1, attacks in 4 and 3, and is
            // hit in 6 and 5. State 0 is handled by no branch here, so in it the sprite stays
            // still until onStillColliding moves it to 14.
            case 92: {
                final Sprite sprite80 = sprite;
                switch (sprite.state) {
                    case 12: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite80.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite80.setState(2);
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (((GameCanvas.random.nextInt() & 0x1F) ^ 0x1F) == 0x0) {
                            sprite80.values[1] = (GameCanvas.random.nextInt() & 0x3F);
                            sprite80.setState(1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final Sprite sprite81 = sprite80;
                        if (--sprite81.values[1] <= 0) {
                            sprite80.setState(13);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite80.setState(2);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final Sprite sprite82 = sprite80;
                        if (--sprite82.values[1] <= 0) {
                            sprite80.setState(12);
                            break;
                        }
                        if (((GameCanvas.random.nextInt() & 0xF) ^ 0xF) == 0x0) {
                            sprite80.setState(1);
                            break;
                        }
                        break;
                    }
                }
                // The facing that walks in 12 and waits in 2 attacks in 4, and the one that walks
                // in 13 and waits in 1 attacks in 3. onAnimationEnd restores values[0] and creates
                // kind 93 on the player.
                if (GameUtils.isInRange(sprite80) && (GameCanvas.random.nextInt() & 0x3FF) < 50) {
                    switch (sprite80.state) {
                        case 12:
                        case 6:
                        case 2: {
                            sprite80.values[0] = sprite80.state;
                            sprite80.setState(4);
                            break;
                        }
                        case 1:
                        case 5:
                        case 13: {
                            sprite80.values[0] = sprite80.state;
                            sprite80.setState(3);
                            break;
                        }
                    }
                }
                final Sprite sprite83 = sprite80;
                switch (sprite.state) {
                    case 12: {
                        final Sprite sprite84 = sprite83;
                        sprite84.posX -= 4;
                        final int[] values15 = sprite83.values;
                        final int n30 = 2;
                        values15[n30] -= 4;
                        if (sprite83.values[n30] < 0) {
                            final Sprite sprite85 = sprite83;
                            sprite85.posX += 4;
                            final Sprite sprite86 = sprite83;
                            final int n31 = n30;
                            sprite86.values[n31] += 4;
                            sprite83.setState(13);
                            break;
                        }
                        break;
                    }
                    case 13: {
                        final Sprite sprite87 = sprite83;
                        sprite87.posX += 4;
                        final int[] values16 = sprite83.values;
                        final int n32 = 2;
                        values16[n32] += 4;
                        if (sprite83.values[n32] > 96) {
                            final Sprite sprite88 = sprite83;
                            sprite88.posX -= 4;
                            final Sprite sprite89 = sprite83;
                            final int n33 = n32;
                            sprite89.values[n33] -= 4;
                            sprite83.setState(12);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * sprite is the one whose kind is switched on, and sprite2 is the one it touched. Most cases
     * ignore sprite2: switches go to state 1, exits change level, hazards and shots hurt the
     * player, and pickups fill slots or heal. Kinds 61, 63, 73, 64 and 65 damage whatever kind
     * they hit by their extraData[4].
     */
    @Override
    public final void onCollide(final Sprite sprite, final Sprite sprite2) {
        switch (sprite.index) {
            // Kinds 6, 8, 13, 20 to 22, 25 to 28, 30, 31, 33, 34, 56 and 82 only go to state 1
            // here. The effect comes when that animation ends, where onAnimationEnd messages other
            // kinds; for example kind 6 messages kind 5, whose animation end calls
            // markCellCleared.
            case 6: {
                sprite.setState(1);
                break;
            }
            case 8: {
                sprite.setState(1);
                break;
            }
            // Exit kinds. Kind 12 is messaged by kinds 27 and 42, kind 81 by kind 49's last
            // defeat, kind 100 by kind 75's defeat, and kind 101 by kind 92's.
            case 12:
            case 81:
            case 100:
            case 101: {
                MusicPlayer.stopMusic();
                // levelIndex is raised before the check. Leaving level 5 makes it 6 and ends the
                // run, while leaving level 2 makes it 3 and calls changeLevel(2, 6), since 4 + 3 -
                // 1 is 6.
                if (++CGameLogics1.levelIndex > 5) {
                    if (CGameLogics1.gameWon) {
                        GameCanvas.changeLevel(2, 1);
                    } else {
                        GameCanvas.changeLevel(2, 11);
                    }
                } else {
                    // saveState runs after levelIndex has been raised, so it sees the number of
                    // the level about to start.
                    CGameLogics2.saveState();
                    GameCanvas.changeLevel(2, 4 + CGameLogics1.levelIndex - 1);
                }
                break;
            }
            case 13: {
                sprite.setState(1);
                break;
            }
            case 14: {
                final Sprite player11 = CGameLogics1.player;
                // Bit 0 of player.values[1] records that kind 14 was collected; onStillColliding checks
                // it before kind 42 can change state.
                player11.values[1] |= 0x1;
                GameCanvas.removeSprite(sprite);
                break;
            }
            case 20: {
                sprite.setState(1);
                break;
            }
            case 21: {
                sprite.setState(1);
                break;
            }
            case 22: {
                sprite.setState(1);
                break;
            }
            case 25: {
                sprite.setState(1);
                break;
            }
            case 26: {
                sprite.setState(1);
                break;
            }
            case 27: {
                sprite.setState(1);
                break;
            }
            case 28: {
                sprite.setState(1);
                break;
            }
            case 30: {
                sprite.setState(1);
                break;
            }
            case 31: {
                sprite.setState(1);
                break;
            }
            case 33: {
                sprite.setState(1);
                break;
            }
            case 34: {
                sprite.setState(1);
                break;
            }
            case 38:
            case 39:
            case 40:
            case 41:
            case 79:
            case 93:
            case 99: {
                // These hazards hurt by their own extraData[0]. Kinds 79, 93 and 99 are removed by
                // onAnimationEnd, not here.
                applyDamage(sprite.extraData[0]);
                break;
            }
            // Shots fired by kinds 50, 52, 54 and 58 hurt the player by their extraData[2] and are
            // removed. sprite2 is not checked, so any contact that reaches onCollide has this
            // effect.
            case 51:
            case 53:
            case 55:
            case 74: {
                applyDamage(sprite.extraData[2]);
                GameCanvas.removeSprite(sprite);
                break;
            }
            case 56: {
                sprite.setState(1);
                break;
            }
            // Pickup 60, which kind 75 leaves on defeat, goes into slot 4 and becomes the cursor
            // at once.
            case 60: {
                GameCanvas.removeSprite(sprite);
                CGameLogics1.slotTypes[4] = 60;
                CGameLogics1.slotIndex = 4;
                cycleSlot(0);
                break;
            }
            case 61:
            case 63:
            case 73: {
                // These sprites are removed unless the target is kind 92 in state 0, which ignores
                // hits. In every case they go on to the shared code below, where extraData[4] is
                // the damage.
                if (sprite2.index != 92 || sprite2.state != 0) {
                    GameCanvas.removeSprite(sprite);
                }
                // falls through to the shared hit handling
            }
            // In the shared hit handling, sprite2's kind decides the reaction and
            // sprite.extraData[4] is the damage. Most target kinds flinch into a hit state when
            // walking or waiting, and on reaching 0 health go to a defeat state that depends on
            // their facing.
            case 64:
            case 65: {
                switch (sprite2.index) {
                    case 11: {
                        // Kind 11 flashes to state 1, which onAnimationEnd turns back to 0. On reaching
                        // 0 health it moves to state 2, score rises by one and checkGoal runs.
                        final int n46 = sprite.extraData[4];
                        final Sprite sprite6 = sprite2;
                        switch (sprite2.state) {
                            case 0: {
                                sprite6.setState(1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        final int[] extraData4 = sprite6.extraData;
                        final int n47 = 0;
                        final int n48 = extraData4[n47] - n46;
                        extraData4[n47] = n48;
                        if (n48 <= 0) {
                            sprite6.setState(2);
                            ++CGameLogics1.score;
                            GameUtils.checkGoal();
                        }
                        break;
                    }
                    case 49: {
                        final int n65 = sprite.extraData[4];
                        final Sprite sprite12 = sprite2;
                        int n66 = 0;
                        int n67 = 3;
                        // Kind 49 drains extraData[0], [1] or [2] depending on its state group.
                        // Emptying a pool sets 2/3, 6/7 or 10/11. onAnimationEnd moves the first two on
                        // to the next group's paused states; the last creates pickup 65 and sets
                        // kind 81 to state 1.
                        switch (sprite2.state) {
                            case 0:
                            case 12:
                            case 14: {
                                sprite12.setState(14);
                                n66 = sprite12.extraData[0] - n65;
                                sprite12.extraData[0] = n66;
                                n67 = 2;
                                break;
                            }
                            case 1:
                            case 13:
                            case 15: {
                                sprite12.setState(15);
                                n66 = sprite12.extraData[0] - n65;
                                sprite12.extraData[0] = n66;
                                n67 = 3;
                                break;
                            }
                            case 4:
                            case 16:
                            case 20: {
                                sprite12.setState(16);
                                n66 = sprite12.extraData[1] - n65;
                                sprite12.extraData[1] = n66;
                                n67 = 6;
                                break;
                            }
                            case 5:
                            case 17:
                            case 21: {
                                sprite12.setState(17);
                                n66 = sprite12.extraData[1] - n65;
                                sprite12.extraData[1] = n66;
                                n67 = 7;
                                break;
                            }
                            case 8:
                            case 18:
                            case 22: {
                                sprite12.setState(18);
                                n66 = sprite12.extraData[2] - n65;
                                sprite12.extraData[2] = n66;
                                n67 = 10;
                                break;
                            }
                            case 9:
                            case 19:
                            case 23: {
                                sprite12.setState(19);
                                n66 = sprite12.extraData[2] - n65;
                                sprite12.extraData[2] = n66;
                                n67 = 11;
                                break;
                            }
                        }
                        // Example: kind 49 in state 4 with extraData[1] 3 takes two hits of 2. The
                        // first gives state 16 with 1 left; the second gives -1 and state 6, which
                        // onAnimationEnd turns into 22, the waiting state of the last group.
                        if (n66 <= 0) {
                            sprite12.setState(n67);
                        }
                        break;
                    }
                    // Walking or waiting states 0, 6, 1 and 9 flinch into 7 or 8, while the attack
                    // states 4 and 5 only choose a defeat state; states 0 and 6 fall through to
                    // choose 2. Example: state 0 with 1 health hit for 1 goes to 7 and then
                    // straight to 2.
                    case 50: {
                        final int n61 = sprite.extraData[4];
                        final Sprite sprite11 = sprite2;
                        int n62 = 3;
                        switch (sprite2.state) {
                            case 0:
                            case 6: {
                                sprite11.setState(7);
                                // falls through
                            }
                            case 4: {
                                n62 = 2;
                                break;
                            }
                            case 1:
                            case 9: {
                                sprite11.setState(8);
                                n62 = 3;
                                break;
                            }
                            case 5: {
                                n62 = 3;
                                break;
                            }
                        }
                        final int[] extraData8 = sprite11.extraData;
                        final int n63 = 0;
                        final int n64 = extraData8[n63] - n61;
                        extraData8[n63] = n64;
                        if (n64 <= 0) {
                            sprite11.setState(n62);
                        }
                        break;
                    }
                    // Hits in 0 or 6 flinch to 9 and choose defeat state 5, and hits in 1 or 7
                    // flinch to 8 and choose 4. The attack states 2 and 3 choose 5 and 4 without
                    // flinching, and a hit in 8 or 9 keeps the default 5.
                    case 52: {
                        final int n57 = sprite.extraData[4];
                        final Sprite sprite10 = sprite2;
                        int n58 = 5;
                        switch (sprite2.state) {
                            case 0:
                            case 6: {
                                sprite10.setState(9);
                                n58 = 5;
                                break;
                            }
                            case 1:
                            case 7: {
                                sprite10.setState(8);
                                n58 = 4;
                                break;
                            }
                            case 2: {
                                n58 = 5;
                                break;
                            }
                            case 3: {
                                n58 = 4;
                                break;
                            }
                        }
                        final int[] extraData7 = sprite10.extraData;
                        final int n59 = 0;
                        final int n60 = extraData7[n59] - n57;
                        extraData7[n59] = n60;
                        if (n60 <= 0) {
                            sprite10.setState(n58);
                        }
                        break;
                    }
                    // States 0 and 4 flinch to 6 and states 1 and 5 to 7. The attack states 8 and
                    // 9 only choose defeat state 2 or 3.
                    case 54: {
                        final int n38 = sprite.extraData[4];
                        final Sprite sprite4 = sprite2;
                        int n39 = 3;
                        switch (sprite2.state) {
                            case 0:
                            case 4: {
                                sprite4.setState(6);
                                n39 = 2;
                                break;
                            }
                            case 8: {
                                n39 = 2;
                                break;
                            }
                            case 1:
                            case 5: {
                                sprite4.setState(7);
                                n39 = 3;
                                break;
                            }
                            case 9: {
                                n39 = 3;
                                break;
                            }
                        }
                        final int[] extraData2 = sprite4.extraData;
                        final int n40 = 0;
                        final int n41 = extraData2[n40] - n38;
                        extraData2[n40] = n41;
                        if (n41 <= 0) {
                            sprite4.setState(n39);
                        }
                        break;
                    }
                    // States 0 and 4 flinch to 8 and states 1 and 5 to 9. The attack states 6 and
                    // 7 choose defeat state 2 or 3 directly, and the default 2 covers the hit
                    // states.
                    case 57: {
                        final int n49 = sprite.extraData[4];
                        final Sprite sprite8 = sprite2;
                        int n50 = 2;
                        switch (sprite2.state) {
                            case 0:
                            case 4: {
                                sprite8.setState(8);
                                n50 = 2;
                                break;
                            }
                            case 1:
                            case 5: {
                                sprite8.setState(9);
                                n50 = 3;
                                break;
                            }
                            case 6: {
                                n50 = 2;
                                break;
                            }
                            case 7: {
                                n50 = 3;
                                break;
                            }
                        }
                        final int[] extraData5 = sprite8.extraData;
                        final int n51 = 0;
                        final int n52 = extraData5[n51] - n49;
                        extraData5[n51] = n52;
                        if (n52 <= 0) {
                            sprite8.setState(n50);
                        }
                        break;
                    }
                    // States 0 and 2 flinch to 4 and states 1 and 3 to 5. The attack states 8 and
                    // 9 keep their state, and defeat is 6 or 7.
                    case 58: {
                        final int n42 = sprite.extraData[4];
                        final Sprite sprite5 = sprite2;
                        int n43 = 6;
                        switch (sprite2.state) {
                            case 0:
                            case 2: {
                                sprite5.setState(4);
                                n43 = 6;
                                break;
                            }
                            case 1:
                            case 3: {
                                sprite5.setState(5);
                                n43 = 7;
                                break;
                            }
                            case 8: {
                                n43 = 6;
                                break;
                            }
                            case 9: {
                                n43 = 7;
                                break;
                            }
                        }
                        final int[] extraData3 = sprite5.extraData;
                        final int n44 = 0;
                        final int n45 = extraData3[n44] - n42;
                        extraData3[n44] = n45;
                        if (n45 <= 0) {
                            sprite5.setState(n43);
                        }
                        break;
                    }
                    // When the target is the player, pickups 64 and 65 go into slots 2 and 1 and
                    // become the cursor. Any other kind here, such as shot 61 from kind 75, hurts
                    // the player by its extraData[4].
                    case 59: {
                        switch (sprite.index) {
                            case 64: {
                                GameCanvas.removeSprite(sprite);
                                CGameLogics1.slotTypes[2] = 64;
                                CGameLogics1.slotIndex = 2;
                                cycleSlot(0);
                                break;
                            }
                            case 65: {
                                GameCanvas.removeSprite(sprite);
                                CGameLogics1.slotTypes[1] = 65;
                                CGameLogics1.slotIndex = 1;
                                cycleSlot(0);
                                break;
                            }
                            default: {
                                applyDamage(sprite.extraData[4]);
                                break;
                            }
                        }
                        break;
                    }
                    // Kind 75's defeat also messages kind 100, one of the exit kinds at the top of
                    // this method, and calls clearKind(100).
                    case 75: {
                        final int n34 = sprite.extraData[4];
                        final Sprite sprite3 = sprite2;
                        int n35 = 8;
                        switch (sprite2.state) {
                            case 0:
                            case 2: {
                                sprite3.setState(6);
                                n35 = 8;
                                break;
                            }
                            case 1:
                            case 3: {
                                sprite3.setState(7);
                                n35 = 9;
                                break;
                            }
                            case 4: {
                                n35 = 8;
                                break;
                            }
                            case 5: {
                                n35 = 9;
                                break;
                            }
                        }
                        final int[] extraData = sprite3.extraData;
                        final int n36 = 0;
                        final int n37 = extraData[n36] - n34;
                        extraData[n36] = n37;
                        if (n37 <= 0) {
                            sprite3.setState(n35);
                            GameCanvas.sendSpriteMessage(100, 1);
                            GameUtils.clearKind(100);
                        }
                        break;
                    }
                    // Kind 92 ignores hits in state 0 and has two health pools. extraData[0] is
                    // drained first; emptying it sets 7 or 8, after which onAnimationEnd returns
                    // the sprite to the state in values[0]. Later hits drain extraData[1], and
                    // emptying that sets 10 or 11 and messages exit kind 101.
                    case 92: {
                        if (sprite2.state == 0) {
                            break;
                        }
                        final int n68 = sprite.extraData[4];
                        final Sprite sprite13 = sprite2;
                        int n69 = 10;
                        int n70 = 8;
                        switch (sprite2.state) {
                            case 1:
                            case 13: {
                                sprite13.setState(5);
                                // falls through
                            }
                            // values[0] holds the waiting state to return to after recovery: 1 for
                            // the facing that walks in 13, and 2 for the one that walks in 12.
                            // States 1 and 13 set flinch state 5 and fall through to here.
                            case 3: {
                                n69 = 11;
                                n70 = 7;
                                final Sprite sprite14 = sprite13;
                                final int n71 = 0;
                                sprite14.values[n71] = 1;
                                break;
                            }
                            case 2:
                            case 12: {
                                sprite13.setState(6);
                                n69 = 10;
                                n70 = 8;
                                final Sprite sprite15 = sprite13;
                                final int n72 = 0;
                                sprite15.values[n72] = 2;
                                break;
                            }
                            case 4: {
                                n69 = 10;
                                n70 = 8;
                                final Sprite sprite16 = sprite13;
                                final int n73 = 0;
                                sprite16.values[n73] = 2;
                                break;
                            }
                        }
                        // Example: extraData[0] 2 and extraData[1] 4 with damage 2. The first hit
                        // empties pool 0 and sets 7 or 8, and the next two bring pool 1 to 0 and
                        // set 10 or 11. Damage beyond what is left in pool 0 is not carried into
                        // pool 1.
                        if (sprite13.extraData[0] > 0) {
                            final int[] extraData9 = sprite13.extraData;
                            final int n74 = 0;
                            final int n75 = extraData9[n74] - n68;
                            extraData9[n74] = n75;
                            if (n75 <= 0) {
                                sprite13.setState(n70);
                            }
                        } else {
                            final int[] extraData10 = sprite13.extraData;
                            final int n76 = 1;
                            final int n77 = extraData10[n76] - n68;
                            extraData10[n76] = n77;
                            if (n77 <= 0) {
                                sprite13.setState(n69);
                                GameCanvas.sendSpriteMessage(101, 1);
                                GameUtils.clearKind(101);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Pickup 62, which kind 42 leaves, goes into slot 3 and becomes the cursor.
            case 62: {
                GameCanvas.removeSprite(sprite);
                CGameLogics1.slotTypes[3] = 62;
                CGameLogics1.slotIndex = 3;
                cycleSlot(0);
                break;
            }
            case 82: {
                sprite.setState(1);
                break;
            }
            // Heals by the pickup's extraData[0] with no upper limit, then refreshes the overlay.
            // A large enough heal removes the overlay by pointing activeEntity back at the player.
            case 89: {
                final Sprite player12 = CGameLogics1.player;
                player12.extraData[0] += sprite.extraData[0];
                GameCanvas.removeSprite(sprite);
                updateHealthIndicator();
                break;
            }
            // Touching a carrier in state 0 starts a ride: the carrier goes to 1 and the player to
            // 12, a state that keyPressed ignores and the player tick does not move. A values[3]
            // of 0 becomes 2 so that the ride moves. Touching a carrier in state 2 puts it back to
            // 0, so the next touch starts another ride.
            case 90:
            case 91:
            case 97:
            case 98:
            case 102: {
                final Sprite sprite17 = sprite;
                switch (sprite.state) {
                    case 0: {
                        sprite17.setState(1);
                        CGameLogics1.player.setState(12);
                        sprite17.values[0] = sprite17.extraData[0] >> 1;
                        if (sprite17.values[3] == 0) {
                            sprite17.values[3] = 2;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        sprite17.setState(0);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles repeated contact with the player as sprite2; other pairs are ignored. Kinds 48, 47,
     * 42 and 92 react only while eventFlags[5] or eventFlags[15] is set, the same numbers
     * keyPressed treats as the key that puts the player into states 2 and 3.
     */
    @Override
    public final void onStillColliding(final Sprite sprite, final Sprite sprite2) {
        switch (sprite2.index) {
            case 59: {
                final Sprite sprite3 = sprite;
                final CGameLogics1 gameLogics1 = this;
                switch (sprite.index) {
                    case 48: {
                        if (!gameLogics1.eventFlags[5]) {
                            if (!gameLogics1.eventFlags[15]) {
                                break;
                            }
                        }
                        // Kind 48 goes to state 2 here and kind 47 to state 3. onAnimationEnd
                        // moves both on to 4.
                        sprite3.setState(2);
                        // collectedCount counts items taken here; itemCount counts those set up in
                        // onCreate.
                        ++CGameLogics1.collectedCount;
                        GameUtils.checkGoal();
                        break;
                    }
                    case 47: {
                        if (!gameLogics1.eventFlags[5]) {
                            if (!gameLogics1.eventFlags[15]) {
                                break;
                            }
                        }
                        sprite3.setState(3);
                        ++CGameLogics1.collectedCount;
                        GameUtils.checkGoal();
                        break;
                    }
                    case 42: {
                        if (!gameLogics1.eventFlags[5]) {
                            if (!gameLogics1.eventFlags[15]) {
                                break;
                            }
                        }
                        // Kind 42 changes state only after kind 14 has been collected. onAnimationEnd
                        // then creates pickup 62 and sets kind 12, which advances the level on
                        // contact, to state 1.
                        if ((CGameLogics1.player.values[1] & 0x1) != 0x1) {
                            break;
                        }
                        sprite3.setState(1);
                        break;
                    }
                    // Sets 14 whatever the current state. onAnimationEnd turns 14 into waiting
                    // state 2, which takes kind 92 out of state 0, where it ignores hits and does
                    // not move.
                    case 92: {
                        if (!gameLogics1.eventFlags[5]) {
                            if (!gameLogics1.eventFlags[15]) {
                                break;
                            }
                        }
                        sprite3.setState(14);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Only the player and the moving shots react to tiles, and only the low byte of tile is
     * tested; tileIndex is not used. The player tick reads blocked straight after checkTiles, so
     * the step logic depends on these contacts arriving during that call.
     */
    @Override
    public final void onTileContact(final Sprite sprite, final int tileIndex, final short tile) {
        switch (sprite.index) {
            case 59: {
                // A non-zero low byte of tile makes the player's current checkTiles step count as
                // blocked, or removes a projectile.
                if ((tile & 0xFF) != 0x0) {
                    CGameLogics1.blocked = true;
                    break;
                }
                break;
            }
            case 51:
            case 53:
            case 55:
            case 61:
            case 63:
            case 73:
            case 74: {
                if ((tile & 0xFF) != 0x0) {
                    GameCanvas.removeSprite(sprite);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Copies each new player state to the cursor and overlay. This is how firing works: the fire
     * key puts the player in 2 or 3, the cursor copies that state, and when the cursor's animation
     * ends onAnimationEnd creates the shot and returns the player to idle.
     */
    @Override
    public final void onStateChange(final Sprite sprite) {
        switch (sprite.index) {
            case 59: {
                switch (sprite.state) {
                    // On the death states the cursor and any overlay are removed from the scene,
                    // though the fields keep referring to them until release.
                    case 14:
                    case 15: {
                        GameCanvas.removeSprite(CGameLogics1.cursor);
                        if (CGameLogics1.activeEntity != CGameLogics1.player) {
                            GameCanvas.removeSprite(CGameLogics1.activeEntity);
                            return;
                        }
                        break;
                    }
                    // In every other state the overlay, if any, and the cursor take the player's
                    // state. This dereferences cursor, so it requires onCreate to have made one.
                    default: {
                        if (CGameLogics1.activeEntity != CGameLogics1.player) {
                            CGameLogics1.activeEntity.setState(CGameLogics1.player.state);
                        }
                        CGameLogics1.cursor.setState(CGameLogics1.player.state);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Moves each kind on when its current animation finishes: recovery from hit states, shots at
     * the end of attacks, messages that chain switches together, pickups on defeat, and the level
     * change after the player's death.
     */
    @Override
    public final void onAnimationEnd(final Sprite sprite) {
        switch (sprite.index) {
            // These kinds only mark their map cell through markCellCleared. Several are reached by
            // messages from the cases below, for example 5 from kind 6, 23 from 25 and 24 from 26.
            case 5:
            case 7:
            case 12:
            case 16:
            case 17:
            case 18:
            case 19:
            case 23:
            case 24:
            case 29:
            case 32:
            case 35:
            case 81: {
                GameUtils.markCellCleared(sprite);
                break;
            }
            case 6: {
                GameCanvas.sendSpriteMessage(5, 1);
                break;
            }
            // Kinds 8 and 28 message kinds 67 and 35 and then call clearKind(67); kinds 22 and 56
            // below do the same with 66 and 7.
            case 8:
            case 28: {
                GameCanvas.sendSpriteMessage(67, 1);
                GameCanvas.sendSpriteMessage(35, 1);
                GameUtils.clearKind(67);
                break;
            }
            case 11: {
                if (sprite.state == 1) {
                    sprite.setState(0);
                }
                break;
            }
            case 13: {
                GameCanvas.sendSpriteMessage(15, 1);
                break;
            }
            // Kind 15 is messaged by kind 13 and leaves pickup 64 in state 14, the state used for
            // every pickup created in this method.
            case 15: {
                GameCanvas.createSprite(64, sprite.posX, sprite.posY).setState(14);
                break;
            }
            case 20: {
                GameCanvas.sendSpriteMessage(16, 1);
                break;
            }
            case 21: {
                GameCanvas.sendSpriteMessage(18, 1);
                break;
            }
            case 22:
            case 56: {
                GameCanvas.sendSpriteMessage(66, 1);
                GameCanvas.sendSpriteMessage(7, 1);
                GameUtils.clearKind(66);
                break;
            }
            case 25: {
                GameCanvas.sendSpriteMessage(23, 1);
                break;
            }
            case 26: {
                GameCanvas.sendSpriteMessage(24, 1);
                break;
            }
            case 27: {
                GameCanvas.sendSpriteMessage(12, 1);
                break;
            }
            case 30: {
                GameCanvas.sendSpriteMessage(29, 3);
                break;
            }
            case 31: {
                GameCanvas.sendSpriteMessage(17, 3);
                break;
            }
            case 33: {
                GameCanvas.sendSpriteMessage(32, 1);
                break;
            }
            case 34: {
                GameCanvas.sendSpriteMessage(19, 3);
                break;
            }
            case 42: {
                sprite.setState(2);
                GameCanvas.createSprite(62, sprite.posX, sprite.posY).setState(14);
                GameCanvas.sendSpriteMessage(12, 1);
                break;
            }
            case 47:
            case 48: {
                sprite.setState(4);
                break;
            }
            // Hit states 14 to 19 return to the waiting state of the same group (14 to 12, 16 to
            // 20, 18 to 22, and likewise for the other facing), so a hit never moves kind 49 to
            // another group.
            case 49: {
                final Sprite sprite57 = sprite;
                switch (sprite.state) {
                    case 2: {
                        sprite57.setState(20);
                        break;
                    }
                    case 3: {
                        sprite57.setState(21);
                        break;
                    }
                    case 6: {
                        sprite57.setState(22);
                        break;
                    }
                    case 7: {
                        sprite57.setState(23);
                        break;
                    }
                    case 10:
                    case 11: {
                        GameCanvas.createSprite(65, sprite57.posX, sprite57.posY).setState(14);
                        GameCanvas.sendSpriteMessage(81, 1);
                        break;
                    }
                    case 14: {
                        sprite57.setState(12);
                        break;
                    }
                    case 15: {
                        sprite57.setState(13);
                        break;
                    }
                    case 16: {
                        sprite57.setState(20);
                        break;
                    }
                    case 17: {
                        sprite57.setState(21);
                        break;
                    }
                    case 18: {
                        sprite57.setState(22);
                        break;
                    }
                    case 19: {
                        sprite57.setState(23);
                        break;
                    }
                }
                break;
            }
            // When attack 4 ends, kind 50 fires kind 51 in state 1, offset by the shot's
            // extraData[4]; when 5 ends, it fires state 0 offset by extraData[3]. The offset is
            // read from the new shot, so each shot kind carries its own spawn distance. Hit states
            // 7 and 8 return to waiting states 6 and 9.
            case 50: {
                final Sprite sprite58 = sprite;
                switch (sprite.state) {
                    case 4: {
                        // The saved state is restored before the shot is created, so the shooter
                        // resumes its walk or wait while the shot travels.
                        sprite58.setState(sprite58.values[0]);
                        final Sprite sprite59 = GameCanvas.createSprite(51, sprite58.posX, sprite58.posY);
                        sprite59.setState(1);
                        final Sprite sprite60 = sprite59;
                        sprite60.posX += sprite59.extraData[4];
                        break;
                    }
                    case 5: {
                        sprite58.setState(sprite58.values[0]);
                        final Sprite sprite61 = GameCanvas.createSprite(51, sprite58.posX, sprite58.posY);
                        sprite61.setState(0);
                        final Sprite sprite62 = sprite61;
                        sprite62.posX += sprite61.extraData[3];
                        break;
                    }
                    case 7: {
                        sprite58.setState(6);
                        break;
                    }
                    case 8: {
                        sprite58.setState(9);
                        break;
                    }
                }
                break;
            }
            // Kind 52 pairs these the other way round: attack 2 fires kind 53 in state 0 with
            // offset extraData[3], and attack 3 fires state 1 with extraData[4]. Hit 8 returns to
            // waiting state 7 and hit 9 to 6.
            case 52: {
                final Sprite sprite7 = sprite;
                switch (sprite.state) {
                    case 2: {
                        sprite7.setState(sprite7.values[0]);
                        final Sprite sprite8 = GameCanvas.createSprite(53, sprite7.posX, sprite7.posY);
                        sprite8.setState(0);
                        final Sprite sprite9 = sprite8;
                        sprite9.posX += sprite8.extraData[3];
                        break;
                    }
                    case 3: {
                        sprite7.setState(sprite7.values[0]);
                        final Sprite sprite10 = GameCanvas.createSprite(53, sprite7.posX, sprite7.posY);
                        sprite10.setState(1);
                        final Sprite sprite11 = sprite10;
                        sprite11.posX += sprite10.extraData[4];
                        break;
                    }
                    case 8: {
                        sprite7.setState(7);
                        break;
                    }
                    case 9: {
                        sprite7.setState(6);
                        break;
                    }
                }
                break;
            }
            // Hit states 6 and 7 return to waiting states 4 and 5. Attack 8 fires kind 55 in state
            // 1 with offset extraData[4], and attack 9 fires it in state 0 with extraData[3].
            case 54: {
                final Sprite sprite12 = sprite;
                switch (sprite.state) {
                    case 6: {
                        sprite12.setState(4);
                        break;
                    }
                    case 7: {
                        sprite12.setState(5);
                        break;
                    }
                    case 8: {
                        sprite12.setState(sprite12.values[0]);
                        final Sprite sprite13 = GameCanvas.createSprite(55, sprite12.posX, sprite12.posY);
                        sprite13.setState(1);
                        final Sprite sprite14 = sprite13;
                        sprite14.posX += sprite13.extraData[4];
                        break;
                    }
                    case 9: {
                        sprite12.setState(sprite12.values[0]);
                        final Sprite sprite15 = GameCanvas.createSprite(55, sprite12.posX, sprite12.posY);
                        sprite15.setState(0);
                        final Sprite sprite16 = sprite15;
                        sprite16.posX += sprite15.extraData[3];
                        break;
                    }
                }
                break;
            }
            // When attack 6 or 7 ends, kind 57 creates hazard 79 on the player. onCollide turns
            // that hazard into damage from its extraData[0], and this method removes it when its
            // own animation ends.
            case 57: {
                final Sprite sprite17 = sprite;
                switch (sprite.state) {
                    case 6:
                    case 7: {
                        sprite17.setState(sprite17.values[0]);
                        GameCanvas.createSprite(79, CGameLogics1.player.posX, CGameLogics1.player.posY);
                        break;
                    }
                    case 8: {
                        sprite17.setState(4);
                        break;
                    }
                    case 9: {
                        sprite17.setState(5);
                        break;
                    }
                }
                break;
            }
            // Hit states 4 and 5 return to waiting states 2 and 3. Attack 8 fires kind 74 in state
            // 0 with offset extraData[3], and attack 9 fires it in state 1 with extraData[4].
            case 58: {
                final Sprite sprite18 = sprite;
                switch (sprite.state) {
                    case 4: {
                        sprite18.setState(2);
                        break;
                    }
                    case 5: {
                        sprite18.setState(3);
                        break;
                    }
                    case 8: {
                        sprite18.setState(sprite18.values[0]);
                        final Sprite sprite19 = GameCanvas.createSprite(74, sprite18.posX, sprite18.posY);
                        sprite19.setState(0);
                        final Sprite sprite20 = sprite19;
                        sprite20.posX += sprite19.extraData[3];
                        break;
                    }
                    case 9: {
                        sprite18.setState(sprite18.values[0]);
                        final Sprite sprite21 = GameCanvas.createSprite(74, sprite18.posX, sprite18.posY);
                        sprite21.setState(1);
                        final Sprite sprite22 = sprite21;
                        sprite22.posX += sprite21.extraData[4];
                        break;
                    }
                }
                break;
            }
            // For the player, hit states 8 and 9 return to idle 6 and 7, and the end of a death
            // animation leaves the level through changeLevel(2, 9).
            case 59: {
                switch (CGameLogics1.player.state) {
                    case 8: {
                        CGameLogics1.player.setState(6);
                        break;
                    }
                    case 9: {
                        CGameLogics1.player.setState(7);
                        break;
                    }
                    case 14:
                    case 15: {
                        GameCanvas.changeLevel(2, 9);
                        break;
                    }
                }
                break;
            }
            // Cursor kinds 60, 62, 64 and 72 fire when their copy of the player's state 2 or 3
            // finishes. The shot kind is the cursor's extraData[0], and the x offset is the new
            // shot's extraData[2] or extraData[3]. A negative extraData[0] fires nothing but still
            // returns the player to idle.
            case 60:
            case 62:
            case 64:
            case 72: {
                switch (sprite.state) {
                    case 2: {
                        final Sprite sprite31 = sprite;
                        if (sprite31.extraData[0] >= 0) {
                            final Sprite sprite32 = GameCanvas.createSprite(sprite31.extraData[0], sprite31.posX, sprite31.posY);
                            sprite32.setState(0);
                            final Sprite sprite33 = sprite32;
                            // Set with = from the cursor's x, so the offset is measured from the
                            // cursor, which stands at the player's position.
                            sprite33.posX = sprite31.posX + sprite32.extraData[2];
                        }
                        CGameLogics1.player.setState(6);
                        break;
                    }
                    case 3: {
                        final Sprite sprite34 = sprite;
                        if (sprite34.extraData[0] >= 0) {
                            final Sprite sprite35 = GameCanvas.createSprite(sprite34.extraData[0], sprite34.posX, sprite34.posY);
                            sprite35.setState(1);
                            final Sprite sprite36 = sprite35;
                            sprite36.posX = sprite34.posX + sprite35.extraData[3];
                        }
                        CGameLogics1.player.setState(7);
                        break;
                    }
                }
                break;
            }
            // Attack 4 fires kind 61 in state 0 with offset extraData[2], and attack 5 fires it in
            // state 1 with extraData[3]. Hit states 6 and 7 return to waiting states 0 and 1, and
            // defeat in 8 or 9 leaves pickup 60.
            case 75: {
                final Sprite sprite23 = sprite;
                switch (sprite.state) {
                    case 4: {
                        sprite23.setState(sprite23.values[0]);
                        final Sprite sprite24 = GameCanvas.createSprite(61, sprite23.posX, sprite23.posY);
                        sprite24.setState(0);
                        final Sprite sprite25 = sprite24;
                        sprite25.posX += sprite24.extraData[2];
                        break;
                    }
                    case 5: {
                        sprite23.setState(sprite23.values[0]);
                        final Sprite sprite26 = GameCanvas.createSprite(61, sprite23.posX, sprite23.posY);
                        sprite26.setState(1);
                        final Sprite sprite27 = sprite26;
                        sprite27.posX += sprite26.extraData[3];
                        break;
                    }
                    case 6: {
                        sprite23.setState(0);
                        break;
                    }
                    case 7: {
                        sprite23.setState(1);
                        break;
                    }
                    case 8:
                    case 9: {
                        GameCanvas.createSprite(60, sprite23.posX, sprite23.posY).setState(14);
                        break;
                    }
                }
                break;
            }
            // Hazards 79, 93 and 99 last one animation and are then removed; while they exist,
            // contact with them hurts the player in onCollide.
            case 79:
            case 93:
            case 99: {
                GameCanvas.removeSprite(sprite);
                break;
            }
            // Kind 82 is set to state 1 by a touch, and when that ends it messages kind 83 and
            // calls clearKind(83).
            case 82: {
                GameCanvas.sendSpriteMessage(83, 1);
                GameUtils.clearKind(83);
                break;
            }
            // Hit states 5 and 6 return to waiting states 1 and 2. States 7 and 8, set when the
            // first pool empties, return to the state that onCollide stored in values[0], and 14,
            // set by onStillColliding, goes to waiting state 2.
            case 92: {
                final Sprite sprite28 = sprite;
                switch (sprite.state) {
                    case 5: {
                        sprite28.setState(1);
                        break;
                    }
                    case 6: {
                        sprite28.setState(2);
                        break;
                    }
                    case 7:
                    case 8: {
                        sprite28.setState(sprite28.values[0]);
                        break;
                    }
                    case 3: {
                        sprite28.setState(sprite28.values[0]);
                        final Sprite sprite29 = GameCanvas.createSprite(93, CGameLogics1.player.posX, CGameLogics1.player.posY);
                        // nextInt() % 4 lies between -3 and 3, so its absolute value gives a state
                        // from 0 to 3; for example -7 % 4 is -3, which gives 3.
                        sprite29.setState(Math.abs(GameCanvas.random.nextInt() % 4));
                        break;
                    }
                    case 4: {
                        sprite28.setState(sprite28.values[0]);
                        final Sprite sprite30 = GameCanvas.createSprite(93, CGameLogics1.player.posX, CGameLogics1.player.posY);
                        sprite30.setState(Math.abs(GameCanvas.random.nextInt() % 4));
                        break;
                    }
                    case 14: {
                        sprite28.setState(2);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Counts kinds 11, 47 and 48 as they appear, wires up the player, and moves menu entries into
     * level coordinates.
     */
    @Override
    public final void onCreate(final Sprite sprite) {
        switch (sprite.index) {
            case 11: {
                ++CGameLogics1.targetCount;
                break;
            }
            case 59: {
                CGameLogics1.player = sprite;
                // values[0] keeps the starting health as the maximum, which updateHealthIndicator
                // divides into fifths while extraData[0] goes down.
                sprite.values[0] = CGameLogics1.player.extraData[0];
                CGameLogics1.activeEntity = CGameLogics1.player;
                // The first cursor is kind 72. reset replaces it through cycleSlot(0) with slot 0,
                // which also holds 72.
                CGameLogics1.cursor = GameCanvas.createSprite(72, CGameLogics1.player.posX, CGameLogics1.player.posY);
                break;
            }
            // keyPressed creates menu entries at view coordinates. Adding the scroll offsets turns
            // them into level coordinates, and paintSprite subtracts the same offsets, so the menu
            // is drawn at the view centre while the scroll stays unchanged.
            case 96:
            case 95:
            case 94: {
                final Sprite sprite3 = sprite;
                sprite3.posX += GameCanvas.currentLevel.lastScrollX;
                final Sprite sprite4 = sprite;
                sprite4.posY += GameCanvas.currentLevel.lastScrollY;
                break;
            }
            case 47:
            case 48: {
                // itemCount and targetCount count sprites as they are set up. Unlike score and
                // collectedCount, they are reset only in the constructor.
                ++CGameLogics1.itemCount;
                break;
            }
        }
    }

    /**
     * Draws only the pause menu entries. With gameState 1 it returns before looking at the kind,
     * so outside the menu nothing is drawn here.
     */
    @Override
    public final void paintSprite(final Sprite sprite, final Graphics graphics) {
        if (CGameLogics1.gameState == 1) {
            return;
        }
        switch (sprite.index) {
            case 94:
            case 95:
            case 96: {
                // menu entry: black frame, wider when highlighted, with its label
                int extraWidth = 0;
                // Sprite y grows upward here: the box top is screenHeight - (y + 4), and the
                // 9-pixel box is centred on y.
                final int x = sprite.posX - GameCanvas.currentLevel.lastScrollX;
                final int y = sprite.posY - GameCanvas.currentLevel.lastScrollY;
                // A non-zero state marks the highlighted entry, which the menu code chooses by
                // sending 1 to it and 0 to the others. Highlighting widens the box by 10, 5 on
                // each side.
                if (sprite.state != 0) {
                    extraWidth = 10;
                }
                // Coordinates use GameCanvas.screenHeight, not the view height kept in this class.
                // An entry that is not highlighted spans x-29 to x+29, and a highlighted one spans
                // x-34 to x+34.
                graphics.setClip(x - 29 - (extraWidth >> 1), GameCanvas.screenHeight - (y + 4), 58 + extraWidth, 9);
                graphics.setColor(0);
                // Two overlapping fills, 56 by 9 and 58 by 7, leave each corner one pixel short,
                // so the box has notched corners.
                graphics.fillRect(x - 28 - (extraWidth >> 1), GameCanvas.screenHeight - (y + 4), 56 + extraWidth, 9);
                graphics.fillRect(x - 29 - (extraWidth >> 1), GameCanvas.screenHeight - (y + 3), 58 + extraWidth, 7);
                if (sprite.index != 95) {
                    CGameLogics2.drawText(graphics, this.labels[sprite.extraData[0]], x, y, 1, 6, CGameLogics2.selection);
                    return;
                }
                // Entry 95 shows the music setting. Its label is extraData[0] while music is on
                // and the next label while it is off, so the table holds the two texts side by
                // side.
                CGameLogics2.drawText(graphics, this.labels[sprite.extraData[0] + (CGameLogics2.musicOn ? 0 : 1)], x, y, 1, 6, CGameLogics2.selection);
                break;
            }
        }
    }

    /**
     * Starts a level: records this listener, sets play state, sizes and centres the viewport,
     * loads the font and labels for CGameLogics2.selection, starts the music, centres the view on
     * the player, and selects slot 0.
     */
    @Override
    public final void reset() {
        CGameLogics1.instance = this;
        CGameLogics1.gameState = 1;
        CGameLogics1.screenWidth = GameCanvas.currentLevel.scripts[0];
        CGameLogics1.screenHeight = GameCanvas.currentLevel.scripts[1];
        // The viewport is centred on the canvas: a 240-wide canvas and a 176-wide view leave (240
        // - 176) / 2 = 32 on the left, and an odd difference rounds down.
        GameCanvas.setViewport((GameCanvas.screenWidth - CGameLogics1.screenWidth) / 2, (GameCanvas.screenHeight - CGameLogics1.screenHeight) / 2, CGameLogics1.screenWidth, CGameLogics1.screenHeight);
        GameCanvas.createBuffer(0, 0, CGameLogics1.screenWidth, CGameLogics1.screenHeight);
        GameCanvas.redrawBuffer();
        try {
            // Selection 0 loads one font image and any other value loads the other, with sizes
            // from scripts[2] and scripts[3] or from scripts[4] and scripts[5]. The same selection
            // value picks the label row below.
            switch (CGameLogics2.selection) {
                case 0: {
                    GameCanvas.loadImage("fontrus.png", GameCanvas.currentLevel.scripts[2], GameCanvas.currentLevel.scripts[3]);
                    break;
                }
                default: {
                    // tileFlags[0] is set only around the second font's load and cleared after it.
                    GameCanvas.currentLevel.tileFlags[0] = 1;
                    GameCanvas.loadImage("fonteng.png", GameCanvas.currentLevel.scripts[4], GameCanvas.currentLevel.scripts[5]);
                    GameCanvas.currentLevel.tileFlags[0] = 0;
                    break;
                }
            }
        } catch (Exception e) {
            // font loading errors are ignored
        }
        this.labels = GameCanvas.loadTable("/d", 51)[CGameLogics2.selection];
        playLevelMusic();
        // This reads player, which only onCreate for kind 59 assigns, so the scene must already
        // contain that sprite.
        GameCanvas.moveView(CGameLogics1.player.posX - (CGameLogics1.screenWidth >> 1), CGameLogics1.player.posY - (CGameLogics1.screenHeight >> 1));
        GameCanvas.setViewBounds(CGameLogics1.screenWidth, CGameLogics1.screenWidth + CGameLogics1.screenWidth, CGameLogics1.screenHeight + CGameLogics1.screenHeight, CGameLogics1.screenHeight);
        // Slot 0 is refilled with 72 and selected for each level, so the search in cycleSlot
        // always has a filled slot to stop at.
        CGameLogics1.slotTypes[0] = 72;
        CGameLogics1.slotIndex = 0;
        cycleSlot(0);
        CGameLogics1.score = 0;
        CGameLogics1.collectedCount = 0;
        // Level 5 starts the player in idle state 6; on other levels the player keeps the state it
        // was created with.
        if (CGameLogics1.levelIndex == 5) {
            CGameLogics1.player.setState(6);
        }
    }

    /**
     * Drops the shared sprite references before the level is unloaded. player must be assigned
     * again by onCreate before the next reset.
     */
    @Override
    public final void release() {
        CGameLogics1.player = null;
        CGameLogics1.cursor = null;
        CGameLogics1.activeEntity = null;
        GameCanvas.unloadLevel();
    }

    @Override
    public final void paintLayer(final Graphics graphics) {
    }

    /**
     * In play, opens the menu on keys 22 and 10 and then turns keys into player states. In the
     * menu, it moves the highlight, runs the chosen entry and checks the key sequence. Pairs of
     * key codes share each action, such as 14 and 3, or 16 and 4.
     */
    @Override
    public final void keyPressed(final int n) {
        switch (CGameLogics1.gameState) {
            default: {
                // Keys 22 and 10 open the pause menu. gameState 2 freezes onTick, and entries
                // 94, 95 and 96 are placed at the screen centre 14 apart, with resume first. The
                // same key still goes through the movement handling below.
                if (n == 22 || n == 10) {
                    CGameLogics1.cheatIndex = 0;
                    CGameLogics1.gameState = 2;
                    final int n2 = CGameLogics1.screenWidth >> 1;
                    final int n3 = CGameLogics1.screenHeight >> 1;
                    GameCanvas.createSprite(94, n2, n3 + 14);
                    GameCanvas.createSprite(95, n2, n3);
                    GameCanvas.createSprite(96, n2, n3 - 14);
                    CGameLogics1.menuIndex = 0;
                }
                final int n4 = n;
                // No new action starts in the firing, falling, jumping, riding, 13 or death
                // states. Only idle 6 and 7, walking 0 and 1, and hit states 8 and 9 reach the
                // handling below.
                switch (CGameLogics1.player.state) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15: {
                        return;
                    }
                    default: {
                        // The three switches below run one after another on the same key rather
                        // than as alternatives. A jump key also zeroes jumpStep, but states 10 and
                        // 11 have already returned above, so an arc in progress is not restarted.
                        switch (n4) {
                            case 1:
                            case 12: {
                                // jumpStep is zeroed before the arc starts, because onTick ends
                                // it at 16. Only idle states 6 and 7 can start it.
                                CGameLogics1.jumpStep = 0;
                                switch (CGameLogics1.player.state) {
                                    case 6: {
                                        CGameLogics1.player.setState(10);
                                        break;
                                    }
                                    case 7: {
                                        CGameLogics1.player.setState(11);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        // Keys 14 and 3 set walking state 0, and keys 16 and 4 set state 1, from
                        // any state that got this far, including the hit states 8 and 9.
                        switch (n4) {
                            case 14:
                            case 3: {
                                CGameLogics1.player.setState(0);
                                break;
                            }
                            case 16:
                            case 4: {
                                CGameLogics1.player.setState(1);
                                break;
                            }
                        }
                        // Keys 15 and 5 fire only from idle, turning state 6 into 2 and 7 into 3,
                        // and are ignored while walking.
                        switch (n4) {
                            case 15:
                            case 5: {
                                switch (CGameLogics1.player.state) {
                                    case 6: {
                                        CGameLogics1.player.setState(2);
                                        return;
                                    }
                                    case 7: {
                                        CGameLogics1.player.setState(3);
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            // Key 20 steps slotIndex down, wrapping from 0 to 4, before
                            // cycleSlot(-1) searches downward, ending at slot 0 at the latest.
                            // Example with slotTypes {72, 65, 0, 62, 0} and slotIndex 0: slot 4 is
                            // empty and slot 3 holds 62, so 62 becomes the cursor.
                            case 20: {
                                if (--CGameLogics1.slotIndex < 0) {
                                    CGameLogics1.slotIndex = 4;
                                }
                                cycleSlot(-1);
                                return;
                            }
                            // Key 21 steps up, wrapping from 4 to 0, and cycleSlot(1) keeps
                            // wrapping until it finds a filled slot.
                            case 21: {
                                if (++CGameLogics1.slotIndex >= 5) {
                                    CGameLogics1.slotIndex = 0;
                                }
                                cycleSlot(1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
            }
            // In the menu, each key is both matched against cheatSequence and used for menu
            // navigation below.
            case 2: {
                // A wrong key resets the count without being compared with the first entry: typing
                // 11 then 11 leaves cheatIndex at 0, although the second 11 could have begun the
                // sequence. The sequence keys 12 and 18 also move the highlight while it is typed.
                if (CGameLogics1.cheatSequence[CGameLogics1.cheatIndex] == n) {
                    // On the ninth matching key, slots 1 to 4 get the same kinds their pickups
                    // would give, so cycleSlot can reach every slot afterwards.
                    if (++CGameLogics1.cheatIndex == CGameLogics1.cheatSequence.length) {
                        CGameLogics1.gameWon = true;
                        CGameLogics1.cheatIndex = 0;
                        CGameLogics1.slotTypes[0] = 72;
                        CGameLogics1.slotTypes[1] = 65;
                        CGameLogics1.slotTypes[2] = 64;
                        CGameLogics1.slotTypes[3] = 62;
                        CGameLogics1.slotTypes[4] = 60;
                        CGameLogics2.unlockedLevel = 5;
                    }
                } else {
                    CGameLogics1.cheatIndex = 0;
                }
                final int n5 = n;
                // Keys 1 and 12 move the highlight up and keys 2 and 18 move it down, clamped at 0
                // and 2.
                if (n5 == 1 || n5 == 12) {
                    if (--CGameLogics1.menuIndex < 0) {
                        CGameLogics1.menuIndex = 0;
                    }
                } else if (n5 == 2 || n5 == 18) {
                    if (++CGameLogics1.menuIndex > 2) {
                        CGameLogics1.menuIndex = 2;
                    }
                } else if (n5 == 5 || n5 == 15 || n5 == 22) {
                    switch (CGameLogics1.menuIndex) {
                        // Removing all three entries and setting gameState to 1 lets onTick run
                        // again and stops paintSprite from drawing.
                        case 0: {
                            GameCanvas.removeSpritesByKind(94);
                            GameCanvas.removeSpritesByKind(95);
                            GameCanvas.removeSpritesByKind(96);
                            CGameLogics1.gameState = 1;
                            return;
                        }
                        case 1: {
                            // Turning music back on restarts the current level's track through
                            // playLevelMusic.
                            MusicPlayer.enabled = (CGameLogics2.musicOn = !CGameLogics2.musicOn);
                            if (CGameLogics2.musicOn) {
                                playLevelMusic();
                                return;
                            }
                            MusicPlayer.stopMusic();
                            return;
                        }
                        // Starts the intro track and leaves through changeLevel(2, 12); gameState
                        // stays 2 here.
                        case 2: {
                            MusicPlayer.playMidi("/intro", true);
                            GameCanvas.changeLevel(2, 12);
                            break;
                        }
                    }
                    return;
                }
                // Any other key, including the navigation keys above, refreshes the highlight by
                // sending 1 to the selected entry and 0 to the others.
                switch (CGameLogics1.menuIndex) {
                    case 0: {
                        GameCanvas.sendSpriteMessage(94, 1);
                        GameCanvas.sendSpriteMessage(95, 0);
                        GameCanvas.sendSpriteMessage(96, 0);
                        break;
                    }
                    case 1: {
                        GameCanvas.sendSpriteMessage(94, 0);
                        GameCanvas.sendSpriteMessage(95, 1);
                        GameCanvas.sendSpriteMessage(96, 0);
                        break;
                    }
                    case 2: {
                        GameCanvas.sendSpriteMessage(94, 0);
                        GameCanvas.sendSpriteMessage(95, 0);
                        GameCanvas.sendSpriteMessage(96, 1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * In any other state, including jumping and falling, a release changes nothing. The check
     * reads cursor.index, so a cursor must exist whenever a key is released.
     */
    @Override
    public final void keyReleased(final int n) {
        // Releasing any key ends walking: state 0 goes to 6 and 1 to 7. States 2 and 3 end on
        // release only when the cursor is kind 65; for the other slot kinds, onAnimationEnd ends them.
        switch (CGameLogics1.player.state) {
            case 0: {
                CGameLogics1.player.setState(6);
                break;
            }
            case 1: {
                CGameLogics1.player.setState(7);
                break;
            }
            default: {
                if (CGameLogics1.cursor.index == 65) {
                    switch (CGameLogics1.player.state) {
                        case 2: {
                            CGameLogics1.player.setState(6);
                            break;
                        }
                        case 3: {
                            CGameLogics1.player.setState(7);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    @Override
    public final void onAppEvent(final int n) {
        switch (n) {
            case 1:
            case 4: {
                // Unless already paused, a pause (1) or hide (4) of the app presses the left soft key
                // (-6), which opens the pause menu.
                if (CGameLogics1.gameState != 2) {
                    GameCanvas.instance.keyPressed(-6);
                    break;
                }
                break;
            }
        }
    }
}
