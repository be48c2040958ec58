package com.ixronor.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in backend, SplashActivity under Robolectric as the host,
 * followed into MainActivity; prints what the screen shows and saves it as target/start-screen.png.
 * Run with `mvn test -Dtest=StartApp`; the name keeps it out of the plain test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test public void start() throws Exception {
        System.out.println("stand-in backend at " + backend.url());
        SplashActivity splash = start(SplashActivity.class);
        waitFor(splash::isFinishing);
        MainActivity main = next(splash, MainActivity.class);
        waitFor(() -> screen(main).contains("帖"));
        try { Thread.sleep(500); } catch (InterruptedException ignored) {}
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("---- " + main.getClass().getSimpleName() + " shows:\n" + screen(main));
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) { shot.compress(Bitmap.CompressFormat.PNG, 100, stream); }
        System.out.println("---- screen saved to " + out.getAbsolutePath());
    }
}
