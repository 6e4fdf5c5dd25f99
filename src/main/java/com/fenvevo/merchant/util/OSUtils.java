/*
 * Static Android helpers built around PackageManager, intents and system services. They cover
 * package and intent checks, share, email and dial intents, component enabling, the clipboard,
 * Bundle conversion, disk size and USB lookup. The share methods all start from
 * getBaseShareIntent's plain-text ACTION_SEND intent: getShareIntent pins it to one package, while
 * getActionShareIntent returns it unpinned for any app. Some methods reach CoreState for the
 * application context or the UserModel.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Static utility class for OS based functionalities.
 */
public class OSUtils {

    public static boolean isContactPickerAvailable(Context context) {
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        // Needs an activity that can pick email contacts. Devices whose manufacturer string is
        // exactly "Sony" or "HTC" are excluded whatever resolves, and the comparison is
        // case-sensitive.
        return (context.getPackageManager().resolveActivity(intent, 0) != null &&
                !Build.MANUFACTURER.equals("Sony") && !Build.MANUFACTURER.equals("HTC")
        );
    }

    /**
     * Returns false both when the package is not installed and when PackageManager throws a
     * RuntimeException; both cases are logged.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("package name not found: " + packageName);
        } catch (RuntimeException e) {
            Log.e("PackageManager failed to get the package info", e);
        }

        return false;
    }

    /**
     * Returns true only when an installer package name is recorded and non-empty. Any Throwable
     * during the lookup gives false.
     */
    public static boolean isStoreVersion(Context ctx) {
        boolean isStore = false;
        try {
            // An installer package name being present counts as a store install
            final String installerPackage = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            isStore = !TextUtils.isEmpty(installerPackage);
        } catch (Throwable e) {
            Log.e("Exception getting installer package name: ", e);
        }
        return isStore;
    }

    public static void initialize() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) CoreState.Instance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Dividing by 1048576 (2 to the power 20) converts bytes to mebibytes, so 2147483648 bytes
        // logs 2048.0.
        Log.i("#### Available memory in mega bytes: " + mi.availMem / 1048576.0 + " ####");
    }

    public static boolean isIntentTypeSupported(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, the ones
        // an implicit startActivity can launch.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return apps.size() > 0;
    }

    public static void startIntentDialSupportAction(Activity activity) {
        UserModel userModel = CoreState.Instance().get(UserModel.class);
        String phoneNumber = userModel.getSupportPhoneNumber();
        // ACTION_DIAL only opens the dialer with the number filled in. A null number is formatted
        // as "tel:null".
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", phoneNumber))));
    }

    public static void setComponentsState(Context context, int state, Class<?>... classes) {
        PackageManager pm = context.getPackageManager();
        for (Class c : classes) {
            // state takes a PackageManager COMPONENT_ENABLED_STATE value. DONT_KILL_APP keeps the
            // app's process running after each change.
            pm.setComponentEnabledSetting(new ComponentName(context, c), state, PackageManager.DONT_KILL_APP);
        }
    }

    private static Intent getShareIntent(String packageName, String message) {
        Intent intent = getBaseShareIntent(message);
        intent.setPackage(packageName);
        return intent;
    }

    public static Intent getActionShareIntent(String message) {
        return getBaseShareIntent(message);
    }

    public static boolean canShareTo(Activity activity, String app) {
        // The message is empty because only resolution is tested: the package must be enabled and
        // must own an activity that accepts plain-text ACTION_SEND.
        return isPackageEnabled(activity, app) && getShareIntent(app, "").resolveActivity(activity.getPackageManager()) != null;
    }

    public static void shareTo(Activity activity, String packageName, String message) {
        activity.startActivity(getShareIntent(packageName, message));
    }

    public static Intent getShareToEmailIntent(String title, String recipient, String subject, String message) {
        // SENDTO with a mailto URI limits the handlers to email apps.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        Intent chooserIntent = Intent.createChooser(emailIntent, title);
        // NEW_TASK lets the chooser be started from a non-Activity context.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return chooserIntent;
    }

    public static void copyToClipboard(Context context, String textToCopy) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", textToCopy);
        clipboard.setPrimaryClip(clip);
    }

    public static Map<String, Object> convertBundleToMap(Bundle bundle) {
        // A null bundle gives an empty map rather than null.
        Map<String, Object> result = new HashMap<>();
        if (bundle == null) {
            return result;
        }
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            result.put(key, bundle.get(key));
        }
        return result;
    }

    private static Intent getBaseShareIntent(String message) {
        final Intent sendIntent = new Intent();
        // NEW_TASK lets the share intent be started from a non-Activity context, such as the
        // application context.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Gets the disk size in gigabytes.
     *
     * @param getAvailableSize Whether we take into account the total memory or the available memory.
     * @return The disk size in gigabytes.
     */
    public static float getDiskSize(boolean getAvailableSize) {
        // Measures the volume behind the primary external storage directory.
        final File externalStorage = Environment.getExternalStorageDirectory();
        final String path = externalStorage.getPath();
        final StatFs stat = new StatFs(path);

        // Both values are long, so the byte product is computed in long before the float division.
        // For example, 4096-byte blocks times 1000000 blocks is 4096000000 bytes, or 4.096.
        long blockSize;
        long blockCount;

        // The long-returning StatFs methods are used from API 18. Older levels fall back to the
        // int versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = getAvailableSize ? stat.getAvailableBlocksLong() : stat.getBlockCountLong();
        } else {
            //noinspection deprecation
            blockSize = stat.getBlockSize();
            //noinspection deprecation
            blockCount = getAvailableSize ? stat.getAvailableBlocks() : stat.getBlockCount();
        }

        // One SI gigabyte equals 1,000,000,000 bytes.
        return blockSize * blockCount / 1E9F;
    }


    public static UsbDevice retrieveConnectedUsbDevice(Context applicationContext) {
        try {
            UsbManager manager = (UsbManager) applicationContext.getSystemService(Context.USB_SERVICE);
            // Returns the first device in the map's iteration order, which is not defined when
            // several devices are attached. Returns null when no device is connected.
            return manager.getDeviceList().values().iterator().next();
        } catch (NoSuchElementException e) {
            return null;
        }
    }
}
