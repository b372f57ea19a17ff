package com.renbevex.smarttag;

import java.util.EventListener;

/**
 * プログレスの通知を受けるリスナのインターフェース。
 */
public interface ProgressListener extends EventListener
{

    //---------- メソッド ----------

    /**
     * プログレスの最大値変更のイベントを捕捉する。
     * <p>
     * 任意でタイミングで実行される。
     * </p>
     * @param max 処理の最大値
     */
    void onMaxChanged(int max);

    /**
     * プログレスの進捗状況のイベントを捕捉する。
     * @param progress 進捗状況
     */
    void onProgress(int progress);

}
