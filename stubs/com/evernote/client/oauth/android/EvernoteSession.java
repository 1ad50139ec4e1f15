/*
 * Stand-in for the note service's Android SDK session and for its server, neither of which can be
 * had here. authenticate signs in without a server and answers as the service's sign-in would, by
 * starting <package>.AUTH_RESULT in the app. createNote is a small working note store: each note
 * gets a new guid and a folder under the one given to init holding its title, ENML content and
 * resources, with its author.
 */
package com.evernote.client.oauth.android;

import android.content.Context;
import android.content.Intent;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.limits.Constants;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.TException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class EvernoteSession {

    private static EvernoteSession sSession;

    private final Context mAppContext;
    private final File mStoreDir;
    private boolean mLoggedIn;

    private EvernoteSession(Context appContext, File storeDir) {
        mAppContext = appContext;
        mStoreDir = storeDir;
    }

    /** One session for the application. */
    public static synchronized EvernoteSession init(Context context, String consumerKey,
            String consumerSecret, String host, File tempDir) {
        // consumerKey, consumerSecret and host are never read in this stub, whereas the SDK's
        // session needs them to reach the service and sign in.
        if (sSession == null || sSession.mAppContext != context.getApplicationContext()) {
            sSession = new EvernoteSession(context.getApplicationContext(), tempDir);
        }
        return sSession;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void authenticate(Context context, long[] ids) {
        mLoggedIn = true;
        Intent result = new Intent(context.getPackageName() + ".AUTH_RESULT");
        result.setPackage(context.getPackageName());
        result.putExtra("NOTES_EXPORT_EXTRA", ids);
        result.putExtra("NOTES_EXPORT_AUTH_RESULT_EXTRA", true);
        context.startService(result);
    }

    public Note createNote(Note note) throws EDAMUserException, EDAMSystemException,
            EDAMNotFoundException, TException {
        if (!mLoggedIn) {
            throw new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
        }
        if (note.getTitle() == null || note.getTitle().isEmpty()) {
            throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED);
        }
        if (note.getTitle().length() > Constants.EDAM_NOTE_TITLE_LEN_MAX) {
            throw new EDAMUserException(EDAMErrorCode.BAD_DATA_FORMAT);
        }
        if (note.getContent() == null || note.getContent().isEmpty()) {
            throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED);
        }
        note.setGuid(UUID.randomUUID().toString());
        File dir = new File(mStoreDir, note.getGuid());
        Charset utf8 = Charset.forName("UTF-8");
        try {
            write(new File(dir, "title"), note.getTitle().getBytes(utf8));
            write(new File(dir, "content.enml"), note.getContent().getBytes(utf8));
            if (note.getAttributes() != null && note.getAttributes().getAuthor() != null) {
                write(new File(dir, "author"), note.getAttributes().getAuthor().getBytes(utf8));
            }
            if (note.getResources() != null) {
                for (Resource resource : note.getResources()) {
                    write(new File(dir, EvernoteUtil.toHex(resource.getData().getBodyHash())),
                            resource.getData().getBody());
                }
            }
        } catch (IOException e) {
            throw new TException(e);
        }
        return note;
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
