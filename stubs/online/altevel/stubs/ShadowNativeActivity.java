// Stand-in for the host's NativeActivity: Robolectric can't run its onCreate, which casts the
// class loader to dalvik's and loads the engine's native library. This one runs Activity's own
// onCreate and sets a plain view as the game's surface; it loads no native code.
package online.altevel.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle state) {
        Shadow.directlyOn(realActivity, Activity.class, "onCreate", ClassParameter.from(Bundle.class, state));
        realActivity.setContentView(new View(realActivity));
    }
}
