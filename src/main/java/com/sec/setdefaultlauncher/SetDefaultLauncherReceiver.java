/*
 * Picks, registers and starts the home launcher that matches the easy-mode setting, using one
 * index into two parallel arrays: 0 for the easy launcher and 1 or 2 for a normal launcher. Each
 * broadcast first makes sure the installed normal launcher's index is known, detecting it and
 * storing it in private preferences, where 9 means not yet detected. An easy-mode change clears
 * the preferred HOME choices and registers the chosen launcher as the default. When the change
 * comes from settings, it then starts that launcher at once, or, when a feature flag is on, leaves
 * the start to a later LAUNCHER_START broadcast.
 */
package com.sec.setdefaultlauncher;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.feature.FloatingFeature;

import java.util.ArrayList;
import java.util.List;

public class SetDefaultLauncherReceiver extends BroadcastReceiver {

    /**
     * Gates the extra debug logging in setPreferredActivity.
     */
    private final static boolean DEBUGGABLE = Build.IS_DEBUGGABLE;

    // Tag for this current class
    private static final String CURRENT_TAG = "SetDefaultLauncher";

    // Default Package name and Class name of the HOME.
    private static final String[] mHomePackageName = { "com.sec.android.app.easylauncher",
            "com.sec.android.app.launcher", "com.sec.android.app.launcher" };

    /**
     * Read in step with mHomePackageName by the same index. Entries 1 and 2 share one package and
     * differ only by class, so only the class name can tell the two normal launchers apart.
     */
    private static final String[] mHomeClassName = { "com.sec.android.app.easylauncher.Launcher",
            "com.android.launcher2.Launcher", "com.sec.android.app.launcher.activities.LauncherActivity" };

    // Default Home is the normal launcher
    private static String oldHome = mHomePackageName[1];

    private static boolean mWaitingLauncherStart = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Index 0, the easy launcher, stays the value if neither action matches.
        int newHome = 0;

        Log.d(CURRENT_TAG , "received broadcast: " + action);

        SharedPreferences mpref = context.getSharedPreferences("com.sec.setdefaultlauncher.prefs", Context.MODE_PRIVATE);
        // 9 is the sentinel for "not detected yet" and is never a valid array index.
        int defaultNormalHome = mpref.getInt("defaultNorlmalHome", 9);

        // Detection runs again on every broadcast until a known class is found, because
        // setDefaultNormalLauncher writes nothing when neither class is installed.
        if (defaultNormalHome == 9) {
            setDefaultNormalLauncher(context, mpref);
            defaultNormalHome = mpref.getInt("defaultNorlmalHome", 9);
        }
        // An absent setting means the normal launcher: index 1 until one has been detected.
        int normalHome = defaultNormalHome == 9 ? 1 : defaultNormalHome;

