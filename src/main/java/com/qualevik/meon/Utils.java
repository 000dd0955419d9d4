/*
 * Static helpers for image resources, plus a few string and grid routines. Name-based drawable
 * lookups go through a Context that setContext must store first, and names become resource ids by
 * reflection on the generated R classes. prepareBitmap rasterises a drawable into a bitmap of a
 * chosen size and pixel format; getTabSprite, drawBitmap and TutorialView all build on it. The
 * class also draws numbers from a ten-glyph strip, turns base64 text into a bit string with
 * padding helpers, and picks a move direction on a 10x10 grid.
 */
package com.qualevik.meon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Debug;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 *  Utils - Class utilitaire concernant les images ( objets Drawable et Bitmap )
 *  Il n'y a aucun rapport avec les données du jeu.
 *
 */
public final class Utils {

	/**
	 * Shared by every static lookup below; it stays null until setContext is called.
	 */
	private static Context contextLocal ;
	
	// Constructeur privé : classe utilitaire non instanciable
	private Utils() {
	}
	
	// Getter de taille (hauteur et largeur) d'un objet Drawable.
	public static int getHeight(Drawable draw) {
		// Drawable.getMinimumHeight gives the intrinsic height when positive, otherwise 0, and the
		// ratio helpers divide by these values.
		return draw.getMinimumHeight();
	}
	
	public static int getWidth(Drawable draw) {
		return draw.getMinimumWidth();
	}
	
	// Surcharge pour obtenir la taille d'un objet à partir de son nom
	public static int getHeight(String drawableName) {
		return Utils.getDraw(drawableName).getMinimumHeight();
	}
	
	public static int getWidth(String drawableName) {
		return Utils.getDraw(drawableName).getMinimumWidth();
	}
	
	public static int getScalaH(Drawable draw, int newWidth) {
		// Integer arithmetic truncates before floor sees it. A 40x60 drawable scaled to width 30
		// gives 60*30/40 = 45, and a zero-width drawable throws ArithmeticException.
		return (int) Math.floor(Utils.getHeight(draw)*newWidth/Utils.getWidth(draw));
	}
	
	public static int getScalaW(Drawable draw, int newHeight) {
		return (int) Math.floor(Utils.getWidth(draw)*newHeight/Utils.getHeight(draw));
	}
	
	/**
	 * Divides the screen into 11 slots with integer division, then forces the result even: 480
	 * gives 43, which becomes 42.
	 */
	public static int getDimSprite(int screenW) {
		// Calcul de la dimension d'un sprite
		int mDim = (int) Math.floor(screenW / 11);
		// Correction pour obtenir une hauteur ou une largeur paire
		if (mDim % 2 != 0) {
			mDim--;
		}
		return mDim;
	}
	
	/**
	 * Must run before getDraw(String), getDraw(int), getTabSprite or drawBitmap, since each of
	 * them reads contextLocal.
	 */
	public static void setContext(Context context) {
		contextLocal = context;
	}
	
	public static Context getContext() {
		return contextLocal;
	}
	
	/**
	 * Any failure here (unset context, or an unknown name mapped to -1) is swallowed and null is
	 * returned. A later prepareBitmap on that result then throws at setBounds.
	 */
	public static Drawable getDraw(String drawableName) {
		Drawable drawable = null;
		try {
			Resources r = contextLocal.getResources();
			drawable = r.getDrawable(getIdDraw(drawableName));
		}
		catch (Exception e) {
		}
		return drawable;
	}
	
	/**
	 * Unlike the name overload, this one lets exceptions from a null context or a bad id
	 * propagate.
	 */
	public static Drawable getDraw(int drawableId) {
		Resources r = contextLocal.getResources();
		return r.getDrawable(drawableId);
	}
	
	/**
	 * An unknown name reaches getDrawable as -1, which throws Resources.NotFoundException.
	 */
	public static Drawable getDraw(Context context, String drawableName) {
		Resources r = context.getResources();
		return r.getDrawable(getIdDraw(drawableName));
	}
	
	public static Drawable getDraw(Context context, int drawableId) {
		Resources r = context.getResources();
		return r.getDrawable(drawableId);
	}
	
	/**
	 * Reads the static int field of that name from R.drawable; a missing field leaves -1.
	 * getIdText and getIdXml follow the same pattern for R.string and R.xml.
	 */
	public static int getIdDraw(String drawableName) {
		int i = -1; // erreur
		try {
			Class<R.drawable> res = R.drawable.class;
			i = res.getField(drawableName).getInt(null);
		}
		catch (Exception e) {
		}
		return i;
	}
	
