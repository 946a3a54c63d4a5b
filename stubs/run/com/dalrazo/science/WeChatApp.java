/*
 * Stand-in for the WeChat app on the device, used by runs and tests only: installs com.tencent.mm
 * in Robolectric's package manager with the signing certificate that every installed WeChat shows
 * (the one the WeChat SDK compares with) and a launch activity, and serves WeChat's provider, which
 * keeps each launch it receives for the caller to read. It opens no mini program.
 */
package com.dalrazo.science;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class WeChatApp extends ContentProvider {
    public static final String PACKAGE = "com.tencent.mm";

    /** Each launch received: its uri, then its selection args. */
    public static final List<List<String>> launches = new ArrayList<>();

    public static void install(Context context) throws ReflectiveOperationException {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(context.getPackageManager()).installPackage(app);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        launches.clear();
        Robolectric.setupContentProvider(WeChatApp.class, PACKAGE + ".sdk.comm.provider");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> launch = new ArrayList<>();
        launch.add(uri.toString());
        launch.addAll(Arrays.asList(selectionArgs));
        launches.add(launch);
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
