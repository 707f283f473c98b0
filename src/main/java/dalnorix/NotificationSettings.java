/*
 * Holds connection settings for a notification hub: a listen-only connection string for receiving,
 * the hub name, the sender project number, and a full-access connection string for sending. All
 * fields are public static and non-final, so any code can replace them at run time.
 */
package dalnorix;

public class NotificationSettings {
    //
    // Azure 通知ハブからメッセージを受信するためのリッスン ポリシーを使用する接続文字列。
    //
    public static String HubListenConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_LISTEN_ACCESS_KEY";

    //
    // 通知ハブの名前。
    //
    public static String HubName = "YOUR_HUB_NAME";

    //
    // プッシュ通知をアプリケーションに送信するように GCM を構成する時に指定したプロジェクト番号。
    //
    public static String SenderId = "YOUR_SENDER_ID";

    //
    // メッセージを送信するために使用される管理アクセスを含む接続文字列。
    //
    public static String HubFullAccess = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultFullSharedAccessSignature;SharedAccessKey=YOUR_FULL_ACCESS_KEY";
}
