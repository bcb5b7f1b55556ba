/*
 * Matches the target object names of a balloon message against the current theme's AR object list,
 * then shows the message at once or holds it for later. Matches become a bit mask passed to the
 * native setBalloonObject, after which the message is posted to MainUi on the UI thread. With no
 * match, the message and targets are stored until showReservedBalloonMessage retries.
 */
package com.drararel.kmy;

import android.app.Activity;

import com.velnenor.androidapp.cameraaddon.areffect.MainUi;
import com.velnenor.androidapp.cameraaddon.areffect.Util;

import java.util.List;

public class KmyBalloon {
	public native static int getBalloonOffset();
	public native static int getBalloonPosition();
	public native static void setBalloonObject(int iMode);
	
	public static int showBalloon(int iUnused) {
		return 0;
	}
	
	private static void reserveBalloonMessage(String[] sMessages, String[] sCombination) {
		sReservedBalloonMessages = sMessages;
		sReservedBalloonTargets = sCombination;
	}
	
	static boolean isReservedBalloonMessage() {
		return sReservedBalloonMessages != null;
	}
	
	static void showReservedBalloonMessage() {
		showBalloon(sReservedBalloonMessages, sReservedBalloonTargets);
	}
	
	public static void showBalloon(final String[] sMessages, String[] sCombination) {
		List<String> ArModelsList = null;
		if ("kid001".equals(KmyRender.sPathForUI)) {
			ArModelsList = KmyAnalytics.FAIRY_AR_OBJECT_NAMES;
		} else if ("ntr001".equals(KmyRender.sPathForUI)) {
			ArModelsList = KmyAnalytics.DIVE_AR_OBJECT_NAMES;
		} else if ("adv001".equals(KmyRender.sPathForUI)) {
			ArModelsList = KmyAnalytics.DINOSAUR_AR_OBJECT_NAMES;
		} else if ("prt001".equals(KmyRender.sPathForUI)) {
			ArModelsList = KmyAnalytics.MASQUERADE_AR_OBJECT_NAMES;
		}
		int requestObjectFlag = 0;
		if (ArModelsList != null) {
			// Bit i is set when any target equals entry i; on "kid001", the targets "fairy_tree"
			// and "fairy_red" give bits 3 and 4, a mask of 24.
			for (int i = 0; i < ArModelsList.size(); i++) {
				for (String key : sCombination) {
					String target = ArModelsList.get(i);
					if (key.equals(target)) {
						requestObjectFlag |= 1 << i;
						break;
					}
				}
			}
		}
		if (requestObjectFlag > 0) {
			showBalloon(sMessages, requestObjectFlag);
		} else {
			reserveBalloonMessage(sMessages, sCombination);
		}
	}
	
	private static void showBalloon(final String[] sMessages, final int iMode) {
		// Clearing the reservation first means isReservedBalloonMessage reports false once the
		// message is shown.
		reserveBalloonMessage(null, null);
		setBalloonObject(iMode);
		final Activity a = Util.getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					MainUi mui = MainUi.getSelf();
					if (mui != null) {
						mui.showCharacterBalloon(sMessages);
					}
				}
			});
		}
	}
	private static String[] sReservedBalloonMessages = null;
	private static String[] sReservedBalloonTargets = null;
}
