package com.renbevex.smarttag;

import android.util.Log;

/**
 * Debug用クラス。
 */
final class DebugUtil
{

    //-----定数定義-----

    // Logカテゴリ
    private static final String TAG = "SmartTagCore";


    //-----定数定義-----

    // ※ Proguardのコード縮小する場合、フラグオフの際に以下のクラスのメソッドが消される
    /**
     * このクラス内での出力利用の有無。
     */
    private static final boolean DEBUG_FLG = false;


    //---------- メソッド ----------

    /**
     * 渡されたバイトデータを元に
     * 16進数文字列表現の文字列を作成。
     * @param data HEX文字列生成元のバイトデータ
     * @return 16進数文字列表現の文字列
     */
    public static String makeHexText(byte[] data)
    {
        // フラグOFF時は一部のメソッドの中も消される
        if (!DEBUG_FLG) {
            // With DEBUG_FLG fixed at false, this always returns an empty string, so callers must
            // not rely on the hex text.
            return "";
        }

        // Precondition when enabled: data must not be null. Each byte becomes two uppercase hex
        // digits plus a space, for example {0x0A, (byte)0xFF} gives "0A FF " with a trailing
        // space.
        StringBuilder sb = new StringBuilder();
        String addStrBase = "%02X ";
        for (byte ele : data) {

            sb.append(String.format(addStrBase, ele));
        }

        return sb.toString();
    }

    /**
     * デバッグ用のエラーログを出力。
     * <p>
     * この情報は{@link Log#e}で出力される。
     * </p>
     * @param message 出力ログに含まれるメッセージ
     */
    public static void addLoge(String message)
    {
        // フラグOFF時は一部のメソッドの中も消される
        if (!DEBUG_FLG) {
            // Nothing is logged while DEBUG_FLG is false, including errors.
            return;
        }

        Log.e(TAG, message);
    }

    /**
     * デバッグ用のログを出力。
     * <p>
     * この情報は{@link Log#d}で出力される。
     * </p>
     * @param message 出力ログに含まれるメッセージ
     */
    public static void addLogd(String message)
    {
        // フラグOFF時は一部のメソッドの中も消される
        if (!DEBUG_FLG) {
            return;
        }

        Log.d(TAG, message);
    }

    /**
     * デバッグ用の的なログを出力。
     * {@link Log#i}で出力される。
     * @param message 出力ログに含まれるメッセージ
     */
    public static void addLogi(String message)
    {
        // フラグOFF時は一部のメソッドの中も消される
        if (!DEBUG_FLG) {
            return;
        }

        Log.i(TAG, message);
    }
}
