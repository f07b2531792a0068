/*
 * Converts between bytes and text in one charset fixed at construction, and post uses that same
 * charset to send a CT-KIP message and read the reply. post applies the given validator's TLS
 * checks to https connections before any data flows, writes the body, and reads the whole reply
 * into memory.
 */
package com.rsa.securidlib.android.platform;

import com.rsa.securidlib.android.security.ServerCertificateValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Platform services for the importers. Built with a charset, it turns token file bytes and
 * passwords into text and back in that charset. Built without, it posts CT-KIP messages over
 * HTTP(S) in UTF-8.
 */
public final class PlatformProvider {

    private Charset charset;

    public PlatformProvider() {
        this("UTF-8");
    }

    public PlatformProvider(String charset) {
        // Charset.forName throws for an unknown or unsupported name, so a bad charset fails at
        // construction rather than at first use.
        this.charset = Charset.forName(charset);
    }

    /**
     * Bytes that are not valid in the charset become replacement characters.
     */
    public String decode(byte[] data) {
        return new String(data, charset);
    }

    public byte[] encode(String text) {
        return text.getBytes(charset);
    }

    /**
     * POSTs an XML body to the URL; https connections are checked by the validator.
     *
     * @return the response body, or null if the server answered with an HTTP error status.
     * @throws IOException if the server could not be reached or did not answer.
     */
    public String post(String url, String body, ServerCertificateValidator validator) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The factory and verifier have to be set here, before getOutputStream opens the
            // connection, because setting them on an open connection is not allowed.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(validator.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(validator);
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=" + charset.name());
            // The body is encoded with the same charset that the Content-Type header names.
            OutputStream out = connection.getOutputStream();
            out.write(encode(body));
            out.close();
            // Any status other than 200, including other 2xx codes, yields null rather than an
            // exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in chunks of 4096 bytes until read stops returning data.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return decode(reply.toByteArray());
        } catch (GeneralSecurityException e) {
            // Trust setup failures from getSocketFactory are rethrown as IOException, so callers
            // handle a single exception type.
            throw new IOException(e);
        } finally {
            // disconnect runs on every path, including after an early null return.
            connection.disconnect();
        }
    }
}