        if (action != null) {

            if (action.equals("com.android.launcher.action.EASY_MODE_CHANGE")) {

                Log.v(CURRENT_TAG, "ACTION_EASY_MODE");
                // Only "setupwizard" and "settings" lead to any change. Any other value, or a
                // missing extra, only logs.
                String originalLauncherName = intent.getStringExtra("easymode_from");
                // If easy_mode_switch is unset, the detected normal launcher is used. For example,
                // an unset switch with defaultNormalHome 2 gives newHome 2.
                newHome = Settings.System.getInt(
                        context.getContentResolver(), "easy_mode_switch", normalHome);

                if (FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_SETTINGS_SUPPORT_OPERATOR_MODE")) {
                    int newOpMode = Settings.System.getInt(context.getContentResolver(), "op_mode_switch", 0);
                    Log.v(CURRENT_TAG, "newOpMode == " + newOpMode);
                    // Easy mode off while operator mode is on leaves the launcher unchanged and
                    // returns before any preference is touched.
                    if (newHome == 0 && newOpMode == 1) {
                        Log.v(CURRENT_TAG, "OpMode is ON, so we do nothing");
                        return;
                    }
                }

                Log.i(CURRENT_TAG, " Action Easy Mode called from" + originalLauncherName + " New Home value is: " + newHome);

                if ("setupwizard".equals(originalLauncherName)) {
                    // During setup the default is only registered; no launcher is started here.
                    setPreferredActivity(context, newHome);

                } else if ("settings".equals(originalLauncherName)) {
                    setPreferredActivity(context, newHome);
                    if (FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_SETTINGS_SUPPORT_EASY_MODE_30")) {
                        // The launch is deferred to the LAUNCHER_START branch below.
                        mWaitingLauncherStart = true;
                    } else {
                        startLauncher(context, newHome);
                    }
                }
            }

            // Evaluated independently of the block above, but one action string can match only one
            // of the two branches.
            if ((FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_SETTINGS_SUPPORT_EASY_MODE_30"))
                    && action.equals("com.android.launcher.action.LAUNCHER_START")) {
                mWaitingLauncherStart = false;
                newHome = Settings.System.getInt(context.getContentResolver(), "easy_mode_home", normalHome);
                // The feature check repeats the one above, so it always holds here. A nonzero
                // easy_mode_home is replaced by the detected normal launcher. For example,
                // easy_mode_home 1 with defaultNormalHome 2 starts index 2.
                if ((FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_SETTINGS_SUPPORT_EASY_MODE_30"))
                        && (newHome != 0) && (defaultNormalHome != 9)) {
                    newHome = defaultNormalHome;
                }
                Log.i(CURRENT_TAG, " ACTION_START_LAUNCHER New Home value is: " + newHome);
                startLauncher(context, newHome);
            }
        }
    }

    /**
     * newHome must be 0, 1 or 2 because it indexes both arrays directly. The explicit class name
     * bypasses the HOME chooser.
     */
    private void startLauncher(Context context, int newHome) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setClassName(mHomePackageName[newHome], mHomeClassName[newHome]);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing launcher is only printed, so the broadcast completes without starting
            // anything.
            e.printStackTrace();
        }
    }

    /*
     * Clears the preferred HOME activities and makes the launcher of the given mode the default
     */
    void setPreferredActivity(Context context, int newHome) {

        if (DEBUGGABLE) {
            Log.d(CURRENT_TAG, "setPreferredActivity :: homeMode :" + newHome);
        }
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_HOME);

        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities whose filters carry the DEFAULT category, and
        // GET_RESOLVED_FILTER fills in the match value used later.
        List<ResolveInfo> rList = pm.queryIntentActivities(launcherIntent, PackageManager.GET_RESOLVED_FILTER
                | PackageManager.MATCH_DEFAULT_ONLY);

        ComponentName defComp = null;
        int defMatch = 0;
        ArrayList<ComponentName> prefActList = new ArrayList<ComponentName>();
        if (DEBUGGABLE) {
            Log.i(CURRENT_TAG, "Home mode is: " + newHome);
        }

        // Matching is by package only. Since indices 1 and 2 share a package, the last resolved
        // activity of that package becomes defComp.
        String defaultHome = mHomePackageName[newHome];

        // The filter repeats the MAIN, HOME and DEFAULT shape of the query, so the new preference
        // covers the same intents.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);

        Log.d(
                CURRENT_TAG,
                "setPreferredActivity :: oldHome:" + oldHome + " defaultHome:"
                        + mHomePackageName[newHome]);
        for (ResolveInfo r : rList) {
            // Only enabled apps with a priority of zero or below become candidates, and each
            // candidate's package loses its stored preferred activities.
            if (r.priority <= 0 && r.activityInfo.applicationInfo.enabled) {
                ComponentName comp = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
                prefActList.add(comp);
                if (DEBUGGABLE) {
                    Log.i(CURRENT_TAG, "Cleared old home  " + comp.getPackageName());
                }
                pm.clearPackagePreferredActivities(comp.getPackageName());
                // This is a substring test, so any package whose name contains defaultHome also
                // counts as the default.
                if (r.activityInfo.packageName.contains(defaultHome)) {
                    if (DEBUGGABLE) {
                        Log.i(CURRENT_TAG, "default home Found : " + defaultHome);
                    }
                    defComp = comp;
                    defMatch = r.match;
                    Log.d(CURRENT_TAG, "ReolveInfo : - defaultHome"+ r.activityInfo.packageName);
                } else {
                    pm.clearPackagePreferredActivities(r.activityInfo.packageName);
                    Log.d(CURRENT_TAG, "ReolveInfo : - cleared"+ r.activityInfo.packageName);
                }
            }
        }
        // When no candidate matches, the old preferences stay cleared and no new default is set.
        if (defComp != null) {
            ComponentName[] preActArry = new ComponentName[prefActList.size()];
            for (int i = 0; i < prefActList.size(); i++) {
                preActArry[i] = prefActList.get(i);
            }
            if (DEBUGGABLE) {
                Log.i(CURRENT_TAG, "New default home is: " + defaultHome);
            }
            // The candidate set passed with defComp is the group the preference chooses among, and
            // defMatch carries the quality of the default's resolved match.
            pm.addPreferredActivity(homeFilter, defMatch, preActArry, defComp);
        }
        // oldHome is updated even when no default was found. It only feeds the log line above.
        oldHome = defaultHome;
    }

    /**
     * Walks the HOME activities in query order and stores the index of the first one whose class
     * matches entry 1 or 2. commit writes synchronously, so the caller's reread on the next line
     * sees the new value.
     */
    void setDefaultNormalLauncher(Context context, SharedPreferences mpref) {
        final Intent mCheckHomeIntent = new Intent(Intent.ACTION_MAIN, null);
        mCheckHomeIntent.addCategory(Intent.CATEGORY_HOME);
        final List<ResolveInfo> launcherlist = context.getPackageManager().queryIntentActivities(mCheckHomeIntent, 0);
        SharedPreferences.Editor prefEditor = mpref.edit();

        for (ResolveInfo info : launcherlist) {
            ActivityInfo activityInfo = info.activityInfo;

            if (mHomeClassName[1].equals(activityInfo.name)) {
                prefEditor.putInt("defaultNorlmalHome", 1);
                prefEditor.commit();
                break;
            } else if (mHomeClassName[2].equals(activityInfo.name)) {
                prefEditor.putInt("defaultNorlmalHome", 2);
                prefEditor.commit();
                break;
            }
        }
    }
}
