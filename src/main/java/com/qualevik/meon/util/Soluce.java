/*
 * Keeps a solution counter in the app's default shared preferences under the key nbSoluce, which
 * reads as 0 until first written. The overloads without a Context use a static context, so
 * setContext must run before them.
 */
package com.qualevik.meon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Soluce {

	private static Context mContext;

	// Gestion du nb de soluces
	public static int getNbSoluce(Context context) {
		SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(context);
		return prefs.getInt("nbSoluce", 0);
	}

	/**
	 * Reads the count, then writes back one less, with no lower bound: from 0 it stores -1.
	 */
	public static void decNbSoluce() {
		int nbSoluce = getNbSoluce(mContext) - 1;
		setNbSoluce(nbSoluce);
	}

	public static void setNbSoluce(int nb, Context context) {
		// utilisation des preferences de l'application graphique
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// utilisation d'un editeur de preferences
		prefs.edit().putInt("nbSoluce", nb).commit();
	}

	public static void setNbSoluce(int nb) {
		setNbSoluce(nb, mContext);
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	public static int getNbSoluce() {
		return getNbSoluce(mContext);
	}

}
