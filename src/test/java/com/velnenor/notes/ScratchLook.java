package com.velnenor.notes;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import com.velnenor.notes.editor.NoteEditorActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchLook {
    @Test
    public void editor() throws Exception {
        TestUtil.runTasksInline();
        NoteEditorActivity a = Robolectric.buildActivity(NoteEditorActivity.class, new Intent(Intent.ACTION_INSERT, null, RuntimeEnvironment.getApplication(), NoteEditorActivity.class)).setup().get();
        TestUtil.settle();
        ((EditText) a.findViewById(R.id.edit_mode_note_edittitle)).setText("Groceries");
        ((EditText) a.findViewById(R.id.checkbox_edit_text)).setText("milk\neggs www.example.com\nbread");
        shadowOf(a).clickMenuItem(R.id.menu_editor_note_edit);
        ((ViewGroup) a.findViewById(R.id.toolbar)).getChildAt(6).performClick();
        ((ViewGroup) a.findViewById(R.id.toolbar)).getChildAt(2).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_editor_note_voice);
        TestUtil.settle();
        AppStart.show(a.getWindow().getDecorView(), "target/editor.png");
    }
}
