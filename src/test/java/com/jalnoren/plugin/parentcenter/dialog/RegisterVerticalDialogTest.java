/*
 * Sends RegisterVerticalDialog a code off by one from the code the stub issued. It checks that
 * registration is refused with the dialog left open, and that the underline hidden while the send
 * button counts down reappears once the button's label returns.
 */
package com.jalnoren.plugin.parentcenter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalnoren.app.App;
import com.jalnoren.plugin.parentcenter.R;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegisterVerticalDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aWrongCodeIsRefusedAndTheUnderlineReturnsAfterTheCountdown() throws Exception {
        File data = tmp.newFolder();
        StubServer server = StubServer.start(0, data);
        try {
            // Set before the dialog is built so its requests reach this stub.
            App.get().metaData.putString("SIGNIN_HOST", server.host());
            RegisterVerticalDialog dialog = new RegisterVerticalDialog(
                    Robolectric.buildActivity(Activity.class).setup().get(), "parent_center");
            dialog.show();
            ((EditText) dialog.findViewById(R.id.et_phone)).setText("15900000003");
            dialog.findViewById(R.id.tv_sendVerify).performClick();
            // Running the looper applies the tap's posted work, which hides the underline.
            shadowOf(Looper.getMainLooper()).idle();
            View underline = dialog.findViewById(R.id.underline);
            assertEquals(View.GONE, underline.getVisibility());
            File codeFile = new File(data, "signin/codes/15900000003");
            assertTrue(Await.until(codeFile::isFile, 5000));
            // The stub saves the issued code as decimal text.
            int code = Integer.parseInt(new String(Files.readAllBytes(codeFile.toPath())));
            ((EditText) dialog.findViewById(R.id.et_password)).setText("secret1");
            ((EditText) dialog.findViewById(R.id.et_verify)).setText(String.format("%06d", (code + 1) % 1000000));
            dialog.findViewById(R.id.tv_confirm).performClick();
            assertTrue(Await.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertTrue(dialog.isShowing());
            // 62 s of looper time is enough for the countdown to end, as the restored label below
            // shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
            assertEquals(View.VISIBLE, underline.getVisibility());
            assertEquals("发送验证码", ((android.widget.TextView) dialog.findViewById(R.id.tv_sendVerify)).getText().toString());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }
}
