package com.velnenor.androidapp.cameraaddon.areffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.velnenor.androidapp.cameraaddon.areffect.ga.GaService;
import com.velnenor.gagtmhelper.GaGtmUtils;

import host.ShadowGoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class AnalyticsTest {
    private Application mApplication;
    private MainScreen mScreen;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        GaGtmUtils gtm = GaGtmUtils.getInstance();
        gtm.dataLayer.clear();
        gtm.appViews.clear();
        gtm.events.clear();
        GoogleAnalytics.getInstance(mApplication).trackers.clear();
    }

    /** The core's UI goes with the activity, so the next test starts without it. */
    @After
    public void finishApp() {
        if (mScreen != null) {
            mScreen.destroy();
        }
    }

    /** Starts the app and, behind the signature check, the core as the client would. */
    private void startCore() {
        mScreen = MainScreen.launch();
        mScreen.startCore();
    }

    /** The intents started for GaService since the last call (other services start too). */
    private List<Intent> sentToGaService() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent = shadowOf(mApplication).getNextStartedService(); intent != null;
                intent = shadowOf(mApplication).getNextStartedService()) {
            if (GaService.class.getName().equals(intent.getComponent().getClassName())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** Hands a started intent to GaService, as the system does, and waits for its thread. */
    private static void runGaService(Intent intent) {
        ServiceController<GaService> service =
                Robolectric.buildService(GaService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("GaServiceThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        service.destroy();
    }

    @Test
    public void anAppViewFromTheMainScreenReachesGaServiceAndTheTracker() {
        MainScreen.returningUser();
        startCore();

        // The returning user's start opens the theme selector, which sends its app view.
        List<Intent> sent = sentToGaService();
        assertEquals(1, sent.size());
        assertEquals(2, sent.get(0).getIntExtra("kind", -1));
        runGaService(sent.get(0));

        GaGtmUtils gtm = GaGtmUtils.getInstance();
        assertEquals(Arrays.asList("ThemeSelector"), gtm.appViews);
        assertEquals(R.raw.gtm_default_container, gtm.defaultContainerResId);
        assertEquals(R.xml.application_tracker,
                GoogleAnalytics.getInstance(mApplication).trackers.get(0).configResId);
    }

    @Test
    public void withoutNetworkConsentNothingIsSent() {
        // A device with the CTA app, whose user has not yet agreed to network use.
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        cta.applicationInfo = new ApplicationInfo();
        cta.applicationInfo.packageName = cta.packageName;
        shadowOf(mApplication.getPackageManager()).installPackage(cta);
        MainScreen.returningUser();
        // The permission description, which names the network use, is not yet agreed to.
        mApplication.getSharedPreferences("general_shared_preferences", Context.MODE_PRIVATE)
                .edit().remove("accepted_permission_description_dialog").commit();
        startCore();

        Util.sendAppViewGa("ViewFinder");
        Util.sendGpsErrorEventGa(1);
        assertTrue(sentToGaService().isEmpty());

        // Agreeing in the permission description (it names the network use) lets them through.
        mScreen.clickInPopup(R.id.button);
        List<Intent> sent = sentToGaService();
        assertEquals(1, sent.size());
        assertEquals("ThemeSelector", sent.get(0).getStringExtra("launched_from_pachage"));
    }

    @Test
    public void aPlayServicesErrorAtPushRegistrationBecomesTheGpsErrorEventWithItsMappedValue()
            throws Exception {
        // A device whose Play services are being updated.
        ShadowGoogleApiAvailability.setResult(ConnectionResult.SERVICE_UPDATING);

        // The core's UI registers for pushes (GcmRegister), which reports the error.
        startCore();
        List<Intent> sent = sentToGaService();
        assertEquals(1, sent.size());
        runGaService(sent.get(0));

        GaGtmUtils gtm = GaGtmUtils.getInstance();
        assertEquals(Arrays.asList(Arrays.asList("ui_action", "gps_error", "2", 0L)), gtm.events);
        assertEquals(2, gtm.dataLayer.get("gagtm-gpsError"));
    }
}
