/*
 * Stand-in for the barcode scanner library's CaptureActivity (jim.h.common.android.lib.zxing):
 * the camera scanner is a device part and is not rebuilt. Started by Nix_GenericIntegrator's scan
 * intent, it scans nothing and returns RESULT_CANCELED, so the caller reads no SCAN_RESULT.
 */
package jim.h.common.android.lib.zxing;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
