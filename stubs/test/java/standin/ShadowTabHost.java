// Host part for Robolectric, standing in for the platform's TabHost.clearAllTabs: Robolectric's
// TabHost shadow keeps the tabs itself and its tab host has no TabWidget set up, so the real
// clearAllTabs that Sunno calls fails. This one empties the shadow's tabs and their indicators.
package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(TabHost.class)
public class ShadowTabHost extends org.robolectric.shadows.ShadowTabHost {

	@Implementation
	protected void clearAllTabs() {
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(this, "tabSpecs");
		for (TabHost.TabSpec spec : specs) {
			View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
			if (indicator != null && indicator.getParent() != null)
				((ViewGroup) indicator.getParent()).removeView(indicator);
		}
		// Tab content views stay in place, unlike the platform's clearAllTabs, which removes them.
		specs.clear();
	}
}
