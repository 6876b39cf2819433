/*
 * Declares an Activity subclass that adds no behaviour of its own.
 */
package com.brareza.pishgammobile;

import android.app.Activity;

public class ScanBarcode extends Activity {
}
