/*
 * Reads the bundled EULA text from a raw resource, and hands acceptance to an EulaAcceptTask that
 * it starts with execute.
 */
package com.belsanor.backup.util;

import android.content.Context;

import com.belsanor.backup.pro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class EulaLoader {

    public static void acceptEula(Context context) {
        EulaAcceptTask task = new EulaAcceptTask(context);
        task.execute();
    }

    public static String readEula(Context context) {
        final InputStream is = context.getResources().openRawResource(R.raw.eula);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            final StringBuilder builder = new StringBuilder();
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // readLine strips line terminators, so each line is rejoined with '\n' whatever
                // the resource's original line endings.
                builder.append(currentLine).append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            // Any read error yields an empty string and discards the lines already read.
            return "";
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) { }
        }
    }
}
