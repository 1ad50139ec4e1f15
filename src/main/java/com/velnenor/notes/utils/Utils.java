package com.velnenor.notes.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.velnenor.notes.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static utility class for the application.
 */
public class Utils {

    /**
     * Add or replace fragment in fragment container id
     *
     * @param activity where to add our fragment
     * @param newFragment a fragment to add
     * @param fragmentTag used fragment tag for current fragment
     * @param place_id id of the container where to add a fragment
     * @param replace true if old fragment should be replaces with new one
     * @param addToBackStack used if we need to add this fragment to back stack
     */
    public static void addFragment(Activity activity, Fragment newFragment, String fragmentTag, int place_id,
                            boolean replace, boolean addToBackStack) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removing the tagged fragment first keeps two fragments from sharing the tag, so later
        // lookups by tag find only the new one.
        if (replace) {
            Fragment oldFragment = fm.findFragmentByTag(fragmentTag);
            // Remove if fragment is already added
            if (oldFragment != null && oldFragment.isAdded()) {
                transaction.remove(oldFragment);
            }
        }

        // Add new fragment to container
        transaction.add(place_id, newFragment, fragmentTag);
        if (addToBackStack) {
            // Back then reverses the whole transaction, removal included.
            transaction.addToBackStack(null);
        }
        // Allows committing after state was saved, at the cost of the change being lost if the
        // activity is later restored from that state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns if fragment is already added or not
     * @param activity which to ask for fragment
     * @param fragmentTag used fragment tag
     * @return null if not added or a fragment otherwise
     */
    public static Fragment getFragmentByTag(Activity activity, String fragmentTag) {
        FragmentManager fm = activity.getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(fragmentTag);
        if (fragment != null) {
            // A fragment found by tag but not attached counts as absent.
            if (!fragment.isAdded()) {
                fragment = null;
            }
        }

        return fragment;
    }

    public static boolean fileExist(Uri filePath) {
        boolean exist = false;
        //Check if external storage is available
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (!isEmptyUri(filePath) && !TextUtils.isEmpty(filePath.getPath())) {
                File f = new File(filePath.getPath());
                exist = f.exists();
            }
        }
        return exist;
    }

    /**Checking if Uri is has zero length or not
     *
     * @param attachmentUri
     * @return true if {@code attachmentUri} is null or empty
     */
    public static boolean isEmptyUri(Uri attachmentUri) {
        boolean isEmpty = false;
        if (attachmentUri != null) {
            isEmpty = Uri.EMPTY.equals(attachmentUri);
        }

        // True only for null or a Uri equal to Uri.EMPTY.
        return attachmentUri == null || isEmpty;
    }

    public static boolean isValidUri(Uri attachmentUri) {
        boolean ok = false;
        if (isEmptyUri(attachmentUri) == false) {
            // A Uri whose path ends in "12" is valid; one ending in "abc" or "-1" is not.
            String idStr = attachmentUri.getLastPathSegment();
            if (!TextUtils.isEmpty(idStr)) {
                try {
                    long id = Long.parseLong(idStr);
                    ok = (id >= 0);
                } catch (NumberFormatException nfe) {
                //ignore
                 ok = false;
                }
           }
        }
        return ok;
    }

    public static boolean isPad(Context context) {
        // A null context reads as not a tablet.
        return context != null ? context.getResources().getBoolean(R.bool.tablet_mode) : false;
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // A missing source writes nothing and throws nothing; an existing destination is
            // overwritten.
            if (src.exists()) {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);
                if (dst.exists()) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } finally {
            // Nested finally closes the input even if closing the output throws.
            try {
                if (out != null) {
                    out.close();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }
}
