/*
 * Shows a dialog promoting a successor app, built from a DialogData with an inflated custom layout
 * and a close button. Tapping the layout's link view opens the app's store listing, with the build
 * flavor choosing the store. prepare() runs after every field is set and before
 * DialogLauncher.show.
 */
package jp.selmelor.onoffmodule.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Locale;

import jp.selmelor.base.data.BuildFlavor;
import jp.selmelor.base.data.DialogData;
import jp.selmelor.base.ui.DialogLauncher;
import jp.selmelor.onoffmodule.R;

public final class PromotionDialog {

	public static void showPromotion(final Context context) {
		DialogData params = new DialogData(context);
		params.setTitle(R.string.promotion_title);
		params.customView = LayoutInflater.from(params.context).inflate(R.layout.dialog_successor, null);
		params.customView.findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {

			// Opens the successor app in the store app, falling back to the store's web page
			@Override
			public final void onClick(View v) {
				// Each store is tried first through its app scheme. If startActivity throws, for
				// example when no app handles the scheme, the web listing opens instead, and a
				// second failure is ignored so the tap does nothing.
				if (BuildFlavor.isAmazon()) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=jp.selmelor.supporttool"));
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					catch (Exception e) {
						try {
							// A Japanese default locale selects the Japanese-language store site;
							// any other language gets the international one.
							Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()) ? "https://www.amazon.co.jp/gp/mas/dl/android?p=jp.selmelor.supporttool"
									: "https://www.amazon.com/gp/mas/dl/android?p=jp.selmelor.supporttool"));
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
						catch (Exception e2) {

						}
					}
				}
				else {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.selmelor.supporttool"));
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					catch (Exception e) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=jp.selmelor.supporttool"));
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
						catch (Exception e2) {

						}
					}
				}
			}
		});
		params.negativeButtonTextId = R.string.dialog_button_close;
		params.prepare();
		DialogLauncher.show(params);
	}

}
