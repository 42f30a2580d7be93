/*
 * Operation kinds whose ordinals, SEND_MSG 0 to BT_SERVICE 10, are the transmitted codes.
 */
package belnevia.command;

public enum OperationType {
    SEND_MSG, RECEIVED_MSG, WIFI_SERVICE,
    SEND_FILE, RECEIVED_FILE,
    SEND_IFTTT,
    SEND_INFO, CHANGE_IP,
    FORCE_CONNECT, WOL_WAKEUP, BT_SERVICE
}
