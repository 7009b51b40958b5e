package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the application: started in place of the whole task, it finishes at once.
 */
public class ExitActivity extends Activity {

    /**
     * NEW_TASK with CLEAR_TASK finishes every screen of the task; CLEAR_TOP alone would not, as
     * this activity is never in the stack.
     */
    public static void exitApplication(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        // NO_ANIMATION and EXCLUDE_FROM_RECENTS keep the exit out of sight and leave no entry in
        // recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing at once leaves the cleared task empty.
        finish();
    }
}
