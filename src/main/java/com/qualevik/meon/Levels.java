package com.qualevik.meon;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Levels {
	private XmlPullParser xmlLevels;
	private Map<Integer, String> tabLevels;
	private Map<Integer, String> tabSoluces;
	private static String fileLevel = "levels";
	private Context contextLocal;
	private int nbMeon = 0;

	@SuppressLint("UseSparseArrays")
	public Levels(Context context, String xmlFile) {
		xmlLevels = Utils.getXml(context, xmlFile);
		tabLevels = new HashMap<Integer, String>();
		tabSoluces = new HashMap<Integer, String>();
		nbMeon = 0;
		try {
			// on charge les levels dans un map clé valeur (n° de
			// level:leveldata)
			parseToMap(xmlLevels);

		} catch (XmlPullParserException e) {
		}
	}

	public Levels() {
		this(Utils.getContext(), fileLevel);
		contextLocal = Utils.getContext();
		nbMeon = 0;
	}

	// Prend le numéro du level à charger et affecte la chaine bin leveldata
	public String getBinLevel(int noLevel, boolean bSoluce) {
		if (bSoluce) {
			return Utils.base64ToBin(tabSoluces.get(noLevel));
		} else {
			return Utils.base64ToBin(tabLevels.get(noLevel));
		}
	}

	// Lit le fichier xml et range les niveaux et leurs solutions dans des
	// maps, la clé est le numéro du niveau
	private void parseToMap(XmlPullParser parser) throws XmlPullParserException {
		// Level numbers start at 0. Any exception ends the loop and keeps the levels read so far.
		int eType = 0; // event type of parser
		Integer key = 0;
		int value = 0;
		String mes; // message of level
		while (eType != XmlPullParser.END_DOCUMENT)
			try {

				eType = parser.next();

				if (eType == XmlPullParser.TEXT) {
					mes = parser.getText();
					// On ignore les textes "original" et "solution"
					if (mes.equalsIgnoreCase("original")
							|| mes.equalsIgnoreCase("solution")) {

					} else {

						// Every text other than "original" or "solution" is counted. Odd ones are
						// stored as the level for key, and even ones as its solution before key
						// moves on.
						value++;

						// Les textes alternent niveau puis solution
						if (value % 2 == 0) {

							tabSoluces.put(key, mes); // la clé est key on
														// retourne la chaine
														// du message.
							key++;
						} else {
							tabLevels.put(key, mes);
						}
					}
				}
			} catch (Exception e) {
				break;
			}
	}

	public int[][] getTabLevel(int noLevel, boolean bSoluce) {
		int dimtab = 10;

		int[][] tabLevel = new int[dimtab][dimtab];
		int posCase = 0; // position sur la grille
		int iX1 = 0;
		int iY1 = 0;
		int iType = 0; // type d'objet

		String levelBin; // Le string en binaire du leveldata

		levelBin = getBinLevel(noLevel, bSoluce);

		// nbMeon is recounted on each call, so it reflects only the last level loaded.
		nbMeon = 0;
		for (int y = 0; y < dimtab; y++) {
			for (int x = 0; x < dimtab; x++) {
				posCase = (x + (y * dimtab));
				// Cell bits start after the first byte and are reversed within each byte. posCase
				// 0 reads bit 15 and posCase 9 reads bit 8 + 8 + 6 = 22.
				int index = 8 + posCase + (7 - (posCase % 8) * 2); // le
																	// 8
																	// c'est
																	// pour
																	// décaler
																	// les
																	// 8
																	// premiers
																	// bits
				tabLevel[x][y] = Integer.parseInt(String.valueOf(levelBin
						.charAt(index))); // on mets la valeur du caractère à
											// la position
			}
		}

		// Byte 14 holds the object count. Objects start at byte 19 and take two bytes each: high
		// nibble Y, low nibble X, then the type byte. Object 1 uses bits 168 to 183.
		int nbrObjet = Utils.binToDec(levelBin.substring(112, 120));// 14 x
																	// 8
																	// bits
		for (int i = 0; i < nbrObjet; i++) {
			// Les Ys
			iY1 = Utils.binToDec(Utils.LPad(
					levelBin.substring(((i * 2) + 19) * 8,
							(((i * 2) + 19) * 8) + 4), 8, "0"));
			// Les Xs
			iX1 = Utils.binToDec(Utils.LPad(levelBin.substring(
					(((i * 2) + 19) * 8) + 4, (((i * 2) + 19) * 8) + 8), 8, "0"));
			// Le type d'objet
			iType = Utils.binToDec(Utils.LPad(levelBin.substring(
					(((i * 2) + 20) * 8), (((i * 2) + 20) * 8) + 8), 8, "0"));
			// Objects overwrite the 0/1 grid values. Types 6 to 9 are meons.
			tabLevel[iX1][iY1] = iType;
			if (iType > 5 && iType < 10) {
				nbMeon++;
			}
		}

		return tabLevel;
	}

	/**
	 * Only meaningful after getTabLevel has run.
	 */
	public int getNbMeon() {
		return nbMeon;
	}

	/**
	 * After this the maps are empty and no level can be loaded from this object.
	 */
	public void cleanLevels() {
		tabLevels.clear();
		tabSoluces.clear();
		contextLocal = null;
	}

}