	public static int getIdText(String textName) {
		int i = -1; // erreur
		try {
			Class<R.string> res = R.string.class;
			i = res.getField(textName).getInt(null);
		}
		catch (Exception e) {
		}
		return i;
	}
	
	public static int getIdXml(String xmlName) {
		int i = -1; // erreur
		try {
			Class<R.xml> res = R.xml.class;
			i = res.getField(xmlName).getInt(null);
		}
		catch (Exception e) {
		}
		return i;
	}
	
	/**
	 * Draws from 0 up to 999, with the units glyph at x and each higher digit placed to its left.
	 * Values of 1000 or more draw nothing.
	 */
	public static void drawDigit(Bitmap image, int digit, int x, int y, Canvas canvas) {
		// Fonction qui dessine un chiffre composé
		
		// Dimension de l'image des chiffres
		int digitX = image.getWidth();
		int digitY = image.getHeight();
		
		// Selon la valeur du nombre, on calcule la ou les zones à extraire du Bitmap image et où les déplacer 
		if (digit < 10) {
			Rect rectDigit = getRectLevel(digit, digitX, digitY);
			Rect rectD = new Rect(x, y, x + rectDigit.width(), y + rectDigit.height());
			canvas.drawBitmap(image, rectDigit, rectD, null);
		} else if (digit >= 10 && digit < 100) {
			// Affichage unités
			Rect rectDigit = getRectLevel((int)Math.floor(digit % 10), digitX, digitY);
			Rect rectD = new Rect(x, y, x + rectDigit.width(), y + rectDigit.height());
			canvas.drawBitmap(image, rectDigit, rectD, null);
			// Affichage dizaines
			rectDigit = getRectLevel((int)Math.floor(digit / 10), digitX, digitY);
			// The tens cell ends at x+10, so it overlaps the units by 10 px. With 20 px glyphs and
			// x=100, the units cover 100–120 and the tens cover 90–110.
			Rect rectD1 = new Rect(x - rectDigit.width() + 10, y, x + 10, y + rectDigit.height());
			canvas.drawBitmap(image, rectDigit, rectD1, null);
		} else if (digit >= 100 && digit < 1000) {
			// Affichage unités
			Rect rectDigit = getRectLevel((int)Math.floor(digit % 10), digitX, digitY);
			Rect rectD = new Rect(x, y, x + rectDigit.width(), y + rectDigit.height());
			canvas.drawBitmap(image, rectDigit, rectD, null);
			// Affichage dizaines
			rectDigit = getRectLevel((int)Math.floor(Math.floor(digit % 100) / 10), digitX, digitY);
			Rect rectD1 = new Rect(x - rectDigit.width() + 10, y, x + 10, y + rectDigit.height());
			canvas.drawBitmap(image, rectDigit, rectD1, null);
			// Affichage centaines
			rectDigit = getRectLevel((int)Math.floor(digit / 100), digitX, digitY);
			// With 20 px glyphs and x=100, the hundreds cell covers 80–100, again overlapping the
			// tens by 10 px.
			Rect rectD2 = new Rect(x - rectDigit.width()*2 + 20, y, x - rectDigit.width()+20, y + rectDigit.height());
			canvas.drawBitmap(image, rectDigit, rectD2, null);
		}
	}
	
	/**
	 * Splits the strip into ten columns of integer width digitX/10. A 200 px strip and level 3
	 * give left 60 and right 80; a level of 10 or more returns an empty Rect.
	 */
	public static Rect getRectLevel(int level, int digitX, int digitY) {
		Rect rect = new Rect();
		if (level < 10) {
			rect.top = 0;
			rect.left = (digitX / 10) * level;
			rect.bottom = digitY;
			rect.right = (level + 1)*(digitX / 10);
		}
		return rect;
	}
	
	/**
	 * RGB_565 drops alpha and takes half the memory of ARGB_8888. The drawable keeps the new
	 * bounds after the call.
	 */
	public static Bitmap prepareBitmap(Drawable drawable, int width, int height, Boolean low) {
		// Creation d'un Bitmap aux dimensions passées en param (RGB_565 si low, sinon ARGB_8888)
		Bitmap bitmap = Bitmap.createBitmap(width, height, (low?Bitmap.Config.RGB_565:Bitmap.Config.ARGB_8888));
		// Reglage de la taille de l'image (scale)
		drawable.setBounds(0, 0, width, height);
		// Creation d'un Canvas "custom" 
		Canvas canvas = new Canvas(bitmap);
		// Dessin du drawable dans le Canvas custom
		drawable.draw(canvas);
		// Renvoie le Bitmap rempli
		return bitmap;
	}
	
