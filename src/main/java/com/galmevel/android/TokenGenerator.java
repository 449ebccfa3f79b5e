/*
 * Builds identification strings from the APK's JAR manifest. getToken finds the per-entry digest
 * of the game code file, trying up to four paths, and returns the MD5 hex of that digest text.
 * getToken2 lists native libraries under lib/ whose file names are not in sValidLibs and returns
 * them Base64-encoded. getTokenPayload reads the raw bytes of the game code file from the assets
 * instead. Failures caught here give an empty string, or null from getTokenPayload when opening
 * fails.
 */
package com.galmevel.android;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class TokenGenerator
{
	/**
	 * Matched only against the file-name part of each lib/ entry, so a listed name is accepted
	 * under any ABI folder.
	 */
	static List<String> sValidLibs = Arrays.asList( "libFirebaseCppAnalytics.so",
			"libFirebaseCppApp-7_0_2.so",
			"libFirebaseCppCrashlytics.so",
			"libFirebaseCppInstanceId.so",
			"libFirebaseCppMessaging.so",
			"libFirebaseCppRemoteConfig.so",
			"libgpg.so",
			"libil2cpp.so",
			"libmain.so",
			"libswappy.so",
			"libswappyVk.so",
			"libunity.so",
			"libshortround.so" );
		
    public static String getToken(Activity currentActivity)
	{
		DebugLog("getToken called with currentActivity = " + currentActivity);		
		try
		{
			DebugLog("packageName = " + currentActivity.getPackageName());		
			ApplicationInfo	appInfo = currentActivity.getApplicationInfo();
			DebugLog("ApplicationInfo = " + appInfo);			
			String sourceDir = appInfo.sourceDir;
			DebugLog("sourceDir = " + sourceDir);
			// read the digest of the game code from the signed .apk manifest
			JarFile jar = new JarFile(sourceDir);
			Manifest m = jar.getManifest();
			// Closing here does not affect m, which getManifest has already parsed into memory.
			jar.close();
			if ( m == null )
			{
				DebugLog("Unable to find Manifest - is build unsigned?");
				return "";
			}
			// getEntries holds the per-file sections of the manifest, keyed by the path inside the
			// APK. The main attributes are not in this map.
			Map<String,Attributes> entries = m.getEntries();
			DebugLog("Manifest entries = " + entries.size());
			
			// Paths are tried in this order, and the first one with a manifest section is used. A
			// build with a managed Assembly-CSharp.dll therefore never falls through to the native
			// libraries.
			String path = "assets/bin/Data/Managed/Assembly-CSharp.dll";
			Attributes attributes = entries.get(path);
			if ( attributes == null )
			{
				path = "lib/x86/libil2cpp.so";
				attributes = entries.get(path);
			}
			if ( attributes == null )
			{
				path = "lib/armeabi-v7a/libil2cpp.so";
				attributes = entries.get(path);
			}
			if ( attributes == null )
			{
				path = "lib/arm64-v8a/libil2cpp.so";
				attributes = entries.get(path);
			}
			if ( attributes == null )
			{
				DebugLog("Unable to find a file to use");
				return "";
			}
			// SHA-256 is preferred when both digests are present. What gets hashed is the digest
			// text as written in the manifest (Base64 in signed JARs), not the file's bytes.
			String sha256 = attributes.getValue("SHA-256-Digest");
			if ( sha256 != null )
			{
				DebugLog("sha256 of " + path + " = " + sha256);
				return md5(sha256);
			}
			String sha1 = attributes.getValue("SHA1-Digest");
			if ( sha1 != null )
			{
				DebugLog("sha1 of " + path + " = " + sha1);
				return md5(sha1);
			}
			DebugLog("Unable to find sha of file: " + path);
			return "";
		}
		catch( IOException e )
		{
			DebugLog("IOException");
			return "";
		}
	}
	
    public static String getToken2(Activity currentActivity)
	{
		DebugLog("getToken2 called with currentActivity = " + currentActivity);		
		try
		{
			DebugLog("packageName = " + currentActivity.getPackageName());		
			ApplicationInfo	appInfo = currentActivity.getApplicationInfo();
			DebugLog("ApplicationInfo = " + appInfo);			
			String sourceDir = appInfo.sourceDir;
			DebugLog("sourceDir = " + sourceDir);
			JarFile jar = new JarFile(sourceDir);
			Manifest m = jar.getManifest();
			jar.close();
			if ( m == null )
			{
				DebugLog("Unable to find Manifest - is build unsigned?");
				return "";
			}
			Map<String,Attributes> entries = m.getEntries();
			DebugLog("Manifest entries = " + entries.size());
			
			List<String> badFiles = new ArrayList<String>();
			
			// collect native libraries that are not in the valid list
			entries.forEach((key, value) -> {
				// Only entries under lib/ are checked. Assets and dex files are never reported.
				if ( key.startsWith("lib/") )
				{
					// Takes the text after the last slash. For example, lib/arm64-v8a/libunity.so
					// gives libunity.so, which is in the list.
					String fileName = key.substring(key.lastIndexOf("/")+1);
					if ( sValidLibs.indexOf(fileName) < 0 )
					{
						DebugLog("File: " + fileName + " not found in valid list, key: " + key);
						badFiles.add(key);
					}
				}
				
				} );
			
			DebugLog("Bad files found: " + badFiles.size());
			if ( badFiles.size() == 0 )
			{
				return "";
			}
			// Every path is followed by a semicolon, so two entries a and b become a;b; before
			// encoding. The order follows the manifest map's iteration order.
			String fileString = "";
			for ( String file : badFiles )
			{
				fileString += file + ";";
			}
			DebugLog("Files: " + fileString);
			String token = Base64.getEncoder().encodeToString(fileString.getBytes());
			DebugLog("Token: " + token);
			return token;
		}
		catch( IOException e )
		{
			DebugLog("IOException");
			return "";
		}
	}
	

	/**
	 * Returns 32 lowercase hex characters, two per digest byte. The & 0xFF turns a negative byte
	 * such as -1 into 255, giving ff. A value below 16 such as 10 gives a, which is padded to 0a.
	 * The input is encoded with the platform default charset.
	 */
	public static final String md5(final String toEncrypt)
	{
        try
        {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++)
            {
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    public static byte[] getTokenPayload(Activity currentActivity)
	{
		byte[] data = null;
		AssetManager assetManager = currentActivity.getAssets();
		try
		{
			InputStream is = assetManager.open("bin/Data/Managed/Assembly-CSharp.dll");
			if ( is == null )
			{
				is = assetManager.open("lib/x86/libil2cpp.so");
			}
			if ( is == null )
			{
				is = assetManager.open("lib/armeabi-v7a/libil2cpp.so");
			}
			if ( is == null )
			{
				is = assetManager.open("lib/arm64-v8a/libil2cpp.so");
			}
			// The array is sized from available(). readFully either fills it completely or throws
			// into the catch below.
			data = new byte[is.available()];
			// Read into the byte array until it is full
			new DataInputStream(is).readFully(data);
			// Close the input stream
			is.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return data;
	}
	

	
	/**
	 * The body is empty, so every DebugLog call in this class produces no output.
	 */
	static void DebugLog(String msg)
	{
	}
	
}
