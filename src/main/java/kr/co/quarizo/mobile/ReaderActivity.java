package kr.co.quarizo.mobile;

import common.Ids;
import common.Layouts;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ReaderActivity extends AppCompatActivity {
	private Button scanButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		I2.b_2 result = I2.a_2.h(requestCode, resultCode, data);
		// When h returns null, the result goes to the default handling.
		if(result != null)
		{
			// A null a() is treated as a cancel: show the toast and close.
			if(result.a() == null)
			{
				Toast.makeText(this, "스캔을 취소하셨습니다", Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				// The value is passed to MainActivity's static handler before this screen closes.
				MainActivity.handleScanResult(result.a());
				finish();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.reader);
		scanButton = (Button) findViewById(Ids.scanButton);
		// Configuration and f() both run in onCreate, so nothing waits for scanButton.
		I2.a_2 scanIntegrator = new I2.a_2(this);
		scanIntegrator.l(I2.a_2.k);
		scanIntegrator.n("");
		scanIntegrator.m(false);
		scanIntegrator.k(0);
		scanIntegrator.j(true);
		scanIntegrator.i(true);
		scanIntegrator.f();
	}
}
