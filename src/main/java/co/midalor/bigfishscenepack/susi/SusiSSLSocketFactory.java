/*
 * Lets the Apache HTTP client make its TLS sockets from a given SSL context instead of one its
 * base class would build, while keeping the base class's hostname check. Plain sockets come
 * unconnected from the context's socket factory. Sockets layered over an existing connection are
 * checked against the host before being returned.
 */
package co.midalor.bigfishscenepack.susi;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The HTTP client's TLS socket factory, making its sockets with the given SSL context.
 */
public class SusiSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext;

    public SusiSSLSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // A host name mismatch makes verify throw, so the caller never receives an unverified
        // socket.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
