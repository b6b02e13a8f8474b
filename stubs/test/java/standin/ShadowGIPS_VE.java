// Stands in for the native voice engine libGIPS_VE behind com.alvavan.gips.GIPS_VE (Robolectric shadow
// of its native methods). Its licence check stays in force: it refuses the key it is given.
package standin;

import android.content.Context;

import com.alvavan.gips.GIPS_VE;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GIPS_VE.class)
public class ShadowGIPS_VE {

	@Implementation
	protected static boolean NativeInit() {
		return true;
	}

	/** No licence key is valid for the stand-in engine, so every start fails here. */
	@Implementation
	protected int Initialize(Context ctx, int rxport, int txport, int ksf, String lic, boolean dbg) {
		return -1;
	}

	/** What StopCall returns; a test sets it to stand for an engine that fails to stop. */
	public static int stopCall = 0;

	@Implementation
	protected int StopCall() {
		return stopCall;
	}

	@Implementation
	protected int Terminate() {
		return 0;
	}

	@Implementation
	protected int Mute(boolean yes) {
		return 0;
	}

	@Implementation
	protected int PutOnHold(boolean enable, int musicFileId) {
		return 0;
	}

	@Implementation
	protected int SetSpeakerPhone(boolean listenerMode) {
		return 0;
	}

	@Implementation
	protected int SetAGCStatus(boolean enable, int agcMode) {
		return 0;
	}

	@Implementation
	protected int SetVADStatus(boolean enable, int vadMode) {
		return 0;
	}
}
