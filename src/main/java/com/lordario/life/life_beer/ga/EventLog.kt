/*
 * Names of analytics events and message keys for the door-phone call flow, grouped under
 * EventLog.Fcm so callers refer to them as constants. The event names follow the stages of a call
 * in order: receiving the message, initialising a connection, waiting for an invite, resolving the
 * sub ID, registering, and then the call itself.
 */
package com.lordario.life.life_beer.ga

class EventLog {
    class Fcm {
        companion object {
            /**
             * Keys of the parameters sent with these events, kept apart from the event names
             * below.
             */
            const val KEY_MESSAGE = "epic_message"
            const val KEY_CALLEE_ID = "calleeId"
            const val KEY_CALLEE_SUB_ID = "calleeSubId"
            const val DOORPHONE_RECEIVE_FCM = "doorphone_receive_fcm_community"
            const val DOORPHONE_TUTK_INIT_START = "doorphone_tutk_start"
            const val DOORPHONE_TUTK_INIT_SUCCESS = "doorphone_tutk_success"
            const val DOORPHONE_TUTK_INIT_FAIL = "doorphone_tutk_fail"
            const val DOORPHONE_WAIT_INVITE_COMING = "doorphone_wait_invite_coming"
            const val DOORPHONE_CALL_SUB_ID_API_START = "doorphone_call_sub_id_api_start"
            const val DOORPHONE_CALL_SUB_ID_API_SUCCESS = "doorphone_call_sub_id_api_success"
            const val DOORPHONE_CALL_SUB_ID_API_FAIL = "doorphone_call_sub_id_api_fail"
            /**
             * The last two sub ID events record where the sub ID came from: the message itself or
             * a local source, rather than the API calls above.
             */
            const val DOORPHONE_CALL_SUB_ID_FCM = "doorphone_call_sub_id_fcm"
            const val DOORPHONE_CALL_SUB_ID_LOCAL = "doorphone_call_sub_id_local"
            const val DOORPHONE_PORTSIP_START = "doorphone_portsip_start"
            const val DOORPHONE_PORTSIP_SUCCESS = "doorphone_portsip_success"
            const val DOORPHONE_PORTSIP_FAIL = "doorphone_portsip_fail"
            const val DOORPHONE_CALLING_START = "doorphone_calling_start"
            const val DOORPHONE_CALLING_PICK_UP = "doorphone_calling_pick_up"
            const val DOORPHONE_CALLING_HANG_UP = "doorphone_calling_hang_up"
            const val DOORPHONE_CALLING_END = "doorphone_calling_end"
        }
    }
}
