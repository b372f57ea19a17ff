/*
 * Listener notified through onReleased when a tag leaves the field while no write is running.
 */
package com.renbevex.smarttag;

import java.util.EventListener;

public interface TagActionListener extends EventListener
{

    //---------- メソッド ----------

    /**
     * SmartTagのリリースのイベントを捕捉する。
     * <p>
     * Writing中ではない、タグがフィールド外に退避したイベントを受信する。
     * </p>
     */
    public void onReleased();

}
