/*
 * Opens and closes the streams that carry backup data over a Transport, adding optional ZIP and
 * password layers, and reads and writes nullable strings. openOutput and openInput build
 * mirror-image stacks, so data must be read with the same zip flag and password it was written
 * with.
 */
package com.belsanor.backup.util;

import android.text.TextUtils;
import android.util.Log;

import com.belsanor.backup.transport.Transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    public static void closeStream(InputStream is, Transport transport) {
        if (null != is) {
            try {
                is.close();
            } catch (Exception e) {
                Log.e("com.belsanor.backup", "Entity.closeStream" + e.getMessage(), e);
            }
        }
        try {
            // Runs even if closing failed or is was null, so the transfer is always completed.
            // transport must not be null.
            transport.completeTransfer(true);
        } catch (Exception e) {
            Log.e("com.belsanor.backup", "Entity.closeStream" + e.getMessage(), e);
        }
    }

    public static void closeOutputStream(OutputStream os, boolean finishTransfer, Transport transport) {
        if (null != os) {
            try {
                os.flush();
                os.close();
            } catch (Exception e) {
                Log.e("com.belsanor.backup", "Entity.closeStream" + e.getMessage(), e);
            }
        }
        if (finishTransfer) {
            try {
                transport.completeTransfer(true);
            } catch (Exception e) {
                Log.e("com.belsanor.backup", "Entity.closeStream" + e.getMessage(), e);
            }
        }
    }

    public static OutputStream openOutput(Transport mTransport,
            boolean useZipFile, final String pwd, final String fileName) throws IOException {
        OutputStream os = mTransport.openOutputStream(fileName);
        if (useZipFile) {
            // The ZIP holds one entry named after the file, and data written to the returned
            // stream lands in that entry.
            os = new ZipOutputStream(os);
            final ZipEntry ze = new ZipEntry(fileName);
            ((ZipOutputStream)os).putNextEntry(ze);
        }
        if (!TextUtils.isEmpty(pwd)) {
            final Cipher c = CryptoUtils.createCipher(pwd, true);
            // The cipher is the outermost layer, so bytes are encrypted before being compressed.
            // Closing the returned stream finishes the cipher, then the entry, then the transport
            // stream.
            os = new CipherOutputStream(os, c);
        }
        return os;
    }

    public static InputStream openInput(Transport transport, boolean isZip, 
            final String pwd, final String fileName) {
        InputStream is = null;
        try {
            is = transport.openInputStream(fileName);
            if (isZip) {
                ZipInputStream zis = new ZipInputStream(is);
                is = zis;
                // A ZIP with no entries is treated as a read failure.
                if (zis.getNextEntry() == null) {
                    throw new IOException();
                }
                Log.d("com.belsanor.backup", "ZipInputStream: available: " + zis.available());
            }
            if (!TextUtils.isEmpty(pwd)) {
                // Decryption wraps the ZIP stream, undoing the order used by openOutput.
                final Cipher c = CryptoUtils.createCipher(pwd, false);
                CipherInputStream cis = new CipherInputStream(is, c);
                Log.d("com.belsanor.backup", "CipherInputStream: available: " + cis.available());
                is = cis;
            }
            return is;
        } catch (IOException ex) {
            // Closes whichever layer was opened, so the transport stream is not left open when the
            // error propagates.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // the first error is the one thrown
                }
            }
            // rethrow passes the IOException out unchanged, even though this method declares no
            // checked exceptions.
            throw rethrow(ex);
        }
    }

    public static void writeNullableString(DataOutputStream dos, String value)
            throws IOException {
        final boolean isNull = (value == null);
        // The format is one boolean that is true for null, followed by the writeUTF form of the
        // string only when it is present.
        dos.writeBoolean(isNull);
        if (!isNull) {
            dos.writeUTF(value);
        }
    }

    public static String readNullableString(DataInputStream dis) throws IOException {
        // Must mirror the writer: the flag is read first, and the string is read only if the flag
        // is false.
        final boolean isNull = dis.readBoolean();

        final String value;
        if (!isNull) {
            value = dis.readUTF();
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Writes the same format as writeNullableString, so either reader can decode it.
     */
    public static void writeNullableUTF(DataOutputStream dos, String str) throws IOException {
        final boolean isNull = (str == null);
        dos.writeBoolean(isNull);
        if (!isNull) {
            dos.writeUTF(str);
        }
    }

    public static String readNullableUTF(DataInputStream dis) throws IOException {
        final boolean isNull = dis.readBoolean();
        return (!isNull) ? dis.readUTF() : null;
    }
    
    /**
     * The cast to T is erased at runtime, so any Throwable is thrown as is. The RuntimeException
     * return type only lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

}
