/*
 * Manages each dictionary's local copy: finding its files, installing it from bundled assets,
 * marking it complete, deleting it and opening its resource files, with optional decryption. A
 * dictionary counts as installed only when a content.verify marker file exists in its local
 * directory. The asset install writes that marker as its last step, so an unpack that failed
 * partway is not treated as installed. For the current dictionary, showDictionaryDownloadDialog
 * chooses between an asset install, a direct download and a one-time prompt, and
 * showDictionaryChoiceDialog changes which dictionary is current.
 */
package com.mirivio.android.dictionary.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.crypto.Crypto2;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.dictionary.DictionaryDownloadManager;
import com.mirivio.android.dictionary.DictionaryInfo;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.storage.StoragePrefs;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.ZipHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DictionaryHelper {
	
	public static DictionaryHelper INSTANCE = new DictionaryHelper();
	
	private static final String LOG_TAG = DictionaryHelper.class.getSimpleName();
	
	private DictionaryHelper() { }
	
	public InputStream openDictionaryResource(Context ctx, String dictionaryId, String resName, boolean decrypt) throws IOException {
		DictionaryInfo info = DictionaryInfo.getById(dictionaryId);				

		InputStream is;
		// The local directory is joined to the name with no separator added, so it must already
		// end with one; resName "ab" opens "<dir>ab.html".
		File file = new File(info.getLocalDirectory() + resName + ".html");
		// When decrypting, the whole file is read into memory and decoded, and a byte stream is
		// returned. Otherwise the file stream itself is returned, and the caller must close it.
		if (decrypt) {
			byte[] buffer = FileUtil.INSTANCE.readFileToByteArray(file);
			String key = "REPLACE_WITH_DICTIONARY_KEY".substring(0, 16);
			byte[] data = Crypto2.rawDecode(buffer, key.getBytes());
			is = new ByteArrayInputStream(data);
		} else {
			is = new FileInputStream(file);
		}
			
		return is;
	}
	
	/**
	 * Only builds the path of the "words" file in the local directory; it does not check that the
	 * file exists.
	 */
	public String prepareDictionary(Context ctx, String dictionaryId) {		
		DictionaryInfo info = DictionaryInfo.getById(dictionaryId);
		return info.getLocalDirectory() + "words";
	}
	
	public boolean checkDictionaryInAssetsDir(String dictionaryId) {
		boolean result = false; // dictionary not found in the assets
				
		AssetManager am = Application.getContext().getResources().getAssets();
		InputStream in = null;
		// Opening the asset is used as an existence test: any failure is logged and leaves the
		// result false.
		try {
			in = am.open(getDictionaryAssetName(dictionaryId));
			result = true; // dictionary exists inside package
		} catch (Exception e) {
			Log.e(LOG_TAG, "checkDictionaryInAssetsDir failed: " + e.getMessage());
		} finally {
			// This runs even when open failed, so closeStream is passed null in that case.
			FileUtil.INSTANCE.closeStream(in);
		}
		
		return result;
	}
	
	/**
	 * Returns at once while the copy runs on a background task; completion is visible only through
	 * the content.verify marker.
	 */
	public void copyDictionaryFromAssetsDir(final String dictionaryId) {
		// unpack dictionary is a long running operation - run it on a background thread
		new StatelessAsyncTask() {
			@Override
			protected void doTask() {
				try {
					String dictionaryPath = DictionaryInfo.getById(dictionaryId).getLocalDirectory();
					
					String dictionaryAssetName = getDictionaryAssetName(dictionaryId);
					FileUtil.INSTANCE.copyAssetToFile(new File(dictionaryPath), dictionaryAssetName);
					
					// unzipping archive
					String dictionaryZipName = dictionaryPath + dictionaryAssetName;
					ZipHelper.INSTANCE.unzip(dictionaryZipName, dictionaryPath);
					// The archive is deleted once it has been unzipped, so only the extracted
					// files stay in the directory.
					FileUtil.INSTANCE.deleteFile(dictionaryZipName);
					
					// The marker is reached only if every step above succeeded; any exception
					// skips it, and the dictionary stays uninstalled.
					verifyDictionary(dictionaryId);					
				} catch (Exception e) {
					Log.e(LOG_TAG, "copyDictionaryFromAssetsDir failed: " + e.getMessage());
				}
				
			}
		}.submit();
	}
	
	private String getDictionaryAssetName(String dictionaryId) {
		// Id "en" gives "dictionary/en/dictionary.zip".
		return "dictionary/" + dictionaryId + File.separator + "dictionary.zip";
	}
	
	public boolean checkDictionary(String dictionaryId) {
		DictionaryInfo info = DictionaryInfo.getById(dictionaryId);
		return checkDictionary(info);
	}
	
	public boolean checkDictionary(DictionaryInfo info) {
		File verifier = new File(info.getLocalDirectory() + "content.verify");
		return verifier.canRead();
	}
	
	public void verifyDictionary(String dictionaryId) {
		File verifier =  new File(DictionaryInfo.getById(dictionaryId).getLocalDirectory() + "content.verify");
		try {
			// If the marker already exists, createNewFile returns false without throwing, so
			// marking twice is harmless.
			verifier.createNewFile();
		} catch (Exception e) {
			Log.e(LOG_TAG, "verifyDictionary failed: " + e.getMessage());
		}
	}
	
	public void deleteDictionary(String dictionaryId) {
		File dictDir = new File(DictionaryInfo.getById(dictionaryId).getLocalDirectory());
		FileUtil.INSTANCE.deleteDir(dictDir);
	}
	
	public boolean showDictionaryDownloadDialog(Activity activity) {
		boolean showedDownloadDialog = false;
		SettingsHelper settingsHelper = SettingsHelper.getInstance();
		
		String currentDictionaryId = settingsHelper.getCurrentDictionary();
		boolean dictionaryExists = checkDictionary(currentDictionaryId);
		// The bundled assets are tried before the network; an asset install does not count as
		// showing the dialog.
		if (!dictionaryExists && checkDictionaryInAssetsDir(currentDictionaryId)) {
			copyDictionaryFromAssetsDir(currentDictionaryId);
		} else if (!dictionaryExists && ConnectionUtil.INSTANCE.isConnected()) {
			// On Wi-Fi with external storage, the download starts without asking and the method
			// still returns false.
			if (ConnectionUtil.INSTANCE.isWifiConnected() && !StoragePrefs.getInstance().useInternalStorage()) {
				DictionaryDownloadManager.getInstance().downloadPackage(currentDictionaryId, activity);
			} else if (!SettingsProvider.BooleanPrefs.SETTINGS_SHOWN_DICTIONARY_DOWNLOAD_DIALOG.get()) {
				DictionaryDownloadManager downloadManager = DictionaryDownloadManager.getInstance();
				
				// While a download is running, the flag below stays unset, so the prompt can
				// appear on a later call.
				if (!downloadManager.isDownloading(currentDictionaryId)) {
					final String dictionaryId = currentDictionaryId;
					UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(activity, new Runnable() {
						
						@Override
						public void run() {
							DictionaryDownloadManager.getInstance().downloadPackage(dictionaryId, activity);
						}
					}, null, DownloadType.DICTIONARY);
					
					// The flag is set once the prompt is shown, whatever the user chooses, so this
					// prompt appears at most once.
					SettingsProvider.BooleanPrefs.SETTINGS_SHOWN_DICTIONARY_DOWNLOAD_DIALOG.put(true);
					showedDownloadDialog = true;
				}
			}
		}
		return showedDownloadDialog;
	}

	public void showDictionaryChoiceDialog(Activity activity, final Runnable onDictionaryChangedAction) {
		final String dictionaryId = SettingsHelper.getInstance().getCurrentDictionary();
		String[] dictionaryIds = DictionaryInfo.ids();
		// If the stored id is not among the ids, English is preselected.
		int currentPos = DictionaryInfo.ENGLISH.ordinal();
		for (int i = 0; i < dictionaryIds.length; i++) {
			if (dictionaryIds[i].equals(dictionaryId)) {
				currentPos = i;
				break;
			}
		}

		DialogFactory.getSingleChoiceListDialog(
				activity.getString(R.string.dictionary_choose),
				DictionaryInfo.displayNames(activity),
				currentPos,
				(dialog, which) -> {
					// The position is mapped through values(), so the display names must follow
					// the same order.
					DictionaryInfo info = DictionaryInfo.values()[which];
					if (!dictionaryId.equals(info.getId())) {
						SettingsHelper.getInstance().setCurrentDictionary(info.getId());
						if (onDictionaryChangedAction != null) {
							onDictionaryChangedAction.run();
						}
					}

					dialog.dismiss();
				}).show(activity);
	}
}
