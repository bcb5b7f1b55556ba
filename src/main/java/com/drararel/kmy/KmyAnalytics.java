/*
 * Tracks face, mouth and hand effect ids in five numbered slots each, plus a smile score per slot,
 * and reports them as slash-joined strings. The attach and score setters parse a "slot,value"
 * string into static int arrays, where -1 marks an empty slot. The getters map stored ids to names
 * through per-theme lists chosen by KmyRender.sPathForUI. The touch handlers snapshot
 * KmyRender.sPath under KmyRender.mutex before checking their arguments. The AR name lists are
 * package-visible so KmyBalloon can turn object names into bit positions.
 */
package com.drararel.kmy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KmyAnalytics {
	public static int gaEvent_pinch_in(int iRate) {
		return 0;
	}
	
	public static int gaEvent_pinch_out(int iRate) {
		return 0;
	}
	
	public static int gaEvent_rotate_object(int iRate) {
		return 0;
	}
	
	public static int gaEvent_drag_object(int iRate) {
		return 0;
	}
	
	/**
	 * Copies sPath while holding KmyRender.mutex so the check below sees one consistent value;
	 * every path through the method returns an empty string.
	 */
	public static String onTouchAction(String sArgs) {
		String sPath;
		synchronized(KmyRender.mutex) {
			sPath = KmyRender.sPath;
		}
		if (sPath.equals("")) {
			return "";
		}
		String[] sArrayArgs = sArgs.split(",");
		if (sArrayArgs.length < 2) {
			return "";
		}
		return "";
	}
	
	/**
	 * Same early returns as onTouchAction: an empty path or fewer than two comma-separated fields.
	 */
	public static String onPostEditARTouchAction(String sArgs) {
		String sPath;
		synchronized(KmyRender.mutex) {
			sPath = KmyRender.sPath;
		}
		if (sPath.equals("")) {
			return "";
		}
		String[] sArrayArgs = sArgs.split(",");
		if (sArrayArgs.length < 2) {
			return "";
		}
		return "";
	}
	
	public static String onPostEditFaceTouchAction(String sArgs) {
		String sPath;
		synchronized(KmyRender.mutex) {
			sPath = KmyRender.sPath;
		}
		if (sPath.equals("")) {
			return "";
		}
		String[] sArrayArgs = sArgs.split(",");
		if (sArrayArgs.length < 2) {
			return "";
		}
		return "";
	}
	
	/**
	 * Expects "slot,id", so "2,0" stores id 0 in slot 2. Fewer than two fields returns with no
	 * change, and a non-numeric field makes Integer.parseInt throw NumberFormatException.
	 */
	public static String onFaceAttach(String sArgs) {
		String [] args = sArgs.split(",");
		if(args.length < 2) {
			return "";
		}
		int arg1 = Integer.parseInt(args[0]);
		int arg2 = Integer.parseInt(args[1]);
		// Slot -1 and slots at or past the array length of five are ignored, so the value is
		// dropped instead of stored.
		if(arg1 != -1 && arg1 < mFaceObjectArray.length) {
			mFaceObjectArray[arg1] = arg2;
		}
		return "";
	}
	
	/**
	 * Same "slot,id" format and bounds rule as onFaceAttach, writing into the mouth slots.
	 */
	public static String onMouthAttach(String sArgs) {
		String []args = sArgs.split(",");
		if(args.length < 2) {
			return "";
		}
		int arg1 = Integer.parseInt(args[0]);
		int arg2 = Integer.parseInt(args[1]);
		if(arg1 != -1 && arg1 < mMouthObjectArray.length) {
			mMouthObjectArray[arg1] = arg2;
		}
		return "";
	}
	
	/**
	 * Stores a score for a slot; "1,85" puts 85 in slot 1, which getFaceSmileScore later reports.
	 */
	public static String setSmileScore(String sArgs) {
		String []args = sArgs.split(",");
		if(args.length < 2) {
			return "";
		}
		int arg1 = Integer.parseInt(args[0]);
		int arg2 = Integer.parseInt(args[1]);
		if(arg1 != -1 && arg1 < mFaceSmileArray.length) {
			mFaceSmileArray[arg1] = arg2;
		}
		return "";
	}
	
	/**
	 * Builds the names of attached face ids, then mouth ids, joined by "/"; with no theme selected
	 * the result is empty.
	 */
	public static String getFaceObjectName() {
		if (KmyRender.sPathForUI.equals("")) {
			return "";
		}
		// Sorting a clone leaves the live slot array untouched while listing ids in ascending
		// order, so slot positions do not show in the output.
		int[] mCopy = mFaceObjectArray.clone();
		Arrays.sort(mCopy);

		StringBuilder colon = new StringBuilder();
		for(int num : mCopy) {
			if(num == -1) {
				continue;
			}
			// The slash is added before the theme and range checks, so an id with no name in the
			// current theme's list still adds a separator once the builder holds text.
			if(colon.length() != 0) {
				colon.append("/");
			}
			// Each theme selects its own list, and an id is used as an index only when it is below
			// that list's size. For example, on "prt001" with face ids 2 and 0 the loop yields
			// "masquerade_maid/masquerade_imp".
			if("kid001".equals(KmyRender.sPathForUI)) {
				if(num < FAIRY_FACE_OBJECT_NAMES.size()) {
					colon.append(FAIRY_FACE_OBJECT_NAMES.get(num));
				}
			} else if("ntr001".equals(KmyRender.sPathForUI)) {
				if(num < DIVE_FACE_OBJECT_NAMES.size()) {
					colon.append(DIVE_FACE_OBJECT_NAMES.get(num));
				}
			} else if("adv001".equals(KmyRender.sPathForUI)) {
				if(num < DINOSAUR_FACE_OBJECT_NAMES.size()) {
					colon.append(DINOSAUR_FACE_OBJECT_NAMES.get(num));
				}
			} else if("prt001".equals(KmyRender.sPathForUI)) {
				if(num < MASQUERADE_FACE_OBJECT_NAMES.size()) {
					colon.append(MASQUERADE_FACE_OBJECT_NAMES.get(num));
				}
			} else if("cmc001".equals(KmyRender.sPathForUI)) {
				if(num < COMIC_FACE_OBJECT_NAMES.size()) {
					colon.append(COMIC_FACE_OBJECT_NAMES.get(num));
				}
			}
		}
		// mouth
		mCopy = mMouthObjectArray.clone();
		// Mouth names continue in the same builder, so adding mouth id 0 on "prt001" extends the
		// example to "masquerade_maid/masquerade_imp/masquerade_mouth_cracker".
		Arrays.sort(mCopy);
		for(int num : mCopy) {
			if(num == -1) {
				continue;
			}
			if(colon.length() != 0) {
				colon.append("/");
			}
			// The mouth themes differ from the face themes: for "kid001", "ntr001" and "adv001" a
			// mouth id adds only a separator.
			if("prt001".equals(KmyRender.sPathForUI)) {
				if(num < MASQUERADE_MOUTH_OBJECT_NAMES.size()) {
					colon.append(MASQUERADE_MOUTH_OBJECT_NAMES.get(num));
				}
			} else if("cmc001".equals(KmyRender.sPathForUI)) {
				if(num < COMIC_MOUTH_OBJECT_NAMES.size()) {
					colon.append(COMIC_MOUTH_OBJECT_NAMES.get(num));
				}
			} else if("anm001".equals(KmyRender.sPathForUI)) {
				if(num < ANIMAL_MOUTH_OBJECT_NAMES.size()) {
					colon.append(ANIMAL_MOUTH_OBJECT_NAMES.get(num));
				}
			} else if("avt001".equals(KmyRender.sPathForUI)) {
				if(num < AVATAR_MOUTH_OBJECT_NAMES.size()) {
					colon.append(AVATAR_MOUTH_OBJECT_NAMES.get(num));
				}
			}
		}
		return colon.toString();
	}
	
	/**
	 * Same "slot,id" parsing and bounds rule as onFaceAttach, for the hand slots.
	 */
	public static String onHandAttach(String sArgs) {
		String [] args = sArgs.split(",");
		if(args.length < 2) {
			return "";
		}
		int arg1 = Integer.parseInt(args[0]);
		int arg2 = Integer.parseInt(args[1]);
		if(arg1 != -1 && arg1 < mHandObjectArray.length) {
			mHandObjectArray[arg1] = arg2;
		}
		return "";
	}
	
	/**
	 * Lists hand effect names in ascending id order, joined by "/"; only "cmc001" and "prt001"
	 * have hand lists.
	 */
	public static String getHandObjectName() {
		if (KmyRender.sPathForUI.equals("")) {
			return "";
		}
		int[] mCopy = mHandObjectArray.clone();
		Arrays.sort(mCopy);
		StringBuilder colon = new StringBuilder();
		for(int num : mCopy) {
			if(num == -1) {
				continue;
			}
			if(!colon.toString().equals("")) {
				colon.append("/");
			}
			if("cmc001".equals(KmyRender.sPathForUI)) {
				if(num < COMIC_HAND_OBJECT_NAMES.size()) {
					colon.append(COMIC_HAND_OBJECT_NAMES.get(num));
				}
			} else if("prt001".equals(KmyRender.sPathForUI)) {
				if(num < MASQ_HAND_OBJECT_NAMES.size()) {
					colon.append(MASQ_HAND_OBJECT_NAMES.get(num));
				}
			}
		}
		return colon.toString();
	}
	
	/**
	 * Joins each stored score in slot order, with no sorting and no theme check: slots
	 * {80,-1,55,-1,-1} give "80/55", and all-empty slots give "".
	 */
	public static String getFaceSmileScore() {
		int[] mCopy = mFaceSmileArray.clone();
		StringBuilder colon = new StringBuilder();
		for(int num : mCopy) {
			if(num != -1) {
				if(!colon.toString().equals("")) {
					colon.append("/"); 
				}
				colon.append(num);
			}
		}
		return colon.toString();
	}
	
	/**
	 * Resets the face, smile and hand slots to -1, the empty marker that the getters skip.
	 */
	static void clearFaceArray() {
		for(int i = 0; i < mFaceObjectArray.length; i++) {
			mFaceObjectArray[i] = -1;
		}
		for(int i = 0; i < mFaceSmileArray.length; i++) {
			mFaceSmileArray[i] = -1;
		}
		for(int i = 0; i < mHandObjectArray.length; i++) {
			mHandObjectArray[i] = -1;
		}
	}
	
	/**
	 * Index i in each AR list is bit i of the object mask KmyBalloon builds, so reordering or
	 * inserting entries changes which objects a balloon targets.
	 */
	static final List<String> FAIRY_AR_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"fairy_house",
			"fairy_stump",
			"fairy_flower",
			"fairy_tree",
			"fairy_red",
			"fairy_blue",
			"fairy_green",
			"fairy_yellow",
			"fairy_red_f",
			"fairy_blue_f",
			"fairy_green_f",
			"fairy_yellow_f"));

	static final List<String> DIVE_AR_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"dive_coral",
			"dive_bigfish",
			"dive_smallfish",
			"dive_turtle",
			"dive_crab"));

	static final List<String> DINOSAUR_AR_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"dino_t-rex",
			"dino_pteranodon",
			"dino_triceratops",
			"dino_volcano",
			"dino_plant"));

	static final List<String> MASQUERADE_AR_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"masquerade_balloon"));

	/**
	 * Face lists are indexed by the ids stored through onFaceAttach; a one-entry list names only
	 * id 0.
	 */
	private static final List<String> DINOSAUR_FACE_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"dino_goggles"));
	private static final List<String> FAIRY_FACE_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"fairy_cone_hat"));
	private static final List<String> DIVE_FACE_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"dive_helmet"));
	private static final List<String> MASQUERADE_FACE_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"masquerade_maid",
			"masquerade_angel",
			"masquerade_imp",
			"masquerade_marie",
			"masquerade_witch",
			"masquerade_sm",
			"masquerade_cat",
			"masquerade_mask",
			"masquerade_bear_head",
			"masquerade_butterfly",
			"masquerade_opera",
			"masquerade_noble",
			"masquerade_dracula",
			"masquerade_wolf",
			"masquerade_nerd",
			"masquerade_pirate",
			"masquerade_monocle",
			"masquerade_clown",
			"masquerade_knight",
			"masquerade_paper"));
	private static final List<String> COMIC_FACE_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList(
			"comic_eye_beam",
			"comic_fire",
			"comic_surprise",
			"comic_heart",
			"comic_donut",
			"comic_blue_pop",
			"comic_question",
			"comic_orange_pop",
			"comic_red_pop",
			"comic_skelton",
			"comic_eye_beam_f",
			"comic_skelton_f"));
	/**
	 * Hand lists are indexed by ids stored through onHandAttach.
	 */
	private static final List<String> COMIC_HAND_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList("Comic_circle","Comic_hand"));
	
	private static final List<String> MASQ_HAND_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList("Masquerade_juggle", "Masquerade_hook","Masquerade_confetti","Masquerade_cat_hand",
			"Masquerade_wolf_hand", "Masquerade_bear_hand", "Masquerade_sword",	"Masquerade_shield","Masquerade_rose","Masquerade_rose_confetti","Masquerade_rose_confetti",
			"Masquerade_gem","Masquerade_mystic_smoke", "Masquerade_love_particle","Masquerade_angel_particle", "Masquerade_devil_particle"));
	/**
	 * Mouth lists are indexed by ids stored through onMouthAttach.
	 */
	private static final List<String> COMIC_MOUTH_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList("comic_mouth_beam"));
	private static final List<String> MASQUERADE_MOUTH_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList("masquerade_mouth_cracker"));
	private static final List<String> ANIMAL_MOUTH_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList("masquerade_mouth_cracker"));
	private static final List<String> AVATAR_MOUTH_OBJECT_NAMES = Collections.unmodifiableList(Arrays.asList("masquerade_mouth_cracker"));
	/**
	 * Five slots for each kind. The references are final but the contents change, with -1 as the
	 * empty value.
	 */
	private static final int mFaceObjectArray[] = {-1,-1,-1,-1,-1};
	private static final int mFaceSmileArray[] = {-1,-1,-1,-1,-1};
	private static final int mMouthObjectArray[] = {-1,-1,-1,-1,-1};
	private static final int mHandObjectArray[] = {-1,-1,-1,-1,-1};
}
