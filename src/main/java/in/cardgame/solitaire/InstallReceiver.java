/*
 * Handles an install broadcast by passing the same intent to the Adjust, Google Analytics and
 * Tapjoy referrer receivers. It then loads the in-house User, Track and Flags objects to tell a
 * first install from a reinstall. The referrer extra is parsed into utm fields, which go to
 * Analytics.install at once and to Track after a 30-second timer. A referrer tagged as a referral
 * schedules tryRefCode on its own timer, and both timers read the user field set here.
 */
package in.cardgame.solitaire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tapjoy.InstallReferrerReceiver;

import in.mellavo.Flags;
import in.mellavo.Track;
import in.mellavo.User;

import java.util.HashMap;

public class InstallReceiver extends BroadcastReceiver {

	/**
	 * Set by the in-house tracking step and set again by the sync timer; the referral timer reads
	 * it when it fires, not when it was scheduled.
	 */
	private User user = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Stays "install" unless a stored referral id is found below, which turns it into "react".
		String install_type = "install";

		//Adjust - Install tracking
		try {
			// Each SDK call sits in its own try block, so a failure in one still lets the other
			// SDKs and the in-house tracking run.
			AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
			adjustReferrerReceiver.onReceive(context, intent);
		} catch(Exception e) {
			Log.i("Solitaire", "Failed to send install tracking to Adjust");
			Crashlytics.logException(e);
		}

		//Google - Install tracking
		try {
			CampaignTrackingReceiver googleReferrerReceiver = new CampaignTrackingReceiver();
			googleReferrerReceiver.onReceive(context, intent);
		} catch(Exception e) {
			Log.i("Solitaire", "Failed to send install tracking to Google");
			Crashlytics.logException(e);
		}

		//Tapjoy - Install tracking
		try {
			InstallReferrerReceiver tapJoyReferrerReceiver = new InstallReferrerReceiver();
			tapJoyReferrerReceiver.onReceive(context, intent);
		} catch(Exception e) {
			Log.i("Solitaire", "Failed to send install tracking to Tapjoy");
			Crashlytics.logException(e);
		}

		//In-house - Install tracking
		try {

			// Contexts are set before User.get and Track.get are called; if any step here throws,
			// install_type stays "install".
			User.setContext(context);
			Track.setContext(context);
			Flags.setContext(context);

			user = User.get();
			Track.get();
			String ref_id = user.getRefId();

			if (!ref_id.equals(""))
				install_type = "react";
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Defaults used when there is no referrer extra or a key is missing: source becomes
		// "unknown" and the rest stay empty.
		String utm_source = "unknown";
		String utm_medium = "";
		String utm_term = "";
		String utm_content = "";
		String utm_campaign = "";

		Bundle extras = intent.getExtras();
		if(extras != null) {
			String referrer = extras.getString("referrer");
			if(referrer != null){

				// Only the encoded = and & are decoded, so "utm_source%3Dx%26utm_term%3Dref"
				// becomes "utm_source=x&utm_term=ref" and then the map {utm_source=x,
				// utm_term=ref}; other percent escapes stay as they are.
				referrer = referrer.replace("%3D", "=");
				referrer = referrer.replace("%26", "&");

				String[] str_values = referrer.split("&");
				HashMap<String, String> referrer_val = new HashMap<String, String>();

				for (int i = 0; i < str_values.length; i++) {

					String[] tmp_values = str_values[i].split("=");
					try {
						// A piece with no "=" has no second element, so the index throws and only
						// that piece is skipped; for "a=b=c" only a maps to b.
						referrer_val.put(tmp_values[0], tmp_values[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				utm_source = referrer_val.get("utm_source");
				utm_medium = referrer_val.get("utm_medium");
				utm_term = referrer_val.get("utm_term");
				utm_content = referrer_val.get("utm_content");
				utm_campaign = referrer_val.get("utm_campaign");

				if (utm_source == null) {
					utm_source = "unknown";
				}

				if (utm_medium == null) {
					utm_medium = "";
				}

				if (utm_term == null) {
					utm_term = "";
				}

				if (utm_content == null) {
					utm_content = "";
				}

				if (utm_campaign == null) {
					utm_campaign = "";
				}

				// A referral link carries utm_term "ref" with the code in utm_content; the check
				// waits 10 seconds when a referral id is already stored and 30 seconds (3000 * 10
				// ms) when it is empty.
				if (utm_term != null && utm_term.equals("ref")) {

					if (utm_content != null && !utm_content.equals("")) {

						final String ref_code = utm_content;
						int sleep_time = 10000;

						String ref_id = user.getRefId();
						if (ref_id.equals("")) sleep_time = 3000* 10;

						new CountDownTimer(sleep_time, sleep_time) {
							@Override
							public void onTick(long millisUntilFinished) {
							}
							@Override
							public void onFinish() {
								// Reads the referral id again when the timer fires, so an id
								// stored during the wait is the one passed on.
								tryRefCode(user.getRefId(), ref_code);
							}
						}.start();
					}
				}
			}
		}

		Analytics.install(install_type, utm_source, utm_medium, utm_term, utm_content, utm_campaign);
		Log.i("Solitaire", "Install info:"+install_type+";"+utm_source+";"+utm_medium+";"+utm_term+";"+utm_content+";"+utm_campaign);

		// Final copies let the anonymous timer below capture the values.
		final String final_install_type = install_type;
		final String final_utm_source = utm_source;
		final String final_utm_medium = utm_medium;
		final String final_utm_term = utm_term;
		final String final_utm_content = utm_content;
		final String final_utm_campaign = utm_campaign;
		final int sleep_time = 30000;
		new CountDownTimer(sleep_time, sleep_time) {
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				try {

					// User and Track are fetched again when the timer fires; an empty referral id
					// goes through trackCounter, otherwise trackCounterImmediate is used.
					user = User.get();
					Track.setContext(context);
					Track.get();

					String sync_refid = user.getRefId();

					if (sync_refid.equals(""))
						Track.trackCounter(final_install_type, final_utm_source, final_utm_medium, final_utm_term,
								final_utm_content, final_utm_campaign, "", "0", "");
					else
						Track.trackCounterImmediate(final_install_type, final_utm_source, final_utm_medium, final_utm_term,
								final_utm_content, final_utm_campaign, "", "0", "");

					Log.i("Solitaire", "Install - Attempting pending tracking sync:"+sync_refid);

				} catch(Exception e) {
					Crashlytics.logException(e);
				}
			}
		}.start();
	}


	/**
	 * Passes the referral code to Track.trackCounter as a "missing" event when no referral id is
	 * stored yet, and as a "validating" event otherwise.
	 */
	private void tryRefCode(String app_ref_id, String new_ref_id) {

		if (app_ref_id.equals("")) {
			Track.trackCounter("install", "code", "missing", "refid", new_ref_id, "",
					"", "0", "");
			return;
		}

		Track.trackCounter("install", "code", "validating", "server", new_ref_id, "auto",
				"", "0", "");

		Log.i("Solitaire", "Trying refcode:"+new_ref_id);

	}


}
