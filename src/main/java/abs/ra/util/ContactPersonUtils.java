package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.fragment.SimpleMessageDialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class ContactPersonUtils {

	private ContactPersonUtils() {
	}

	
	public static void showMessageNoContactPersonsDefined(final FragmentManager fragmentManager) {
		final SimpleMessageDialog simpleMessageDialog = new SimpleMessageDialog();
		final Bundle bundle = new Bundle();

		bundle.putString("PARAM_TITLE",
				RouteAssistantApp.getContext().getResources()
						.getString(R.string.titleInfo));
		bundle.putString("PARAM_MESSAGE",
				RouteAssistantApp.getContext().getResources()
						.getString(R.string.msgNoContactPersonsDefined));

		simpleMessageDialog.setArguments(bundle);
		simpleMessageDialog.show(fragmentManager, "");
	}
}
