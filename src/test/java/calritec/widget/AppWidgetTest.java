package calritec.widget;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import androidhost.AndroidHost;

import com.zenrevo.freeathomeflex.R;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
	@After
	public void stopService() {
		FHAppWidgetService service = FHAppWidgetService.Companion.getInstance();
		if (service != null) {
			service.onDestroy();
		}
	}

	@Test
	public void placingTheWidgetStartsTheServiceWhichShowsTheInitializingView() {
		int appWidgetId = AndroidHost.placeWidget();
		Set<Service> started = AndroidHost.startRequestedServices();

		assertEquals(Set.of(FHAppWidgetService.Companion.getInstance()), started);
		String header = RuntimeEnvironment.getApplication().getString(R.string.appwidget_header);
		assertEquals(List.of(header, "Initialization..."), AndroidHost.widgetTexts(appWidgetId));
	}
}
