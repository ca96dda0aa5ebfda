/*
 * Drives RegisterDialog against a stub sign-in server whose host is put in the app's SIGNIN_HOST
 * metadata in setUp. Each code request leaves the issued code in signin/codes/<phone>, which the
 * tests read as the code a user would receive. The tests cover phone validation, the 60-second
 * countdown on the send button in virtual looper time, and registering a phone once before the
 * same phone is refused.
 */
package com.jalnoren.plugin.parentcenter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnoren.app.App;
import com.jalnoren.plugin.parentcenter.R;
import com.jalnoren.stubs.StubServer;
import com.jalnoren.testing.Await;

import org.junit.After;
import org.junit.Before;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegisterDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    /**
     * The directory where the stub writes one file per phone that was sent a code.
     */
    private File codes;

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFolder();
        codes = new File(data, "signin/codes");
        server = StubServer.start(0, data);
        // Set before any dialog opens, so the dialogs' requests go to this stub.
        App.get().metaData.putString("SIGNIN_HOST", server.host());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RegisterDialog open() {
        // Each dialog gets its own fresh activity.
        RegisterDialog dialog = new RegisterDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        return dialog;
    }

    private static void type(RegisterDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void anEmptyOrMalformedPhoneWarnsAndSendsNothing() {
        RegisterDialog dialog = open();
        TextView send = dialog.findViewById(R.id.tv_sendVerify);
        // With the phone empty, the tap only warns, with a long toast.
        send.performClick();
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Eleven digits in this form are still rejected with a different warning.
        type(dialog, R.id.et_phone, "12345678901");
        send.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // No codes directory appears within 500 ms, so no code request reached the stub.
        assertFalse(Await.until(codes::exists, 500));
        assertTrue(send.isEnabled());
        assertEquals("发送验证码", send.getText().toString());
    }

    @Test
    public void aValidPhoneGetsACodeAndTheButtonCountsDownSixtySeconds() {
        RegisterDialog dialog = open();
        TextView send = dialog.findViewById(R.id.tv_sendVerify);
        type(dialog, R.id.et_phone, "13800000001");
        send.performClick();
        assertTrue(Await.until(() -> new File(codes, "13800000001").isFile(), 5000));
        // The labels seen, in 100 ms steps: each tick is one second after the one before.
        List<String> seen = new ArrayList<>(Collections.singletonList(send.getText().toString()));
        // SystemClock is the virtual clock that idleFor moves forward.
        long start = SystemClock.uptimeMillis();
        while (!send.isEnabled()) {
            // Fails instead of looping forever if the countdown runs past 62 s.
            assertTrue(SystemClock.uptimeMillis() - start < 62000);
            // Each 100 ms step runs the countdown work due on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only changed labels are recorded, so each second adds one entry.
            if (!seen.get(seen.size() - 1).equals(send.getText().toString())) {
                seen.add(send.getText().toString());
            }
        }
        assertTrue(SystemClock.uptimeMillis() - start >= 60000);
        // Traced: entry 0 is "60 s", entry 59 is "1 s", and entry 60 is the restored label, 61 in
        // all.
        for (int i = 0; i < 60; i++) {
            assertEquals((60 - i) + " s", seen.get(i));
        }
        assertEquals(Arrays.asList("1 s", "发送验证码"), seen.subList(59, seen.size()));
        // The phone is still typed, so a new tap starts the countdown again at "60 s".
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60 s", send.getText().toString());
    }

    @Test
    public void theSentCodeRegistersThePhoneOnceThenItIsRefused() throws Exception {
        // Two rounds in fresh dialogs on one phone. Each round requests its own code, read back
        // from the file.
        for (int round = 0; round < 2; round++) {
            RegisterDialog dialog = open();
            type(dialog, R.id.et_phone, "13800000002");
            dialog.findViewById(R.id.tv_sendVerify).performClick();
            File codeFile = new File(codes, "13800000002");
            assertTrue(Await.until(codeFile::isFile, 5000));
            type(dialog, R.id.et_password, "secret1");
            type(dialog, R.id.et_verify, new String(Files.readAllBytes(codeFile.toPath())));
            if (round == 0) {
                dialog.findViewById(R.id.tv_confirm).performClick();
                assertTrue(Await.until(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
                // A successful registration closes the dialog.
                assertFalse(dialog.isShowing());
            } else {
                // The keyboard's Done key registers too.
                ((EditText) dialog.findViewById(R.id.et_verify)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                assertTrue(Await.until(() -> " 该手机号码已注册过！".equals(ShadowToast.getTextOfLatestToast()), 5000));
                // The refusal keeps the dialog open; the expected text includes its leading space.
                assertTrue(dialog.isShowing());
            }
        }
    }
}
