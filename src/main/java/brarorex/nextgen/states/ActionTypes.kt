/*
 * Defines the string identifiers used as Action.type values, grouped by blank lines into related
 * sets. Each constant's value is the same as its own name, so a logged Action shows the same text
 * as the constant.
 */
package brarorex.nextgen.states

object ActionTypes {
    /**
     * Being const val, these values are inlined at compile time, so changing one means recompiling
     * every module that uses it.
     */
    const val LOAD_AUTH = "LOAD_AUTH"
    const val SAVE_LOGIN = "SAVE_LOGIN"
    const val REMOVE_LOGIN = "REMOVE_LOGIN"
    const val LOGOUT = "LOGOUT"
    const val LOGIN_START = "LOGIN_START"
    const val LOGIN_SUCCESS = "LOGIN_SUCCESS"
    const val LOGIN_FAILURE = "LOGIN_FAILURE"
    
    const val CONNECTION_ESTABLISHED = "CONNECTION_ESTABLISHED"
    const val CONNECTION_LOST = "CONNECTION_LOST"
    const val CONNECTION_ERROR = "CONNECTION_ERROR"
    const val WS_HEARTBEAT_SENT = "WS_HEARTBEAT_SENT"
    const val SET_CONNECTION_STATUS = "SET_CONNECTION_STATUS"
    
    const val SET_LOADING = "SET_LOADING"
    const val SET_ERROR = "SET_ERROR"
    const val CLEAR_ERROR = "CLEAR_ERROR"
    
    /**
     * Action.payload is Any?, so nothing here ties a payload type to an action type; the payload
     * shape for each type is set only by convention.
     */
    const val SET_RESPONSE_CODE = "SET_RESPONSE_CODE"
    const val UPDATE_PASSWORD_SUCCESS = "UPDATE_PASSWORD_SUCCESS"
    const val UPDATE_PASSWORD_FAILED = "UPDATE_PASSWORD_FAILED"
    
    const val SYMBOL_SET_LIST = "SYMBOL_SET_LIST"
    const val QUOTE_UPDATE_BATCH = "QUOTE_UPDATE_BATCH"
    const val UPDATE_SYMBOL_VISIBILITY = "UPDATE_SYMBOL_VISIBILITY"
    
    const val ACCOUNT_UPDATE = "ACCOUNT_UPDATE"
    const val ACCOUNT_UPDATE_BALANCE = "ACCOUNT_UPDATE_BALANCE"
    const val SET_CURRENT_ACCOUNT = "SET_CURRENT_ACCOUNT"
    const val SET_LOGIN_ACCOUNT = "SET_LOGIN_ACCOUNT"
    
    const val POSITION_SET_LIST = "POSITION_SET_LIST"
    const val POSITION_ADD = "POSITION_ADD"
    const val POSITION_UPDATE = "POSITION_UPDATE"
    const val POSITION_REMOVE = "POSITION_REMOVE"
    const val ORDER_SET_LIST = "ORDER_SET_LIST"
    const val ORDER_ADD = "ORDER_ADD"
    const val ORDER_UPDATE = "ORDER_UPDATE"
    const val ORDER_REMOVE = "ORDER_REMOVE"
    const val DEAL_SET_LIST = "DEAL_SET_LIST"
    const val DEAL_ADD = "DEAL_ADD"
    /**
     * These sit beside POSITION_SET_LIST and ORDER_SET_LIST as separate keys, and AppState
     * likewise keeps openPositions and pendingOrders apart from positions and orders.
     */
    const val OPEN_POSITION_SET_LIST = "OPEN_POSITION_SET_LIST"
    const val PENDING_ORDER_SET_LIST = "PENDING_ORDER_SET_LIST"
    
    const val ORDER_START = "ORDER_START"
    const val ORDER_SUCCESS = "ORDER_SUCCESS"
    const val ORDER_FAILURE = "ORDER_FAILURE"
    
    const val PRICE_HISTORY_RECEIVED = "PRICE_HISTORY_RECEIVED"
    const val SET_CHART_SYMBOL = "SET_CHART_SYMBOL"
    const val SET_CHART_INTERVAL = "SET_CHART_INTERVAL"
    
    const val SET_THEME = "SET_THEME"
    const val SET_LANGUAGE = "SET_LANGUAGE"
    const val SET_ONE_CLICK_TRADE_LOCK = "SET_ONE_CLICK_TRADE_LOCK"
    
    const val SET_JOURNAL_TEXT = "SET_JOURNAL_TEXT"
    const val SAVE_JOURNAL_TEXT = "SAVE_JOURNAL_TEXT"
    /**
     * Two constants with the same string value could not be told apart once dispatched, so each
     * new constant needs its own unique string.
     */
    const val ADD_JOURNAL_TEXT = "ADD_JOURNAL_TEXT"
}
