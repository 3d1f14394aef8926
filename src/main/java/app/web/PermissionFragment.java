/*
 * Passes a permission result to onPermissionGranted or onPermissionDenied, judging only the first
 * grant result; by default a denial shows a short toast.
 */
package app.web;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.teldatix.android.eyeguidecf.R;

public class PermissionFragment extends Fragment {
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] finalPermissions, int[] grantResults) {
		// 0 is PackageManager.PERMISSION_GRANTED; an empty result, as from a cancelled request,
		// counts as denied.
		if(grantResults.length <= 0 || grantResults[0] != 0) {
			onPermissionDenied(requestCode);
		} else {
			onPermissionGranted(requestCode);
		}
	}
	
	public void onPermissionGranted(int requestCode) {
	}
	
	public void onPermissionDenied(int requestCode) {
		Toast.makeText(getContext(), R.string.permission_denied_toast, Toast.LENGTH_SHORT).show();
	}
	
}
