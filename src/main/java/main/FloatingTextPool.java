/*
 * Keeps a fixed ring of 15 short-lived floating labels (hit numbers, gains and item or crystal
 * notices) and draws each one rising above the spot where it spawned. The three add methods write
 * into the slot at a shared cursor and then advance it, wrapping at the end of the table. render
 * draws every active label, ages it and frees it after ten calls. It then draws a health bar for
 * the given actor when that actor's timed flag is set and its health is above zero.
 */
package main;

import app.ui.TextDialog;
import app.ui.Painter;

public final class FloatingTextPool {
	/**
	 * Each row is one label: [0] screen x, [1] screen y, [2] age in render calls, [3] value, [4]
	 * kind, and [5] is 1 while the label is active.
	 */
	int[][] entries;
	int count;

	public FloatingTextPool() {
		entries = new int[15][6];
		count = 0;
	}

	final void render(Actor actor) {
		// Go through and find some stuff to print..
		if (count != 0)
			for (int i = 0; i < entries.length; i++) {
				if (entries[i][5] == 1) // If it is active
				{
					// The age divided by 2 indexes this table, so ages 0 to 9 give indexes 0 to 4
					// and lift the label 0, 8, 12, 14 and then 16 pixels.
					int[] offsets = { 0, 8, 12, 14, 16 };
					int timer = entries[i][2] / 2;
					// Kind 1 is a critical hit, 0 a normal hit, 2 a gain and 4 a text notice; each
					// number kind uses its own glyph strip and its own height offset.
					if (entries[i][4] == 1)
						Painter.drawNumber(GameBase.gfx, MainCanvas.hitNumImages[2], entries[i][3], entries[i][0], entries[i][1] - 21 - offsets[timer], 22, 21, 2);
					else if (entries[i][4] == 0)
						Painter.drawNumber(GameBase.gfx, MainCanvas.hitNumImages[1], entries[i][3], entries[i][0], entries[i][1] - 16 - offsets[timer], 18, 16, 2);
					else if (entries[i][4] == 2)
						Painter.drawNumber(GameBase.gfx, MainCanvas.hitNumImages[3], entries[i][3], entries[i][0], entries[i][1] - 15 - offsets[timer], 13, 15, 2);
					else if (entries[i][4] == 3)
						Painter.drawNumber(GameBase.gfx, MainCanvas.hitNumImages[4], entries[i][3], entries[i][0], entries[i][1] - 15 - offsets[timer], 13, 15, 2);
					else if (entries[i][4] == 4) {
						// A non-negative value is an item id and is shown by name; a negative
						// value is shown as a crystal count using its absolute value.
						if (entries[i][3] >= 0)
							TextDialog.drawText(GameBase.gfx, "Получено: " + Player.getItemName(entries[i][3]), 0xFFFF00, entries[i][0], entries[i][1] - offsets[timer], 33);
						else
							TextDialog.drawText(GameBase.gfx, Math.abs(entries[i][3]) + " кристаллов", 0xFFFF00, entries[i][0], entries[i][1] - offsets[timer], 33);
					}

					entries[i][2]++;
					// After ten render calls the slot is freed and its age reset, so each label
					// lasts ten frames.
					if (entries[i][2] >= 10) {
						entries[i][2] = 0;
						entries[i][5] = 0;
					}
				}
			}
		if (actor.timed && actor.health > 0) {
			// Subtraction binds before the shift, so this centres the frame in 176 pixels: a
			// 120-pixel frame gives x = 28.
			int x = 176 - MainCanvas.hpFrame.getWidth() >> 1;
			Painter.drawImage(GameBase.gfx, MainCanvas.hpFrame, x, 171);
			int width = Player.maxHealthOf(actor.tag, actor.timed);
			// The bar length is health as a percentage of the maximum: 30 of 60 health draws a
			// 50-pixel bar.
			Painter.fillRect(GameBase.gfx, x + 13, 174, actor.health * 100 / width, 5, 0xfbbe16);
		}
	}

	final void addEffect(Actor actor, int amount, boolean critical) {
		// Add an effect to the pool..
		if (count >= entries.length)
			count = 0;
		// The horizontal centre is x>>8 plus the midpoint of bounds elements 0 and 2; x = 2560
		// with bounds 0 and 16 gives 10 + 8 = 18.
		int centerX = (actor.x >> 8) + (actor.getBounds(false)[0] + actor.getBounds(false)[2]) / 2;
		int topY = (actor.y >> 8) + actor.bounds[1];

		// If the slot at the cursor is still active, the new label is dropped; the cursor moves on
		// either way, so it is 0 only before the first label and render always runs after one.
		if (entries[count][5] == 0) {
			// Positions are stored relative to the camera at spawn time, so the label stays fixed
			// on screen if the camera later moves.
			entries[count][0] = centerX - GameBase.cameraX;
			entries[count][1] = topY - GameBase.cameraY - 6;
			entries[count][2] = 0;
			entries[count][3] = amount;
			entries[count][4] = critical ? 1 : 0;
			entries[count][5] = 1;
		}
		count++;
	}

	final void addGain(Actor a, int i) {
		// Add an effect to the pool..
		if (count >= entries.length)
			count = 0;

		int centerX = (a.x >> 8) + (a.getBounds(false)[0] + a.getBounds(false)[2]) / 2;
		int centerY = (a.y >> 8) + a.bounds[1];

		if (entries[count][5] == 0) {
			entries[count][0] = centerX - GameBase.cameraX;
			entries[count][1] = centerY - GameBase.cameraY - 6;
			entries[count][2] = 0;
			entries[count][3] = i;
			entries[count][4] = 2;
			entries[count][5] = 1;
		}
		count++;
	}

	final void addMessage(Actor a, int crystals) {
		// Add an effect to the pool..
		if (count >= entries.length)
			count = 0;

		int centerX = (a.x >> 8) + (a.getBounds(false)[0] + a.getBounds(false)[2]) / 2;
		int centerY = (a.y >> 8) + a.bounds[1];

		if (entries[count][5] == 0) {
			entries[count][0] = centerX - GameBase.cameraX;
			// Notices get no -6 adjustment here, so they start 6 pixels lower than hit numbers
			// spawned from the same actor.
			entries[count][1] = centerY - GameBase.cameraY;
			entries[count][2] = 0;
			entries[count][3] = crystals;
			entries[count][4] = 4;
			entries[count][5] = 1;
		}
		count++;
	}

	/**
	 * Deactivates every slot and rewinds the cursor, which drops all labels at once.
	 */
	final void clear() {
		for (int i = 0; i < entries.length; i++) {
			entries[i][5] = 0;
			count = 0;
		}
	}

}
