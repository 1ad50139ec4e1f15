/*
 * Hosts the note editor. On a first create, onCreate adds a new editor fragment built from the
 * intent's data URI; after recreation it looks up the fragment the framework restored, using the
 * same tag. Each create then hands the fragment a callback that returns to the app's main
 * activity. Back presses go to the fragment first, and the activity finishes only when the
 * fragment does not consume them. Start and stop are reported to Analytics.
 */
package com.velnenor.notes.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.velnenor.notes.R;
import com.velnenor.notes.analytics.Analytics;
import com.velnenor.notes.utils.Utils;

/**
 * The activity for writing a note
 */
public class NoteEditorActivity extends Activity {

    /**
     * Tag used both to add the fragment and to find it again after recreation, so both branches of
     * setupFragments must use this same value.
     */
    private static final String EDITOR_VIEW_FRAGMENT = "EditorViewFragment";

    private NoteEditorFragment mEditorFragment;

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        Analytics.activityStop(this);
        super.onStop();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below. A recreated activity
        // has a new window, so they are requested on every create.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.note_editor_activity);

        Uri uri = getIntent().getData();
        // savedInstanceState is null only on a first create; after recreation the framework has
        // already restored the fragment, so adding another would duplicate it.
        setupFragments(uri, savedInstanceState == null);
    }

    private void setupFragments(Uri uri, boolean isFirstStartup) {
        // Check if we are recreating fragment
        if (isFirstStartup) {
            mEditorFragment = NoteEditorFragment.newInstance(uri);
            Utils.addFragment(this, mEditorFragment, EDITOR_VIEW_FRAGMENT,
                    R.id.note_editor_activity_content_fragment_place_holder, true, false);
        } else {
            mEditorFragment = (NoteEditorFragment)Utils.getFragmentByTag(
                    this, EDITOR_VIEW_FRAGMENT);
        }
        // Either branch can yield null, for example when no fragment carries the tag. Failing here
        // keeps onBackPressed from dereferencing a null fragment.
        if (mEditorFragment == null) {
            throw new IllegalStateException("Could not get Note fragment");
        }

        // Set on every create because a recreated activity is a new instance, while the fragment
        // keeps its retained interface pointing at the old one.
        mEditorFragment.setActivityInterface(new NoteEditorFragment.ActivityInterface() {
            @Override
            public void onEditDone() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.setPackage(getPackageName());
                // CLEAR_TOP together with SINGLE_TOP brings an existing main activity of this
                // package forward and drops the activities above it, instead of stacking a fresh
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Finishes the activity; the note is saved when the editor fragment stops
     */
    public void saveNoteOnBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // handleBackPressed returns true only when it closed an open tool panel; otherwise the
        // activity finishes, and the fragment saves the note in its onStop.
        if (!mEditorFragment.handleBackPressed()) {
            saveNoteOnBack();
        }
    }
}