	/**
	 * Example: x=32 on a 128 px wide drawable sets bounds from -32 to 96, so source columns 32 to
	 * 32+width fill the bitmap.
	 */
	public static Bitmap getRectBitmap(Drawable drawable, int x, int y, int width, int height) {
		// Methode permettant d'extraire une partie seulement de l'image drawable
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The drawable keeps its own size, shifted so that (x, y) falls on the bitmap's corner.
		drawable.setBounds(-x, -y, getWidth(drawable) - x, getHeight(drawable) - y);
		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Builds 180 bitmaps: 24 s0_i, 4 s2–s5, 4 s6–s9 at double size, 64 s6–s9 variants at double
	 * size, 6 s10–s12, 50 s13–s14, 20 s15–s18 and 8 s19–s22. Any name that fails to resolve throws
	 * from prepareBitmap.
	 */
	public static Map<String, Bitmap> getTabSprite(int screenW, int dimSprite) {
		// Methode qui remplit un tableau associatif de Bitmaps
		Map<String, Bitmap> tabSprites = new HashMap<String, Bitmap>();
		String keySprite;
		Drawable sprite;
		
		for (int i = 1; i < 25; i++) {
			keySprite = "s0_" + i;
			sprite = getDraw(keySprite);
			// The s0 sprites are stored without alpha (RGB_565).
			tabSprites.put(keySprite, prepareBitmap(sprite, dimSprite, dimSprite, true));
		}
		for (int i = 2; i < 6; i++) {
			keySprite = "s" + i + "_0_0_0";
			sprite = getDraw(keySprite);
			tabSprites.put(keySprite, prepareBitmap(sprite, dimSprite, dimSprite, false));
		}
		
		for (int i = 6; i < 10; i++) {
			keySprite = "s" + i + "_0_0_0";
			sprite = getDraw(keySprite);
			// These sprites are rasterised at twice the sprite size, so they cover a 2x2 block of
			// cells.
			tabSprites.put(keySprite, prepareBitmap(sprite, dimSprite * 2, dimSprite * 2, false));
		}
		for (int i = 6; i < 10; i++) {
			for (int j = 1; j < 5; j++) {
				for (int k = 0; k < 4; k++) {
					keySprite = "s" + i + "_" + j + "_" + k + "_0";
					sprite = getDraw(keySprite);
					tabSprites.put(keySprite, prepareBitmap(sprite, dimSprite * 2, dimSprite * 2, false));
				}
			}
		}
		for (int i = 10; i < 13; i++) {
			for (int j = 0; j < 2; j++) {
				keySprite = "s" + i + "_" + j;
				sprite = getDraw(keySprite);
				// Only variant 0 keeps alpha; variant 1 uses RGB_565.
				tabSprites.put(keySprite, prepareBitmap(sprite, dimSprite, dimSprite, j != 0));
			}
		}
		for (int i = 13; i < 15; i++) {
			for (int j = 0; j < 25; j++) {
				keySprite = "s" + i + "_" + j;
				sprite = getDraw(keySprite);
				// Alpha is kept when j < 6 or j is a multiple of 5, which gives j = 0–5, 10, 15
				// and 20. For example, j = 7 is stored as RGB_565.
				tabSprites.put(keySprite, prepareBitmap(sprite, dimSprite, dimSprite, !(j < 6 || j % 5 == 0)));
			}
		}
		for (int i = 15; i < 19; i++) {
			for (int j = 0; j < 5; j++) {
				keySprite = "s" + i + "_" + j;
				sprite = getDraw(keySprite);
				tabSprites.put(keySprite, prepareBitmap(sprite, dimSprite, dimSprite, j != 0));
			}
		}
		for (int i = 19; i < 23; i++) {
			for (int j = 0; j < 2; j++) {
				keySprite = "s" + i + "_" + j;
				sprite = getDraw(keySprite);
				tabSprites.put(keySprite, prepareBitmap(sprite, dimSprite, dimSprite, j != 0));
			}
		}
		return tabSprites;
		
	}
	
	/**
	 * An unknown name maps to -1, and getXml then throws Resources.NotFoundException.
	 */
	public static XmlPullParser getXml(Context context, String file) {
		// Fonction qui retourne une lecteur xml
		return context.getResources().getXml(getIdXml(file));
	}

	/**
	 * Each non-'=' character becomes its 6-bit index, left-padded with zeros. For example, "AB"
	 * gives 000000 and 000001, which is 12 bits. A character outside the alphabet gives indexOf
	 * -1, whose binary string is 32 ones, and LPad leaves it unchanged.
	 */
	public static String base64ToBin(String code) {
		String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		String result = "", binTmp;
		for(int i = 0; i < code.length(); i++) {
			if(code.charAt(i) != '=') {
				binTmp = Utils.LPad(Integer.toBinaryString(base64.indexOf(code.charAt(i))), 6, "0");
				result = result + binTmp;
			}
		}
		// Integer division trims the tail to whole bytes, so 12 bits become 8.
		result = result.substring(0, (int) (Math.floor(result.length()/8)*8));
		return result;
	}

	public static int binToDec(String binaire) {
		// An empty string, or a value that does not fit in an int, throws NumberFormatException.
		return Integer.parseInt(binaire, 2);
	}
	
	/**
	 * Prepends strAdd once for each missing character: ("101", 6, "0") gives "000101". Longer
	 * inputs are returned unchanged, and a multi-character strAdd overshoots the length.
	 */
	public static String LPad(String string, int longueur, String strAdd){
		String result = string;
		for (int i = string.length() + 1; i <= longueur; i++) {
			result = strAdd + result;
		}
		return result;
	}
	
	public static String RPad(String string, int longueur, String strAdd){
		String result = string;
		for (int i = string.length() + 1; i <= longueur; i++) {
			result = result + strAdd;
		}
		return result;
	}
	
	public static void log(long x) {
	}
	
	public static void log(int x) {
	}
	
	public static void log(String x) {
	}
	
	public static void log(char x) {
	}
	
	/**
	 * Returns 0 unless the cell above is off the grid (row 0) or holds 4 or less. It then prefers
	 * 2 when the cell below holds more than 4, else 1 for a right neighbour that is positive and
	 * not a multiple of 5, else 3 for a left neighbour that meets the same test. The bounds checks
	 * assume a 10x10 grid; for example, an above value of 3 and a below value of 7 give 2.
	 */
	public static int getDirection(int[][] tabLight, int col, int row) {
		// Methode qui donne la direction dans laquelle l'objet à la case <col> et <row> peut avancer
		int direction = 0;
		
		if (row <= 0 || tabLight[col][row-1] <= 4) {
			if (row < 9 && tabLight[col][row+1] > 4) {
				direction = 2;
			} else if (col < 9 && tabLight[col+1][row] % 5 != 0 && tabLight[col+1][row] > 0) {
				direction = 1;
			} else if (col > 0 && tabLight[col-1][row] % 5 != 0 && tabLight[col-1][row] > 0) {
				direction = 3;
			}
		}
		
		return direction;
	}
	
	
    /**
     * Offsets centre the overlay: a 64 px base and a 40 px overlay give 12. A larger overlay gets
     * a negative offset and is clipped.
     */
    public static Bitmap mergeImage(Bitmap base, Bitmap overlay) {
    	// Superpose overlay centré sur base
    	int adWDelta = (base.getWidth()-overlay.getWidth())/2;
    	int adHDelta = (base.getHeight()-overlay.getHeight())/2;
    	
    	Bitmap mBitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(mBitmap);
    	
    	canvas.drawBitmap(base, 0f, 0f, null);
        canvas.drawBitmap(overlay, adWDelta, adHDelta, null);

    	return mBitmap;
    }
    
    public static void drawBitmap(Canvas canvas, String name, int imgWidth, int imgHeight, int posX, int posY) {
    	Utils.log("Avant affichage de l'image");
    	Utils.log(Debug.getNativeHeapAllocatedSize());
    	Drawable tmpDraw = getDraw(name);
    	Bitmap bmpTmp = prepareBitmap(tmpDraw, imgWidth, imgHeight, false);
    	canvas.drawBitmap(bmpTmp, posX, posY, null);
    	// Frees the pixel memory immediately, since this temporary bitmap is made on each call.
    	bmpTmp.recycle();
    	Utils.log("Apres affichage de l'image");
    	Utils.log(Debug.getNativeHeapAllocatedSize());
    }
	
	
}
