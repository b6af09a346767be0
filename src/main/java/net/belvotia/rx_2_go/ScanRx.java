package net.belvotia.rx_2_go;

import com.journeyapps.barcodescanner.CaptureActivity;

// The barcode scanner screen that Main hands to IntentIntegrator
public class ScanRx extends CaptureActivity {
}
