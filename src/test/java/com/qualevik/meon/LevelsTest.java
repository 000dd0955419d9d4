package com.qualevik.meon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The level data as Levels reads it, and the rules of the light that Lasers computes. */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
	private static int[] pieces(int[][] board) {
		int[] types = new int[23];
		for (int[] column : board) {
			for (int type : column) {
				types[type]++;
			}
		}
		types[0] = 0;
		types[1] = 0;
		return types;
	}

	private static boolean has(int[][] board, int from, int to) {
		int[] types = pieces(board);
		for (int t = from; t <= to; t++) {
			if (types[t] > 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void everyLevelsSolutionLightsAllItsMeonsWhileItsRecordDoesNot() {
		Levels levels = new Levels(Host.game(), "levels");
		for (int level = 0; level <= 120; level++) {
			int[][] start = levels.getTabLevel(level, false);
			int meons = levels.getNbMeon();
			Lasers.calculLasers(start);
			assertNotEquals("level " + level, meons, Lasers.getMeonOk());
			int[][] solution = levels.getTabLevel(level, true);
			assertEquals("level " + level, meons, levels.getNbMeon());
			assertTrue("level " + level, meons > 0);
			Lasers.calculLasers(solution);
			assertEquals("level " + level, meons, Lasers.getMeonOk());
			assertArrayEquals("level " + level, pieces(start), pieces(solution));
			String bin = levels.getBinLevel(level, true);
			for (int h = 0; h < 2; h++) {
				int at = (15 + 2 * h) * 8, type = Utils.binToDec(bin.substring(at + 8, at + 16));
				if (type != 0) {
					int row = Utils.binToDec(bin.substring(at, at + 4)), col = Utils.binToDec(bin.substring(at + 4, at + 8));
					assertEquals("level " + level + " hint " + h, type, solution[col][row]);
				}
			}
		}
		// The tutorial levels bring in what their pages explain.
		assertTrue(has(levels.getTabLevel(1, true), 10, 12));
		assertTrue(has(levels.getTabLevel(2, true), 13, 14));
		assertTrue(has(levels.getTabLevel(4, true), 15, 18));
		assertTrue(has(levels.getTabLevel(5, true), 19, 22));
	}

	@Test
	public void levelsMadeWithoutArgumentsReadTheGamesLevelFile() {
		Utils.setContext(Host.game());
		assertArrayEquals(new Levels(Host.game(), "levels").getTabLevel(7, false), new Levels().getTabLevel(7, false));
	}

	private static int lit(int[][] board) {
		Lasers.calculLasers(board);
		return Lasers.getMeonOk();
	}

	@Test
	public void lightFollowsTheRulesOfEachPiece() {
		int[][] board = new int[10][10];
		// A white laser shooting down lights a white meon; a filter makes it yellow.
		board[2][0] = 2;
		board[2][6] = 6;
		assertEquals(1, lit(board));
		board[2][3] = 10;
		assertEquals(0, lit(board));
		board[2][6] = 7;
		assertEquals(1, lit(board));
		// A filter of another colour stops yellow light; a wall stops any light.
		board[2][4] = 11;
		assertEquals(0, lit(board));
		board[2][4] = 1;
		assertEquals(0, lit(board));

		// Mirrors turn a beam moving right down (13) or up (14).
		board = new int[10][10];
		board[0][5] = 5;
		board[4][5] = 13;
		board[4][8] = 6;
		board[4][1] = 6;
		assertEquals(1, lit(board));
		board[4][5] = 14;
		assertEquals(1, lit(board));
		assertEquals(1, Lasers.calculLasers(board)[4][1]);
		assertEquals(0, Lasers.calculLasers(board)[4][8]);

		// A splitter sends a beam out to both sides only from its open side.
		board = new int[10][10];
		board[5][0] = 2;
		board[5][4] = 17;
		board[1][4] = 6;
		board[8][4] = 6;
		assertEquals(2, lit(board));
		board[5][4] = 15;
		assertEquals(0, lit(board));

		// A prism splits white light: orange to the left, yellow on, green to the right.
		board[5][4] = 21;
		board[1][4] = 8;
		board[5][8] = 7;
		board[8][4] = 9;
		assertEquals(3, lit(board));
		// A meon lit in the wrong colour counts against the others.
		board[8][4] = 8;
		assertEquals(1, lit(board));
	}
}
