package com.qualevik.meon;

/**
 * All state is static and shared, so calls must not overlap. Each call reuses the same tabLasers
 * array, which overwrites any result returned earlier.
 */
public final class Lasers {
	private static final int DIMTAB = 10;
	/**
	 * This holds the caller's array itself, and the code here only reads it.
	 */
	private static int[][] tabLevel;// Pour copier le tableau envoyé
	// Valeur des lasers pour chaque case
	private static int[][] tabLasers = new int[DIMTAB][DIMTAB];
	/**
	 * Counts meons hit by a beam of their own colour. It is reset on every calculLasers call and
	 * never drops below zero.
	 */
	private static int meonOk = 0;

	private Lasers() {
	}

	/**
	 * Returns tabLasers. Empty cells hold 5 x vertical colour + horizontal colour, and a vertical
	 * orange (3) crossing a horizontal yellow (2) gives 15 + 2 = 17. Meons and splitters hold the
	 * plain colour.
	 */
	public static int[][] calculLasers(int[][] tabLevt) {

		tabLevel = tabLevt;
		meonOk = 0;

		try {
			for (int y = 0; y < DIMTAB; y++) {
				for (int x = 0; x < DIMTAB; x++) {
					tabLasers[x][y] = 0;
				}
			}
			for (int y = 0; y < DIMTAB; y++) {
				for (int x = 0; x < DIMTAB; x++) {
					// The grid is indexed [x][y]. Values 2 to 5 are sources, and every source
					// starts with colour 1.
					switch (tabLevel[x][y]) {
					case 2:// Laser vers le bas
						calculLaser(x, y, 0, 1);
						break;
					case 3:// Laser vers la gauche
						calculLaser(x, y, 1, 1);
						break;
					case 4:// Laser vers le haut
						calculLaser(x, y, 2, 1);
						break;
					case 5:// Laser vers la droite
						calculLaser(x, y, 3, 1);
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		// An index error (for example a grid smaller than 10x10) is swallowed, and the partly
		// filled table is returned.
		return tabLasers;
	}

	/**
	 * Walks from the cell next to (col,row) in direction sens (0 down, 1 left, 2 up, 3 right). The
	 * walk ends at the edge, at a source (1 to 5), or when stop is set. Mirrors, splitters and
	 * prisms recurse.
	 */
	private static void calculLaser(int col, int row, int sens, int couleur) {
		boolean stop = false;// Arrêt du laser
		int couleur_; // Couleur du laser
		int val; // Valeur de la case
		int val_; // Valeur de la case laser

		switch (sens) {
		case 0:// Défilement sens haut -> bas
			for (int i = 1; i < (DIMTAB - row); i++) {
				val = tabLevel[col][row + i];
				// Vertical beams are stored times 5, so they never mix with a horizontal colour,
				// which is at most 4.
				couleur_ = couleur + (couleur * 4);// La couleur du laser
				val_ = tabLasers[col][row + i]; // la case lasers
				// Une source laser arrête le rayon
				if (val > 0 && val < 6) {
					break;
				} else {
					switch (val) {
					case 0:
						// A value below 5 means no vertical beam is there yet. A horizontal beam
						// already in the cell is kept and the two are summed.
						if (val_ < 5) {// Pas de lasers dans la niches
							// ajoute un laser dans la niche
							tabLasers[col][row + i] += couleur_;
						} else {// Il y a déjà un laser dans la niche, on
								// ne
								// fait
								// rien
							stop = true;
						}
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						// A meon needs its own colour: 6 needs 1, 7 needs 2, 8 needs 3, 9 needs 4.
						// Any other colour takes one off meonOk.
						tabLasers[col][row + i] = couleur;
						if (couleur == 1 && val == 6) {
							meonOk++;
						} else if (couleur == 2 && val == 7) {
							meonOk++;
						} else if (couleur == 3 && val == 8) {
							meonOk++;
						} else if (couleur == 4 && val == 9) {
							meonOk++;
						} else if (meonOk > 0) {
							meonOk--;
						}
						stop = true;
						break;
					case 10:
						// Filters 10, 11 and 12 pass colour 1 or their own colour and turn it into
						// 2, 3 or 4. Any other colour stops the beam.
						if (couleur == 1 || couleur == 2) {
							couleur = 2;
							couleur_ = couleur + (couleur * 4);// Mise à
																// jour
																// de la
							// couleur du laser
							tabLasers[col][row + i] += couleur_;
						} else {// Le laser rencontre le filtre jaune
								// alors
								// qu'il
								// est orange ou vert, il n'a pas la
								// bonne
							// couleur, il s'arrète
							stop = true;
						}
						break;
					case 11:
						if (couleur == 1 || couleur == 3) {
							couleur = 3;
							couleur_ = couleur + (couleur * 4);// Mise à
																// jour
																// de la
							// couleur du laser
							tabLasers[col][row + i] += couleur_;
						} else {// Le laser rencontre le filtre orange
								// alors
								// qu'il
								// est jaune ou vert, il s'arrète
							stop = true;
						}
						break;
					case 12:
						if (couleur == 1 || couleur == 4) {
							couleur = 4;
							couleur_ = couleur + (couleur * 4);// Mise à
																// jour
																// de la
							// couleur du laser
							tabLasers[col][row + i] += couleur_;
						} else {// Le laser rencontre le filtre vert
								// alors
								// qu'il
								// est orange ou jaune, il s'arrète
							stop = true;
						}
						break;
					case 13:
						if (val_ % 5 == 0) {// Pas de lasers dans la
											// niche
							// ajoute un laser dans la niche
							tabLasers[col][row + i] += couleur_ - (couleur * 4);
							// The outgoing beam is horizontal, so only couleur is added. It leaves
							// only when the cell has no horizontal beam yet.
							calculLaser(col, row + i, 3, couleur);
						}
						stop = true;
						break;
					case 14:
						if (val_ < 5) {// Pas de lasers dans la niche
							// ajoute un laser dans la niche
							tabLasers[col][row + i] += couleur_;
							calculLaser(col, row + i, 1, couleur);
						}
						stop = true;
						break;
					case 15:
						stop = true;
						break;
					case 16:
						stop = true;
						break;
					case 17: // Renvoie le laser des deux côtés
						// Each of the splitters 15 to 18 splits only a beam arriving from one
						// side, here a downward one. From any other side it stops the beam.
						tabLasers[col][row + i] = couleur;
						calculLaser(col, row + i, 1, couleur);
						calculLaser(col, row + i, 3, couleur);
						stop = true;
						break;
					case 18:
						stop = true;
						break;
					case 19:
						stop = true;
						break;
					case 20:
						stop = true;
						break;
					case 21: // Prisme
						// Only colour 1 splits at a prism, and each of 19 to 22 takes one incoming
						// direction. Yellow (2) continues straight on while orange (3) and green
						// (4) leave sideways.
						if (couleur == 1) {
							tabLasers[col][row + i] += couleur_;
							calculLaser(col, row + i, 1, 3); // Laser
																// orange
																// vers la
																// gauche
							calculLaser(col, row + i, 0, 2); // Laser
																// jaune
																// vers le
							// bas
							calculLaser(col, row + i, 3, 4);// Laser
															// vert vers la
															// droite.
						}
						stop = true;
						break;
					case 22:
						stop = true;
						break;
					default:
						stop = true;
						break;
					}
				}
				// The break inside the switch leaves only the switch, so this flag ends the walk.
				if (stop) {
					break;
				}
			}
			break;
		case 1:// Défilement sens droite -> gauche
			// i runs up to col, so col - i reaches column 0.
			for (int i = 1; i < col + 1; i++) {
				couleur_ = couleur;
				val = tabLevel[col - i][row];
				val_ = tabLasers[col - i][row]; // la case lasers
				// Une source laser arrête le rayon
				if (val > 0 && val < 6) {
					break;
				} else {
					switch (val) {
					case 0:
						if (val_ % 5 == 0 || val_ == 0) {// Pas de lasers
															// dans la
															// niche
							tabLasers[col - i][row] += couleur_;
						} else {// Il y a déjà un laser dans la niche, on
								// ne
								// fait
								// rien
							stop = true;
						}
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						if (couleur == 1 && val == 6) {
							meonOk++;
						} else if (couleur == 2 && val == 7) {
							meonOk++;
						} else if (couleur == 3 && val == 8) {
							meonOk++;
						} else if (couleur == 4 && val == 9) {
							meonOk++;
						} else if (meonOk > 0) {
							meonOk--;
						}
						tabLasers[col - i][row] = couleur;
						stop = true;
						break;
					case 10:
						if (couleur == 1 || couleur == 2) {
							couleur = 2;
							tabLasers[col - i][row] += couleur; // Ajoute
																// du
																// jaune
						} else {
							stop = true;
						}
						break;
					case 11:
						if (couleur == 1 || couleur == 3) {
							couleur = 3;
							tabLasers[col - i][row] += couleur;
						} else {
							stop = true;
						}
						break;
					case 12:
						if (couleur == 1 || couleur == 4) {
							couleur = 4;
							tabLasers[col - i][row] += couleur;
						} else {
							stop = true;
						}
						break;
					case 13:
						if (val_ % 5 == 0) {
							tabLasers[col - i][row] += couleur_;
							// Les rayons sortent vers le haut
							calculLaser(col - i, row, 2, couleur);
						}
						stop = true;
						break;
					case 14:
						if (val_ % 5 == 0) {// Pas de lasers dans la niche
							// ajoute un laser dans la niche
							tabLasers[col - i][row] += couleur_;
						}
						// Les rayons sortent vers le bas
						calculLaser(col - i, row, 0, couleur);
						stop = true;
						break;
					case 15:
						stop = true;
						break;
					case 16:
						stop = true;
						break;
					case 17:
						stop = true;
						break;
					case 18: // Renvoie le laser des deux côtés
						tabLasers[col - i][row] = couleur;
						calculLaser(col - i, row, 0, couleur);
						calculLaser(col - i, row, 2, couleur);
						stop = true;
						break;
					case 19:
						stop = true;
						break;
					case 20:
						stop = true;
						break;
					case 21:
						stop = true;
						break;
					case 22: // Prisme
						if (couleur == 1) {
							tabLasers[col - i][row] += couleur_;
							// Laser orange vers le haut
							calculLaser(col - i, row, 2, 3);
							// Laser jaune vers la gauche
							calculLaser(col - i, row, 1, 2);
							// Laser vert vers le bas
							calculLaser(col - i, row, 0, 4);
						}
						stop = true;
						break;
					default:
						stop = true;
						break;
					}
				}
				if (stop) {
					break;
				}
			}
			break;
		case 2:// Défilement sens de bas -> haut
			for (int i = 1; i < row + 1; i++) {
				couleur_ = couleur + (couleur * 4);// La couleur du laser
				val = tabLevel[col][row - i];
				val_ = tabLasers[col][row - i]; // la case lasers
				// Une source laser arrête le rayon
				if (val > 0 && val < 6) {
					break;
				} else {
					switch (val) {
					case 0:
						if (val_ < 5) {// Pas de lasers dans la niche
							// ajoute un laser dans la niche
							tabLasers[col][row - i] += couleur_;
						} else {// Il y a déjà un laser dans la niche, on
								// ne
								// fait
								// rien
							stop = true;
						}
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						if (couleur == 1 && val == 6) {
							meonOk++;
						} else if (couleur == 2 && val == 7) {
							meonOk++;
						} else if (couleur == 3 && val == 8) {
							meonOk++;
						} else if (couleur == 4 && val == 9) {
							meonOk++;
						} else if (meonOk > 0) {
							meonOk--;
						}
						tabLasers[col][row - i] = couleur;
						stop = true;
						break;
					case 10:
						if (couleur == 1 || couleur == 2) {
							couleur = 2;
							couleur_ = couleur + (couleur * 4);
							tabLasers[col][row - i] += couleur_;
						} else {
							stop = true;
						}
						break;
					case 11:
						if (couleur == 1 || couleur == 3) {
							couleur = 3;
							couleur_ = couleur + (couleur * 4);
							tabLasers[col][row - i] += couleur_;
						} else {
							stop = true;
						}
						break;
					case 12:
						if (couleur == 1 || couleur == 4) {
							couleur = 4;
							couleur_ = couleur + (couleur * 4);
							tabLasers[col][row - i] += couleur_;
						} else {
							stop = true;
						}
						break;
					case 13:
						if (val_ < 5) {// Pas de lasers dans la
										// niche
							// ajoute un laser dans la niche
							tabLasers[col][row - i] += couleur_;
							calculLaser(col, row - i, 1, couleur);
						}
						stop = true;
						break;
					case 14:
						if (val_ % 5 == 0) {// Pas de lasers dans la
											// niche
							// ajoute un laser dans la niche
							tabLasers[col][row - i] += couleur_
									- (couleur * 4);
						}
						calculLaser(col, row - i, 3, couleur);
						stop = true;
						break;
					case 15: // Renvoie le laser des deux côtés
						tabLasers[col][row - i] = couleur;
						calculLaser(col, row - i, 1, couleur);
						calculLaser(col, row - i, 3, couleur);
						stop = true;
						break;
					case 16:
						stop = true;
						break;
					case 17:
						stop = true;
						break;
					case 18:
						stop = true;
						break;
					case 19: // Prisme
						if (couleur == 1) {
							tabLasers[col][row - i] += couleur_;
							calculLaser(col, row - i, 3, 3);
							calculLaser(col, row - i, 2, 2);
							calculLaser(col, row - i, 1, 4);
						}
						stop = true;
						break;
					case 20:
						stop = true;
						break;
					case 21:
						stop = true;
						break;
					case 22:
						stop = true;
						break;
					default:
						stop = true;
						break;
					}
				}
				if (stop) {
					break;
				}
			}
			break;
		case 3:// Défilement sens gauche -> droite
			for (int i = 1; i < (DIMTAB - col); i++) {
				couleur_ = couleur;
				val = tabLevel[col + i][row];
				val_ = tabLasers[col + i][row]; // la case lasers
				// Une source laser arrête le rayon
				if (val > 0 && val < 6) {
					break;
				} else {
					switch (val) {
					case 0:
						if (val_ % 5 == 0 || val_ == 0) {// Pas de lasers
															// dans la
							// niche
							tabLasers[col + i][row] += couleur_;
						} else {// Il y a déjà un laser dans la niche, on
								// ne
								// fait
								// rien
							stop = true;
						}
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						if (couleur == 1 && val == 6) {
							meonOk++;
						} else if (couleur == 2 && val == 7) {
							meonOk++;
						} else if (couleur == 3 && val == 8) {
							meonOk++;
						} else if (couleur == 4 && val == 9) {
							meonOk++;
						} else if (meonOk > 0) {
							meonOk--;
						}
						tabLasers[col + i][row] = couleur;
						stop = true;
						break;
					case 10: // Filtre jaune
						if (couleur == 1 || couleur == 2) {
							couleur = 2;
							if (val_ % 5 == 0) {
								tabLasers[col + i][row] += couleur;
							}
						} else {
							stop = true;
						}
						break;
					case 11: // Filtre orange
						if (couleur == 1 || couleur == 3) {
							couleur = 3;
							if (val_ % 5 == 0) {
								tabLasers[col + i][row] += couleur;
							}
						} else {
							stop = true;
						}
						break;
					case 12: // Filtre vert
						if (couleur == 1 || couleur == 4) {
							couleur = 4;
							if (val_ % 5 == 0) {
								tabLasers[col + i][row] += couleur;
							}
						} else {
							stop = true;
						}
						break;
					case 13:
						if (val_ < 5) {// Pas de lasers dans la
											// niche
							// ajoute un laser dans la niche
							tabLasers[col + i][row] += couleur_
									+ (couleur * 4);
							// Les lasers repartent vers le bas
							calculLaser(col + i, row, 0, couleur);
						}
						stop = true;
						break;
					case 14:
						if (val_ < 5) {// Pas de lasers dans la niche
							// ajoute un laser dans la niche
							tabLasers[col + i][row] += couleur_
									+ (couleur * 4);
							// Les lasers repartent vers le haut
							calculLaser(col + i, row, 2, couleur);
						}
						stop = true;
						break;
					case 15:
						stop = true;
						break;
					case 16: // Renvoie le laser des deux côtés
						tabLasers[col + i][row] = couleur;
						calculLaser(col + i, row, 0, couleur);
						calculLaser(col + i, row, 2, couleur);
						stop = true;
						break;
					case 17:
						stop = true;
						break;
					case 18:
						stop = true;
						break;
					case 19:
						stop = true;
						break;
					case 20: // Prisme
						if (couleur == 1) {
							tabLasers[col + i][row] += couleur_;
							calculLaser(col + i, row, 0, 3); // Laser
																// orange
																// vers le bas
							calculLaser(col + i, row, 3, 2); // Laser
																// jaune
																// vers la droite
							calculLaser(col + i, row, 2, 4); // Laser
																// vert
																// vers le haut
						}
						stop = true;
						break;
					case 21:
						stop = true;
						break;
					case 22:
						stop = true;
						break;
					default:
						stop = true;
						break;
					}
				}
				if (stop) {
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only meaningful after calculLasers has run.
	 */
	public static int getMeonOk() {
		return meonOk;
	}

}
