/*
 * An activity with no behaviour of its own.
 */
package com.alvavan.sip.activity;

import android.app.Activity;

public class IncomingCall extends Activity {

}
