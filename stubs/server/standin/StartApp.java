// The start command's runner (README): starts the stand-in server and the app under Robolectric from its
// launcher, SplashActivity, lets the host run until the map shows its stations, then writes a screenshot of the
// screen reached to target/start.png and prints what that screen shows: its visible texts and the map's markers.
// Run with: mvn -B test -Dtest=standin.StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.core.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.device(System.getProperty("start.country", "ua"), Host.LAT, Host.LNG);
        Host.launch();
        Host.runUntil("the map with its stations", 120000, Host::stationsShown);
        Host.run(1000);
        Activity activity = ContextWrapper.getActivity();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + activity.getClass().getSimpleName() + " (screenshot: target/start.png)");
        printTexts(root);
        System.out.println("== markers on the map: " + Host.markers().size());
        for (Marker m : Host.markers()) {
            System.out.println("  " + m.getPosition().latitude + ", " + m.getPosition().longitude
                    + (m.getTitle() != null ? "  " + m.getTitle() : ""));
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
