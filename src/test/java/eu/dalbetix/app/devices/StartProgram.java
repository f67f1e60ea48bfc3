/*
 * Plays the sign-in and main screen against the stub server and prints what they show, instead of
 * asserting. It starts the server with the default seed, fills and submits AuthActivity's form,
 * and waits for either MainActivity's start or an error snackbar. It then builds MainActivity from
 * the intent it got, waits for rows or the empty view, and prints the title and each row's visible
 * text, gathered recursively. The finally block stops the server on every path, the early return
 * after a failed sign-in included.
 */
package eu.dalbetix.app.devices;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import eu.dalbetix.app.devices.ui.activity.AuthActivity;
import eu.dalbetix.app.devices.ui.activity.MainActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test: surefire's default patterns skip it). It starts the
 * stub back end, then plays the host: launches AuthActivity, types the user and password
 * (-Ddevices.user / -Ddevices.password, default jdupont / secret1), taps "Sign in", launches the
 * MainActivity that the app starts and prints what it shows: its title and the task rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT, new File(StubServer.DEFAULT_SEED));
        try {
            AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
            ((EditText) auth.findViewById(R.id.itp_auth_edit_username))
                    .setText(System.getProperty("devices.user", "jdupont"));
            ((EditText) auth.findViewById(R.id.itp_auth_edit_password))
                    .setText(System.getProperty("devices.password", "secret1"));
            // The click sends the request; the wait below runs the looper while the answer comes
            // in.
            auth.findViewById(R.id.itp_auth_button_sign_in).performClick();

            final Intent[] next = new Intent[1];
            // The assignment in the condition keeps the started intent; a snackbar means sign-in
            // failed, so either outcome ends the wait.
            ServerTest.await(() -> (next[0] = shadowOf(auth).getNextStartedActivity()) != null
                    || snackbar(auth) != null);
            // No intent means a snackbar ended the wait: its message is printed and the run stops.
            if (next[0] == null) {
                System.out.println("Sign-in screen: " + snackbar(auth));
                return;
            }

            // Built from the intent AuthActivity sent, as the system would do.
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, next[0]).setup();
            MainActivity main = controller.get();
            RecyclerView recycler = main.findViewById(R.id.recycler);
            TextView empty = main.findViewById(R.id.text_empty);
            // Waits for rows or for the empty view, whichever shows up first.
            ServerTest.await(() -> recycler.getAdapter().getItemCount() > 0 || empty.isShown());

            System.out.println("Main screen: " + main.getTitle());
            if (empty.isShown()) {
                System.out.println("  " + empty.getText());
            }
            int count = recycler.getAdapter().getItemCount();
            for (int i = 0; i < count; i++) {
                // Scrolling to each position and idling lays out that row so it gets a view
                // holder; a row still without one prints with no texts.
                recycler.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
                List<String> texts = new ArrayList<>();
                if (holder != null) {
                    collectTexts(holder.itemView, texts);
                }
                // Positions are printed from 1, with the row's texts joined by " | ".
                System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts));
            }
        } finally {
            server.stop();
        }
    }

    private static String snackbar(AuthActivity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text != null ? text.getText().toString() : null;
    }

    /**
     * Depth-first over the row: subtrees not VISIBLE (INVISIBLE or GONE) are skipped, and each
     * TextView's text is split on newlines, trimmed and kept only when non-empty. For example "A\n
     * \n B " adds "A" and "B".
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            for (String line : ((TextView) view).getText().toString().split("\n")) {
                if (!line.trim().isEmpty()) {
                    texts.add(line.trim());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
