package com.renbevex.smarttag;

/**
 * SmartTagに関する例外処理を管理するためのラッパークラス。
 */
public class SmartTagException extends Exception
{

    //-----メンバ変数-----

    /**
     * タグの処理結果。
     */
    private byte mTagStatus;


    //---------- コンストラクタ ----------

    /**
     * コンストラクタ。
     */
    public SmartTagException()
    {
        // The status byte keeps its default of 0 when this constructor is used.
        super();
    }

    /**
     * コンストラクタ。
     * @param status タグの処理結果
     * @see #getTagStatus
     */
    public SmartTagException(byte status)
    {
        // No message is passed to the superclass, so getMessage() returns null and the status byte
        // is the only detail.
        setTagStatus(status);
    }


    //---------- メソッド ----------

    /**
     * タグの処理結果を取得。
     * @return タグの処理結果
     * @see #setTagStatus
     */
    public byte getTagStatus()
    {
        return mTagStatus;
    }

    /**
     * タグの処理結果を設定。
     * @param status タグの処理結果
     * @see #getTagStatus
     */
    public void setTagStatus(byte status)
    {
        mTagStatus = status;
    }

}
