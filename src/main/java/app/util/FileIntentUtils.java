/*
 * Puts a file into an Intent as data with a type, as a stream extra or as a named extra. Below API
 * level N a file URI is used. From N on a content URI from FileProvider is used, with the
 * authority built from the application's pushPrefix plus ".provider", and the caller's flags are
 * added only in that case.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.File;

public abstract class FileIntentUtils
{

	private static String getMimeType(Uri uri) {
		// The extension is the text after the last dot of the whole URI string, lowercased; with
		// no dot the whole string is taken and falls into the default case.
		int i = uri.toString().lastIndexOf(".");
		String extension = uri.toString().substring(i + 1).toLowerCase();

		String mimeType = null;
		switch (extension) {
			case "pptx":
				//PowerPoint (newer versions)
				mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				break;
			case "ppt":
				//PowerPoint (older versions)
				mimeType = "application/vnd.ms-powerpoint";
				break;
			case "docx":
				//Word (newer versions)
				mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				break;
			case "doc":
				//Word (older versions)
				mimeType = "application/msword";
				break;
			case "xlsx":
				//Excel (newer versions):
				mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				break;
			case "xls":
				//Excel (older versions):
				mimeType = "application/vnd.ms-excel";
				break;
			default:
				// Extensions other than the six office formats get an empty type rather than null.
				mimeType = "";
				break;
		}
		return mimeType;
	}

	private static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, EyeGuideCFApp.getInstance().pushPrefix+".provider", file);
	}

	public static void putFileExtra(Intent intent, Context context, String key, File file, int flags) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			intent.putExtra(key, Uri.fromFile(file));
		}
		else {
			intent.putExtra(key, getUriForFile(context, file));
			intent.addFlags(flags);
		}

	}

	public static void setFileDataAndType(Intent intent, Context context, String type, File file, int flags) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			intent.setDataAndType(Uri.fromFile(file), type);
		} else {
			intent.setDataAndType(getUriForFile(context, file), type);
			intent.addFlags(flags );
		}
	}

	public static void attachFile(Intent intent, Context context, File file)
	{
		Uri uri;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			uri = Uri.fromFile(file);
		}
		else  {
			uri = getUriForFile(context, file);
		}
		// Both branches go through attachUri, so the MIME type always comes from the file name's
		// extension.
		attachUri(intent, uri);
	}

	public static void attachUri(Intent intent, Uri uri)
	{
		String mime  = getMimeType(uri);

		// The same URI is set as data with its type and as EXTRA_STREAM, so receivers reading
		// either one find the file.
		intent.setDataAndType(uri,mime);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
	}

}
