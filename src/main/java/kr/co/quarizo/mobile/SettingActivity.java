/*
 * Push-notification settings screen that binds switches to booleans in the "pref" preferences.
 * onCreate first restores each switch from its stored value and only then attaches listeners that
 * write changes back. Several switches are linked. Turning normal push off also turns ad push off.
 * Turning ad push on is stored only after the user confirms in showAdDialog. Toggling vibration
 * also writes the opposite value to the sound key. One shared editor serves every listener and the
 * dialog, and each handler commits it.
 */
package kr.co.quarizo.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingActivity extends AppCompatActivity {
	Switch normalPushSwitch, adPushSwitch, toastSwitch, vibeSwitch, susinSwitch, soundSwitch;
	SharedPreferences preferences = null;
	/**
	 * A single editor is shared by all handlers. Every handler commits, so its writes never wait
	 * for another handler.
	 */
	SharedPreferences.Editor editor = null;
	String logTag = "SettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		setTitle("푸시 알람 설정");
		preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
		editor = preferences.edit();
		normalPushSwitch = findViewById(R.id.normalPushSwitch);
		adPushSwitch = findViewById(R.id.adPushSwitch);
		toastSwitch = findViewById(R.id.toastSwitch);
		vibeSwitch = findViewById(R.id.vibeSwitch);
		susinSwitch = findViewById(R.id.susinSwitch);
		soundSwitch = findViewById(R.id.soundSwitch);
		// The defaults are normal push on, ad push on, sound on, vibration off and toast off. The
		// normal key is spelled "nomal_push_value", and readers of the value must use that exact
		// spelling.
		boolean normalPush = preferences.getBoolean("nomal_push_value", true);

		if (normalPush) {

			normalPushSwitch.setChecked(true);

		} else {
			normalPushSwitch.setChecked(false);
		}

		boolean adPush = preferences.getBoolean("ad_push_value", true);

		if (adPush) {

			adPushSwitch.setChecked(true);

		} else {
			adPushSwitch.setChecked(false);
		}

		boolean is_now_susin_sound = preferences.getBoolean("is_now_susin_sound", true);

		if (is_now_susin_sound) {

			soundSwitch.setChecked(true);

		} else {
			soundSwitch.setChecked(false);
		}

		boolean is_now_susin_vibe = preferences.getBoolean("is_now_susin_vibe", false);

		if (is_now_susin_vibe) {

			vibeSwitch.setChecked(true);

		} else {
			vibeSwitch.setChecked(false);
		}

		boolean is_now_susin_toast = preferences.getBoolean("is_now_susin_toast", false);

		if (is_now_susin_toast) {

			toastSwitch.setChecked(true);

		} else {
			toastSwitch.setChecked(false);
		}

		// Listeners are attached only after the initial setChecked calls, so restoring the stored
		// state does not write it back.
		normalPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.d("TAG", "true");
					editor.putBoolean("nomal_push_value", true);
				} else {
					Log.d("TAG", "faslse");
					// Unchecking ad push here fires the ad listener, which stores
					// ad_push_value=false. Turning normal push back on does not re-enable ad push.
					adPushSwitch.setChecked(false);
					editor.putBoolean("nomal_push_value", false);
				}
				editor.commit();
			}
		});

		adPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Checking the switch stores nothing by itself. ad_push_value becomes true
					// only through the dialog's Yes button, and the commit below then has nothing
					// pending.
					showAdDialog();
					Log.d("TAG", "true");

				} else {
					Log.d("TAG", "faslse");
					editor.putBoolean("ad_push_value", false);
				}
				editor.commit();
			}
		});

		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.d("TAG", "true");
					editor.putBoolean("is_now_susin_sound", true);
				} else {
					Log.d("TAG", "faslse");
					editor.putBoolean("is_now_susin_sound", false);
				}
				editor.commit();
			}
		});

		vibeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Vibration and sound are kept opposite in storage only. Turning vibration on
				// stores sound=false, but soundSwitch on screen stays checked until the screen is
				// reopened.
				if (isChecked) {
					Log.d("TAG", "true");
					editor.putBoolean("is_now_susin_vibe", true);
					editor.putBoolean("is_now_susin_sound", false);
				} else {
					Log.d("TAG", "faslse");
					editor.putBoolean("is_now_susin_vibe", false);
					editor.putBoolean("is_now_susin_sound", true);
				}
				editor.commit();
			}
		});

		toastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Log.d("TAG", "true");
					editor.putBoolean("is_now_susin_toast", true);
				} else {
					Log.d("TAG", "faslse");
					editor.putBoolean("is_now_susin_toast", false);
				}
				editor.commit();
			}
		});

	}

	private void showAdDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ad_dialog);
		dialog.setTitle("메시지");
		// The dialog cannot be cancelled by back or outside taps, so the switch state is always
		// settled by one of its two buttons.
		dialog.setCancelable(false);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// DialogAnimation is set on the window's attribute object before the dialog is shown.
		params.windowAnimations = R.style.DialogAnimation;
		Button dialogButtonNo = dialog.findViewById(R.id.dialogButtonNo);
		Button dialogButtonYes = dialog.findViewById(R.id.dialogButtonYes);
		dialogButtonNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unchecking the switch fires its listener, which already stores false. The
				// explicit write here repeats that value before the dialog closes.
				adPushSwitch.setChecked(false);
				editor.putBoolean("ad_push_value", false);
				editor.commit();
				dialog.dismiss();
			}
		});

		dialogButtonYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Yes closes the dialog, stores ad_push_value=true and shows today's date in
				// year.month.day form, with zero-padded month and day, as the consent date.
				dialog.cancel();
				Log.d("TAG", "dialog agreed");
				editor.putBoolean("ad_push_value", true);
				editor.commit();
				long now = System.currentTimeMillis();
				Date date = new Date(now);
				SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy.MM.dd");
				String formatDate = sdfNow.format(date);
				Toast.makeText(getApplicationContext(), formatDate + "에 수신동의 처리 되었습니다", Toast.LENGTH_LONG).show();

			}
		});

		dialog.show();
	}
}
