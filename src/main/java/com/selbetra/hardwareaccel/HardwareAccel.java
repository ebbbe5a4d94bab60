/*
 * Cordova plugin whose execute method routes a case-insensitive action string from JavaScript to
 * one of several handlers. Three handlers keep a hardware-acceleration preference as two empty
 * marker files in the app's data directory. Enable and disable write those files on the UI thread,
 * and get reads them back and answers 1 or 0 through the callback. The other handlers launch view
 * intents for fixed or argument-built addresses, put a fixed string on the clipboard, or do both.
 * Any other action fails through the callback and returns false.
 */
package com.selbetra.hardwareaccel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps no fields, so the state shared between calls lives only in the marker files.
 */
public class HardwareAccel extends CordovaPlugin {

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Both file actions return true at once and never call the callback, so the JavaScript
        // side gets no success or error for enable or disable.
        if (action.equalsIgnoreCase("enable")) {
            Log.d("hardwareaccel", "enable");
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Below API 11 nothing is written, which matches get, since get reports 0
                    // there whatever files exist.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        PackageManager packageManager = cordova.getActivity().getPackageManager();
                        String packageName = cordova.getActivity().getPackageName();
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                            String dataDir = packageInfo.applicationInfo.dataDir;
                            
                            // marker file: the acceleration mode was set manually
                            try {
                                File hardware_accelerated_manual_file = new File(dataDir + "/hardware_accelerated_manual");
                                // The manual marker only has to exist: once enable or disable has
                                // run, get stops using the API-level default.
                                if (!hardware_accelerated_manual_file.isFile()) {
                                    hardware_accelerated_manual_file.createNewFile();
                                }
                            } catch (IOException e) {
                                Log.d("hardwareaccel", "hardware_accelerated_manual IOException");
                            }
                            
                            try {
                                File hardware_accelerated_on_file = new File(dataDir, "hardware_accelerated_on");
                                // createNewFile returns false instead of throwing when the file
                                // already exists, so calling enable twice leaves the same state.
                                hardware_accelerated_on_file.createNewFile();
                                
                                Log.d("hardwareaccel", "ON");
                            } catch (IOException e) {
                                Log.d("hardwareaccel", "hardware_accelerated_on IOException");
                            }
                            
                        }
                        catch (PackageManager.NameNotFoundException e) {
                            // If the package lookup fails, neither marker changes.
                            Log.w("hardwareaccel", "Error Package name not found ", e);
                        }
                    }
                }
            });
            return true;
        }
        if (action.equalsIgnoreCase("disable")) {
            Log.d("hardwareaccel", "disable");
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        PackageManager packageManager = cordova.getActivity().getPackageManager();
                        String packageName = cordova.getActivity().getPackageName();
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                            String dataDir = packageInfo.applicationInfo.dataDir;
                            
                            try {
                                File hardware_accelerated_manual_file = new File(dataDir + "/hardware_accelerated_manual");
                                if (!hardware_accelerated_manual_file.isFile()) {
                                    hardware_accelerated_manual_file.createNewFile();
                                }
                            } catch (IOException e) {
                                Log.d("hardwareaccel", "hardware_accelerated_manual IOException");
                            }
                            
                            File hardware_accelerated_on_file = new File(dataDir, "hardware_accelerated_on");
                            // Deleting the on-marker while the manual marker stays is what makes
                            // get report 0. If the on-marker was already absent, nothing is
                            // deleted and nothing is logged.
                            if (hardware_accelerated_on_file.isFile()) {
                                hardware_accelerated_on_file.delete();

                                Log.d("hardwareaccel", "OFF");
                            }
                            
                        }
                        catch (PackageManager.NameNotFoundException e) {
                            Log.w("hardwareaccel", "Error Package name not found ", e);
                        }
                    }
                }
            });
            return true;
        }
        // The get runnable answers exactly once with success(1) or success(0), even when the
        // package lookup fails, so the JavaScript side reads any failure as off.
        if (action.equalsIgnoreCase("get")) {
            Log.d("hardwareaccel", "get");
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        int sdk = android.os.Build.VERSION.SDK_INT;
                        PackageManager packageManager = cordova.getActivity().getPackageManager();
                        String packageName = cordova.getActivity().getPackageName();
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                            String dataDir = packageInfo.applicationInfo.dataDir;
                            File hardware_accelerated_manual_file = new File(dataDir + "/hardware_accelerated_manual");
                            
                            // When the manual marker is present, the on-marker alone decides the
                            // answer. Example: after disable, the manual marker exists and the
                            // on-marker does not, so the result is 0.
                            if (hardware_accelerated_manual_file.isFile()) {
                                
                                File hardware_accelerated_on_file = new File(dataDir + "/hardware_accelerated_on");
                                if (hardware_accelerated_on_file.isFile()) {
                                    Log.d("hardwareaccel", "getOn");
                                    callbackContext.success(1);
                                }
                                else {
                                    Log.d("hardwareaccel", "getOff");
                                    callbackContext.success(0);
                                }

                            }
                            
                            else {
                                // no manual choice: accelerated by default from API 16
                                if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    Log.d("hardwareaccel", "getOn auto");
                                    callbackContext.success(1);
                                }
                                else {
                                    // API 11 to 15 with no manual choice reports 0.
                                    Log.d("hardwareaccel", "getOff auto");
                                    callbackContext.success(0);
                                }

                            }

                        }
                        catch (PackageManager.NameNotFoundException e) {
                            Log.w("hardwareaccel", "Error Package name not found ", e);
                            callbackContext.success(0);
                        }
                    }
                    else {
                        // Below API 11 the answer is always 0.
                        Log.d("hardwareaccel", "getOff. No hardware acceleration");
                        callbackContext.success(0);
                    }
                }
            });
            return true;
        }
        
        // The link actions start an ACTION_VIEW intent and return true without calling the
        // callback. If no installed app handles the URI, startActivity throws
        // ActivityNotFoundException out of execute.
        if (action.equalsIgnoreCase("gotomotordata")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/?utm_medium=mobileapp&utm_campaign=sampleapp&utm_source=dtc_dict"));
            
            cordova.getActivity().startActivity(browserIntent);
            
            return true;
        }
        
        if (action.equalsIgnoreCase("gotostoreforrating")) {
            // Uses a custom scheme rather than http, so it only opens if some installed app
            // registers that scheme.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=com.example.sampleapp"));
                
            cordova.getActivity().startActivity(browserIntent);
            
            return true;
        }
        
        if (action.equalsIgnoreCase("gotoautodatarucopy")) {
            // getSystemService may return null, and in that case the copy is skipped silently.
            // Either way the action returns true without a callback.
            ClipboardManager cm = (ClipboardManager)cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null){
                // The label is only descriptive; what gets pasted is the fixed second argument.
                ClipData clipData = ClipData.newPlainText("simple text","CP-SWSLW-B0426S4");
                if (clipData != null){
                    cm.setPrimaryClip(clipData);
                }
            }
            return true;
        }
        
        if (action.equalsIgnoreCase("gotoautodataru")) {
        
            // Same copy as the previous action, done before the view intent starts so the text is
            // already on the clipboard when the page opens.
            ClipboardManager cm = (ClipboardManager)cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null){
                ClipData clipData = ClipData.newPlainText("simple text","CP-SWSLW-B0426S4");
                if (clipData != null){
                    cm.setPrimaryClip(clipData);
                }
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://books.example/information/books/?utm_medium=mobileapp&utm_campaign=sampleapp&utm_source=dtc_dict"));
            
            cordova.getActivity().startActivity(browserIntent);
            
            return true;
        }
        
        if (action.equalsIgnoreCase("gotoBookShop")) {
            // Arguments are: index 0 a path or full address, index 1 a tracking source value, and
            // index 2 the shop type. The type is read only when exactly three arguments arrive;
            // with two or four, it stays 0 and the default branch runs.
            int shopType = 0;
            if (args.length() == 3) { shopType = args.getInt(2); }
            Intent browserIntent;
            if (shopType == 1) {
                // Example: ["abc", "menu", 1] opens the shop host with path abc and
                // utm_source=menu. getString throws JSONException for a missing index, which
                // leaves execute before any intent starts.
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/" + args.getString(0) + "?utm_medium=mobileapp&utm_campaign=sampleapp&utm_source=" + args.getString(1)));
            }
            else if (shopType == 2) {
                // Types 2 and 3 open fixed pages and ignore arguments 0 and 1.
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.yandex.ru/shop/5844/reviews?page=1"));
            }
            else if (shopType == 3) {
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/policies/privacy/"));
            }
            else if (shopType == 4) {
                // optString supplies an empty string when index 1 is absent, so the tracking query
                // is appended only for a non-empty source. Example: ["page-address", "", 4] opens
                // exactly argument 0, which here must be a complete address.
                String params = (args.optString(1,"").isEmpty()) ? "" : "?utm_medium=mobileapp&utm_campaign=sampleapp&utm_source=" + args.optString(1,"");
                
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(0) + params));
            }
            else if (shopType == 5) {
                // Type 5 reads only argument 1; argument 0 is ignored.
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pro.example/motordatapro/?utm_medium=mobileapp&utm_campaign=sampleapp&utm_source=" + args.getString(1)));
            }
            else {
                // Any type outside 1 to 5 lands here, including the 0 kept from a short array.
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://books.example/" + args.getString(0) + "?utm_medium=mobileapp&utm_campaign=sampleapp&utm_source=" + args.getString(1)));
            }
            
            cordova.getActivity().startActivity(browserIntent);
            
            return true;
        }
        
        // Besides the explicit error callback, returning false tells Cordova that the action was
        // not handled.
        callbackContext.error("Unknown Action: " + action);
        return false;
    }
}
