/*
 * Tests the launcher-switching receiver under Robolectric. Each test installs fake home
 * activities, writes Settings.System values and sends broadcasts. It then reads back which home
 * became preferred and which activity, if any, was started. Tests call install, putSetting and
 * send in that order, because send idles the main looper so the receiver has finished before
 * results are read. Feature flags are JVM system properties that clearFeatures removes after each
 * test, so no flag carries over into the next test.
 */
package com.sec.setdefaultlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetDefaultLauncherReceiverTest {

    private static final String EASY_MODE_CHANGE = "com.android.launcher.action.EASY_MODE_CHANGE";
    private static final String LAUNCHER_START = "com.android.launcher.action.LAUNCHER_START";
    private static final String EASY_MODE_30 = "SEC_FLOATING_FEATURE_SETTINGS_SUPPORT_EASY_MODE_30";
    private static final String OPERATOR_MODE = "SEC_FLOATING_FEATURE_SETTINGS_SUPPORT_OPERATOR_MODE";

    private static final ComponentName EASY = new ComponentName(
            "com.sec.android.app.easylauncher", "com.sec.android.app.easylauncher.Launcher");
    private static final ComponentName LAUNCHER2 = new ComponentName(
            "com.sec.android.app.launcher", "com.android.launcher2.Launcher");
    private static final ComponentName LAUNCHER_ACTIVITY = new ComponentName(
            "com.sec.android.app.launcher", "com.sec.android.app.launcher.activities.LauncherActivity");

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearFeatures() {
        System.clearProperty(EASY_MODE_30);
        System.clearProperty(OPERATOR_MODE);
    }

    @Test
    public void setupwizardChangeSetsChosenHomeWithoutStartingIt() {
        install(EASY, LAUNCHER_ACTIVITY);

        // An easy_mode_switch of 0 picks the easy launcher and 1 picks the normal one; a
        // "setupwizard" source only records the preference and never launches it.
        putSetting("easy_mode_switch", 0);
        send(EASY_MODE_CHANGE, "setupwizard");
        assertEquals(Arrays.asList(EASY), preferredHomes());
        assertNull(started());

        putSetting("easy_mode_switch", 1);
        send(EASY_MODE_CHANGE, "setupwizard");
        assertEquals(Arrays.asList(LAUNCHER_ACTIVITY), preferredHomes());
        assertNull(started());
    }

    @Test
    public void settingsChangeSetsHomeAndStartsIt() {
        install(EASY, LAUNCHER_ACTIVITY);
        putSetting("easy_mode_switch", 0);

        send(EASY_MODE_CHANGE, "settings");

        assertEquals(Arrays.asList(EASY), preferredHomes());
        assertEquals(EASY, started());
    }

    @Test
    public void settingsChangeWithEasyMode30LeavesStartToLauncherStart() {
        // With EASY_MODE_30 on, a settings change still sets the preferred home but defers the
        // launch to a later LAUNCHER_START broadcast, which chooses by easy_mode_home instead of
        // easy_mode_switch.
        System.setProperty(EASY_MODE_30, "true");
        install(EASY, LAUNCHER_ACTIVITY);
        putSetting("easy_mode_switch", 0);

        send(EASY_MODE_CHANGE, "settings");
        assertEquals(Arrays.asList(EASY), preferredHomes());
        assertNull(started());

        putSetting("easy_mode_home", 0);
        send(LAUNCHER_START, null);
        assertEquals(EASY, started());

        // A nonzero easy_mode_home starts the detected normal launcher, index 2 here.
        putSetting("easy_mode_home", 1);
        send(LAUNCHER_START, null);
        assertEquals(LAUNCHER_ACTIVITY, started());
    }

    @Test
    public void launcherStartWithoutEasyMode30StartsNothing() {
        install(EASY, LAUNCHER_ACTIVITY);
        putSetting("easy_mode_home", 0);

        send(LAUNCHER_START, null);

        assertNull(started());
    }

    @Test
    public void operatorModeBlocksOnlyTheSwitchToEasyMode() {
        install(EASY, LAUNCHER_ACTIVITY);
        putSetting("easy_mode_switch", 1);
        // This first setupwizard change makes the normal launcher preferred, giving the blocked
        // switch below a known home that must stay unchanged.
        send(EASY_MODE_CHANGE, "setupwizard");

        System.setProperty(OPERATOR_MODE, "true");
        // With operator mode on and op_mode_switch 1, a switch to easy mode (easy_mode_switch 0)
        // neither changes the home nor starts anything; once op_mode_switch is 0 the same
        // broadcast goes through.
        putSetting("op_mode_switch", 1);
        putSetting("easy_mode_switch", 0);
        send(EASY_MODE_CHANGE, "settings");
        assertEquals(Arrays.asList(LAUNCHER_ACTIVITY), preferredHomes());
        assertNull(started());

        putSetting("op_mode_switch", 0);
        send(EASY_MODE_CHANGE, "settings");
        assertEquals(Arrays.asList(EASY), preferredHomes());
        assertEquals(EASY, started());
    }

    @Test
    public void detectsLauncherActivityAsNormalHome() {
        // The prefs store LAUNCHER_ACTIVITY as index 2 and LAUNCHER2 as index 1, and the helper
        // checks both the stored index and the chosen component.
        assertDetectedAndChosen(LAUNCHER_ACTIVITY, 2);
    }

    @Test
    public void detectsLauncher2AsNormalHome() {
        assertDetectedAndChosen(LAUNCHER2, 1);
    }

    @Test
    public void missingLauncherClearsPreferredHomeWithoutThrowing() {
        install(LAUNCHER_ACTIVITY);
        putSetting("easy_mode_switch", 1);
        send(EASY_MODE_CHANGE, "setupwizard");
        // checkActivities(true) makes startActivity throw for components the package manager does
        // not know. EASY is not installed, so the switch to it fails, and the test shows the
        // receiver survives this with no preferred home left.
        shadowOf(app).checkActivities(true);

        putSetting("easy_mode_switch", 0);
        send(EASY_MODE_CHANGE, "settings");

        assertEquals(Collections.emptyList(), preferredHomes());
        assertNull(started());
    }

    @Test
    public void undetectedNormalLauncherFallsBackToTheDefaultOne() {
        System.setProperty(EASY_MODE_30, "true");
        // Only EASY is installed and no settings are written, so no normal launcher is detected,
        // nothing becomes preferred, and LAUNCHER_START falls back to LAUNCHER2.
        install(EASY);

        send(EASY_MODE_CHANGE, "settings");
        assertEquals(Collections.emptyList(), preferredHomes());

        send(LAUNCHER_START, null);
        assertEquals(LAUNCHER2, started());
    }

    @Test
    public void otherSourceChangesNothing() {
        install(EASY, LAUNCHER_ACTIVITY);
        putSetting("easy_mode_switch", 0);

        // Only the "setupwizard" and "settings" sources act; any other easymode_from value is
        // ignored.
        send(EASY_MODE_CHANGE, "launcher");

        assertEquals(Collections.emptyList(), preferredHomes());
        assertNull(started());
    }

    // With easy_mode_switch unset, a change from settings chooses the detected normal launcher.
    private void assertDetectedAndChosen(ComponentName normal, int index) {
        install(EASY, normal);

        send(EASY_MODE_CHANGE, "settings");

        // 9 is only the getInt default, so this fails if the receiver never stores the index.
        assertEquals(index, app.getSharedPreferences("com.sec.setdefaultlauncher.prefs", Context.MODE_PRIVATE)
                .getInt("defaultNorlmalHome", 9));
        assertEquals(Arrays.asList(normal), preferredHomes());
        assertEquals(normal, started());
    }

    private void install(ComponentName... homes) {
        for (ComponentName home : homes) {
            // Registering the activity alone is not enough; the MAIN filter with HOME and DEFAULT
            // categories is what lets a home-intent query match it.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        }
    }

    private void putSetting(String name, int value) {
        Settings.System.putInt(app.getContentResolver(), name, value);
    }

    private void send(String action, String from) {
        Intent intent = new Intent(action);
        if (from != null) {
            intent.putExtra("easymode_from", from);
        }
        app.sendBroadcast(intent);
        // Idling runs the queued onReceive on the main looper before the caller inspects results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ComponentName> preferredHomes() {
        List<ComponentName> homes = new ArrayList<>();
        // The second list receives the components of all preferred activities; a null package name
        // means no package filter.
        app.getPackageManager().getPreferredActivities(new ArrayList<>(), homes, null);
        return homes;
    }

    private ComponentName started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch
        // and gives null once none remain.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent();
    }
}
