package jp.selmelor.base.util;

import android.util.Base64;

/**
 * Base64で表されている文字列をデコードする
 */
public final class Base64Decoder {

    /**
     * 文字列をBase64デコード
     * @param data Base64表現の文字列
     * @return デコード後の文字列
     */
    public static String decodeBase64(final String data) {
        return new String(Base64.decode(data, Base64.DEFAULT));
    }
}
