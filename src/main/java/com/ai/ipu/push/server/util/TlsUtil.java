/*
 * Builds the JSSE factories for a TLS server. The key manager comes from the server keystore and
 * the trust manager from the client keystore. Both are JKS files loaded from the classpath, with
 * passwords taken from PushConstant.ssl.
 */
package com.ai.ipu.push.server.util;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class TlsUtil {

    public static KeyManagerFactory getKeyManager() throws Exception {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");

        // server端证书
        KeyStore keyStore = KeyStore.getInstance("JKS");
            // If the resource is missing, getResourceAsStream returns null, and KeyStore.load then
            // creates an empty store instead of failing.
            keyStore.load(
                    TlsUtil.class.getClassLoader().getResourceAsStream(PushConstant.ssl.SERVER_JKS),
                    PushConstant.ssl.SERVER_AUTH.toCharArray());
            keyManagerFactory.init(keyStore, PushConstant.ssl.SERVER_AUTH.toCharArray());

        return keyManagerFactory;
    }

    public static TrustManagerFactory getTrustManager() throws Exception {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");

        // 客户端证书
        KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(
                    TlsUtil.class.getClassLoader().getResourceAsStream(PushConstant.ssl.CLIENT_JKS),
                    PushConstant.ssl.CLIENT_AUTH.toCharArray());
            // Peers are checked against the certificates held in the client keystore; initialising
            // trust needs no password.
            trustManagerFactory.init(keyStore);

        return trustManagerFactory;
    }
}
