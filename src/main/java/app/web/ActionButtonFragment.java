/*
 * Shows one button from the button_action layout in place of web content and passes each tap to a
 * registered callback. Preloading is switched off, and the menu is left unchanged.
 */
package app.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.teldatix.android.eyeguidecf.R;

public class ActionButtonFragment extends BaseWebFragment {

	public interface ClickCallback {
		void onAction();
	}

	private ClickCallback clickCallback;

	@Override
	public int getLayoutResId() {
		return 0;
	}

	@Override
	protected boolean isPreloadNeeded() {
		return false;
	}
	@Override
	protected boolean shouldPreload() {
		return false;
	}


	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.button_action, container, false);
		Button btn = root.findViewById(R.id.actionButton);
		btn.setOnClickListener(this::onButtonClicked);
		return root;
	}

	/**
	 * Taps do nothing until setListener has been given a non-null callback, and do nothing again
	 * after it is passed null.
	 */
	private void onButtonClicked(View view) {
		if (clickCallback != null) {
			clickCallback.onAction();
		}
	}


	public void setListener(ClickCallback listener) {
		this.clickCallback = listener;
	}

	@Override
	public void configureMenu(Menu menu) {
	}
}
