// Stand-in for the ZXing camera scanner activity: the camera (a device) is not rebuilt.
// The user types the code the camera would read. Started with the extra "CARDS_SCAN" it returns
// "EAN_CODE" and "CODE_FORMAT" (a ZXing BarcodeFormat name) with RESULT_OK; otherwise it opens
// ArticleView with "EAN_CODE". Non-numeric text is a QR code and is taken only while
// CommonClass.decodeAlsoQRCodes is true.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldadex.ScanIt.ArticleView;
import com.raldadex.ScanIt.CommonClass;
import com.raldadex.ScanIt.R;

public class CaptureActivity extends Activity {

    private EditText codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_activity);

        codeText = findViewById(R.id.captureCode);
        findViewById(R.id.captureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCode(codeText.getText().toString().trim());
            }
        });
    }

    private void handleCode(String code) {
        if (code.length() == 0) {
            Toast.makeText(this, R.string.capture_activity_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        String format = getFormatName(code);
        if (format.equals("QR_CODE") && !CommonClass.decodeAlsoQRCodes) {
            Toast.makeText(this, R.string.capture_activity_refused, Toast.LENGTH_SHORT).show();
            return;
        }

        if (getIntent().hasExtra("CARDS_SCAN")) {
            Intent result = new Intent();
            result.putExtra("EAN_CODE", code);
            result.putExtra("CODE_FORMAT", format);
            setResult(RESULT_OK, result);
        } else {
            Intent intent = new Intent(this, ArticleView.class);
            intent.putExtra("EAN_CODE", code);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Names the format the scanner would have read for this text: digits are a 1D code chosen by
     * their count, any other text a QR code.
     */
    private static String getFormatName(String code) {
        if (!code.matches("[0-9]+")) {
            return "QR_CODE";
        }
        switch (code.length()) {
            case 13:
                return "EAN_13";
            case 12:
                return "UPC_A";
            case 8:
                return "EAN_8";
            default:
                return "CODE_128";
        }
    }
}
