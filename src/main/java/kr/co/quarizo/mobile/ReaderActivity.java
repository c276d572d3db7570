package kr.co.quarizo.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ReaderActivity extends AppCompatActivity {
	private Button scanButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// When parseActivityResult returns null, the result goes to the default handling.
		if(result != null)
		{
			// A null getContents() is treated as a cancel: show the toast and close.
			if(result.getContents() == null)
			{
				Toast.makeText(this, "스캔을 취소하셨습니다", Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				// The value is passed to MainActivity's static handler before this screen closes.
				MainActivity.handleScanResult(result.getContents());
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
		setContentView(R.layout.reader);
		scanButton = findViewById(R.id.scanButton);
		// Configuration and initiateScan() both run in onCreate, so nothing waits for scanButton.
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		scanIntegrator.setPrompt("");
		scanIntegrator.setOrientationLocked(false);
		scanIntegrator.setCameraId(0);
		scanIntegrator.setBeepEnabled(true);
		scanIntegrator.setBarcodeImageEnabled(true);
		scanIntegrator.initiateScan();
	}
}
