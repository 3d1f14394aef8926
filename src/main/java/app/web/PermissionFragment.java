package app.web;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class PermissionFragment extends Fragment {
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] finalPermissions, int[] grantResults) {
		if(grantResults.length <= 0 || grantResults[0] != 0) {
			onPermissionDenied(requestCode);
		} else {
			onPermissionGranted(requestCode);
		}
	}
	
	public void onPermissionGranted(int requestCode) {
	}
	
	public void onPermissionDenied(int requestCode) {
		Toast.makeText(getContext(), 2131821187, 0).show();
	}
	
}
