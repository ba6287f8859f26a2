package app.guard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtectionCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expiredLicenceAndUnlistedPackageRefuse() {
        ProtectionCore core = new ProtectionCore();
        assertEquals(-107, core.init(app, "EN", null, "1.0", false));
        assertEquals(-107, core.initDefault(app));
        // The package allowlist is checked before the expiry date.
        assertEquals(-108, core.start2(app));
        core.resume(); // nothing to report without a context
    }

    @Test
    public void coreHandlerTurnsEventIntoBroadcastCode() {
        ProtectionCore core = new ProtectionCore();
        core.context = app; // what init sets once the licence lets it through
        CoreHandler handler = new CoreHandler(core);
        new HdmiProtect(app, core, handler, false).enable();
        new HomeKeyProtect(app, core, handler, false).enable();

        // Not running: an HDMI event is not broadcast; the home key replays the stored code (none: 150).
        app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        app.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        shadowOf(Looper.getMainLooper()).idle();
        // The core's broadcast is the one addressed to the host package; its code is its int extra.
        List<Integer> codes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (app.getPackageName().equals(intent.getPackage())) {
                for (String key : intent.getExtras().keySet()) {
                    if (intent.getExtras().get(key) instanceof Integer) {
                        codes.add(intent.getIntExtra(key, -1));
                    }
                }
            }
        }
        assertEquals(Arrays.asList(150), codes);
    }
}
