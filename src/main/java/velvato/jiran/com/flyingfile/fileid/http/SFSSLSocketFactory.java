/*
 * Subclass of the Apache HttpClient SSLSocketFactory that adds no behaviour of its own. Its one
 * constructor hands the trust store to the parent, which builds the SSL context from that store.
 */
package velvato.jiran.com.flyingfile.fileid.http;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

// HttpClientHelper.getSSLClient 의 https 소켓 팩토리
public class SFSSLSocketFactory extends SSLSocketFactory {

    public SFSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
    }
}
