/*
 * Stand-in for the note service's Android SDK helpers, which can't be had here: ENML for to-do
 * lists and for attached files.
 */
package com.evernote.client.oauth.android;

import android.text.TextUtils;

import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EvernoteUtil {

    /**
     * One en-todo per line, checked where set, the text escaped.
     */
    public static String createEnTodoTag(String[] lines, boolean[] checked) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            sb.append("<div><en-todo checked=\"").append(checked[i]).append("\"/>")
                    .append(TextUtils.htmlEncode(lines[i])).append("</div>");
        }
        return sb.toString();
    }

    /**
     * Attaches the file to the note and returns the en-media tag naming it by its MD5 hash, or ""
     * when the file can't be read.
     */
    public static String addResource(String path, String mimeType, Note note) {
        try {
            byte[] body = readFile(path);
            byte[] hash = MessageDigest.getInstance("MD5").digest(body);
            Data data = new Data();
            data.setBody(body);
            data.setBodyHash(hash);
            data.setSize(body.length);
            Resource resource = new Resource();
            resource.setData(data);
            resource.setMime(mimeType);
            note.addToResources(resource);
            return "<en-media type=\"" + mimeType + "\" hash=\"" + toHex(hash) + "\"/>";
        } catch (IOException e) {
            return "";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
