package jp.valrotra.quaunity.nativeaudio;

/// <summary>
/// Java側から Unityプロジェクトを呼び出すインターフェース定義.
/// </summary>
public interface NativeAudioJavaProxy
{
    /// <summary>
    /// 再生状態：停止 を表す整数定義です.
    /// </summary>
    int STATE_STOPPED = 0;

    /// <summary>
    /// 再生状態：再生中 を表す整数定義です.
    /// </summary>
    int STATE_PLAYING = 1;

    /// <summary>
    /// 再生状態：一時停止 を表す整数定義です.
    /// </summary>
    int STATE_PAUSED = 2;

    /// <summary>
    /// 現在の再生状態を通知します.
    /// </summary>
    /// <param name="state"> 現在の再生状態(STATE_XXXX で渡されます). </param>
    void onStateChanged(int state);

    /// <summary>
    /// シーク完了時に Unityプロジェクトを呼び出すラッピング定義です.
    /// </summary>
    /// <param name="time"> シークされた(変更された)再生時刻 </param>
    void onSeeked(float time);

    /// <summary>
    /// コントローラ や ロック画面から次の曲が要求された事を Unityプロジェクトに通知します.
    /// </summary>
    void onNextTrackCommand();

    /// <summary>
    /// コントローラ や ロック画面から前の曲が要求された事を Unityプロジェクトに通知します.
    /// </summary>
    void onPreviousTrackCommand();

    /// <summary>
    /// ループ位置に到達した際に Unityプロジェクトに通知します.
    /// </summary>
    void onLoopPoint();
}
