/*
 * Produces a Base64 SHA256withRSA signature of the given bytes, using an RSA private key embedded
 * as Base64 PKCS#8 text. Each call decodes the text, rebuilds the key through KeyFactory and signs
 * again, and nothing is cached between calls.
 */
package com.fenvalor.MediaTemplate;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs CODE_MODE view-info requests with the SDK's private key (SHA256withRSA)
 */
class PemUtil {
    /**
     * Holds only the Base64 body, with no PEM header or footer lines, because PKCS8EncodedKeySpec
     * expects the raw DER bytes once decoded.
     */
    private static final String PRIVATE_KEY_PEM =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDAZ6BGvrbs2b01" +
            "B2qpmp9VwBs8lHLLhmyJSmmgy9XzF0xrKZ7+VBlnOCpw4hDGKUMxCEW6bv+EoSky" +
            "cEbsqCaTzc+XrnVKNM3abyGdtZ8w4b6D2v9PComnN+e2Nnd1dkgfVXVwUFmfMz3v" +
            "bGQSau02japoJuzfSbaLnJxX3nV9OLYVOvEmb7iWmDdU3hWCU9H4GDLAPhfAPm5q" +
            "vXf+FqBYM7w4r9qyVKCQd+bB1McK6J/aiSLaFatWSpSh6JEinaMZEvKmqU2luKCN" +
            "vctvBdCN0gREeHHZDy5gfOBrlkkkDiMzvOMsdl7DDiaHnzqv/0auPeUEBym3n55s" +
            "i/EC3mDCHsGPZICQzo6TMyqv7bmZc1t9iZr3mvFKnowrKOEeCXR+ntmSRc0uQFLF" +
            "LHmTX2PMhkrIa1zqlOkbsEEVAvq2l6X3fyVFoBtgi3o4zxwR7meGhT0lMQ5z9Rim" +
            "4YRrrVdIvXnsGgOw/dxHJwnuXRcltmQ4RPxx3j0vJpZE5ERf0kvwmmrX+Wi+jJQz" +
            "vARAQ3Nv+NGvNi0Vu7qaK9X1BZ7RfWgEUTmX5uUlroHJcitpxDoYOqDfUE5HF+hJ" +
            "ge8d4BGBZ0koRML8UcOC7ICOJDF674TztDV7WbJmm0qUSN5SF5vk5AE1ZlmJnvSb" +
            "26fML7VPpmkfcdZ+nech2xXeHZbDf7zHBNDKWITEhKVC+19BpMe2gWAAFrERxo4M" +
            "m5FZnndqoqDR9G7C2wWcioGRMII8X/tPc3iuiOoi9acm17PwhqnYE6ugSaSPM99M" +
            "WpG+2Jxnvn01kEMpnBNpIjJErzD/9uPbeXZRroo5hRlsHygg+KSCdHGkjjDOjc7v" +
            "XhIiYG67Eyd+ik2HcHlcxgTVkAWDs9YwvLwWtOwWxDxcgxJQD5hfkvvaesm7Cw8t" +
            "vUKKBRam/UQfNeXWW7iJat/ISitQW7wfygxhkVaWxTlCi+AC4zSthOiMA/1Nbk5E" +
            "+iaHjLapk3PwaeaPw9NJqetXOKm1xcWTolm6RhvxS29XhE5+fpDmPW8NHLuAM4LR" +
            "otebeBMJgVCSpIq6EU21fI1v1W32nppSyycvrS9OMRvLpb9furVJoctupuvPy/r2" +
            "xy8iIZT6JMfj5bYCDp+oE5WZUmJg7dibNfqyHKScShqeRMGTGEXT6QAQRskLZvgq" +
            "fLq1RdhFgBxCtKsVQRwh5rNWGU/kJ8nwspWloa5QePKdiSGakKdF98KUhQWV2N6l" +
            "C6WxEcH7AIuqznetgw0ko3IJLvB7gXVo9Im5XS5abpu2fN0inRFdDHgVxaI6qsX0" +
            "0Vo4uKbnK2rbkMazuqjlyAPz8vvEpJ23S0Cmf+mqbhkzMVsKG7sJo3hlEbCLkA3j" +
            "Pn4M/5UV+eDOZ7+Je3950YW+dVdLcRnI1vvSJWWJhCZz4TlKn/J88mVj6rBfyb+m" +
            "TJs6EMwT1rP5Ftt5BAVfQDIo1VPlOsn0pHLBjGhNMfA9i1iCv5WJNAABhkooLWla" +
            "IRa0zEFikYGzncTz0gw6nB7SN+ygfnIaB1OFmSsoDNaDvrhYEiXsvD0iUyo9g41W" +
            "nqQQzestEIDNsnLFBqJUcw==" +
            "";

    /**
     * Declares Exception because a key that fails to decode or parse, or a missing algorithm,
     * surfaces as a checked exception the caller must handle.
     */
    static String signData(byte[] data) throws Exception {
        // Decoding and parsing on every call keeps the class stateless, at the cost of repeating
        // this work for each signature.
        byte[] keyBytes = Base64.decode(PRIVATE_KEY_PEM, Base64.DEFAULT);
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        Signature signature = Signature.getInstance("SHA256withRSA");
        // initSign binds the Signature to this key; the data is then fed with update before sign
        // produces the bytes.
        signature.initSign(privateKey);
        signature.update(data);
        // NO_WRAP keeps the encoded signature free of embedded newlines.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
