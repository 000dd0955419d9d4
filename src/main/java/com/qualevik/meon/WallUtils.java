package com.qualevik.meon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class WallUtils {

	// Constructeur privé (classe utilitaire)
	private WallUtils() {
	}
	
	/**
	 * There are five wall styles, repeating every 50 levels. For example, level 37 uses wall3 and
	 * level 57 uses wall0.
	 */
	public static void drawWall(int level, int[][] tabLevel, Canvas canvas, int margeX, int margeY, int dimSprite, int dimHeader) {
		int type = (level / 10) % 5;
		// The 10x10 level sits inside a two-cell wall border. A level value of 1 counts as wall.
		int[][] tabWall = new int[14][14];			// murs sur la matrice 14x14
		String keySprite = "wall" + type;
		Drawable wall = Utils.getDraw(keySprite);
    	int mWallHeight = wall.getIntrinsicHeight();
    	int mWallWidth = wall.getIntrinsicWidth();
    	// Sizes are made even before building the sheet. The sheet has 4 rows of quarter tiles,
    	// one row per corner, each dimWall tall.
    	if (mWallHeight % 2 != 0) mWallHeight--;
    	if (mWallWidth % 2 != 0) mWallWidth--;
		Bitmap wallBmp = Utils.prepareBitmap(wall, mWallWidth, mWallHeight, false);
		
		int dimWallSprite = dimSprite / 2;
		int dimWall = mWallHeight / 4;
		int posX, posY;
		
		// Creation d'un tableau de murs avec (1 = mur, 0 = sol)
		for (int col = 0; col < 14; col++) {
			for (int row = 0; row < 14; row++) {
				tabWall[col][row] = 1;
				if (col > 1 && col < 12 && row > 1 && row < 12 && tabLevel[col-2][row-2] != 1) {
					tabWall[col][row] = 0;
				}
			}
		}
		// Creation du tableau de sprites de murs dans le canvas 
		for (int col = 1; col < 13; col++) {
			for (int row = 1; row < 13; row++) {
				int topLeft = tabWall[col-1][row-1];
				int top = tabWall[col][row-1];
				int topRight = tabWall[col+1][row-1];
				int left = tabWall[col-1][row];
				int center = tabWall[col][row];
				int right = tabWall[col+1][row];
				int bottomLeft = tabWall[col-1][row+1];
				int bottom = tabWall[col][row+1];
				int bottomRight = tabWall[col+1][row+1];
				if (center != 1) {
					// Case de sol
					posX = (col-2)*dimSprite+margeX;
					posY = (row-2)*dimSprite+dimHeader+margeY;
					Paint paint=new Paint();
					paint.setARGB(254, 40, 39, 48);		// rendu d'une case centrale
					canvas.drawRect(new Rect(posX, posY, posX+dimSprite, posY+dimSprite), paint);
				} else {
					// Corner type = diagonal*2 + first side + other side*4, which ranges from 0 to
					// 7. Type 7, where all three neighbours are wall, draws nothing. Rows 2, 3, 0
					// and 1 hold top-left, top-right, bottom-left and bottom-right.
					type = topLeft * 2 + top + left * 4;
					if (type < 7) {
						// Dessin du quart haut-gauche du mur dans le canvas
						posX = (col-2)*dimSprite+margeX;
						posY = (row-2)*dimSprite+dimHeader+margeY;
						canvas.drawBitmap(wallBmp, new Rect(type*dimWall, dimWall*2, type*dimWall+dimWall, dimWall*2+dimWall), new Rect(posX, posY, posX+dimWallSprite, posY+dimWallSprite), null);
					}
					type = topRight * 2 + right + top * 4;
					if (type < 7) {
						// Dessin du quart haut-droit du mur dans le canvas
						posX = (col-2)*dimSprite+margeX+dimWallSprite;
						posY = (row-2)*dimSprite+dimHeader+margeY;
						canvas.drawBitmap(wallBmp, new Rect(type*dimWall, dimWall*3, type*dimWall+dimWall, dimWall*3+dimWall), new Rect(posX, posY, posX+dimWallSprite, posY+dimWallSprite), null);
					}
					type = bottomLeft * 2 + left + bottom * 4;
					if (type < 7) {
						// Dessin du quart bas-gauche du mur dans le canvas
						posX = (col-2)*dimSprite+margeX;
						posY = (row-2)*dimSprite+dimHeader+margeY+dimWallSprite;
						canvas.drawBitmap(wallBmp, new Rect(type*dimWall, dimWall*0, type*dimWall+dimWall, dimWall*0+dimWall), new Rect(posX, posY, posX+dimWallSprite, posY+dimWallSprite), null);
					}
					type = bottomRight * 2 + bottom + right * 4;
					if (type < 7) {
						// Dessin du quart bas-droit du mur dans le canvas
						posX = (col-2)*dimSprite+margeX+dimWallSprite;
						posY = (row-2)*dimSprite+dimHeader+margeY+dimWallSprite;
						canvas.drawBitmap(wallBmp, new Rect(type*dimWall, dimWall*1, type*dimWall+dimWall, dimWall*1+dimWall), new Rect(posX, posY, posX+dimWallSprite, posY+dimWallSprite), null);
					}
				} 
			}
		}	
		
		// sprites "mur" recyclables
		wallBmp.recycle();

	}
	
}
