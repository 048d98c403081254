package com.evrolia.intowords.external.cloud

/**
 * OK - successful response.
 * GENERAL_ERROR - error that has no specific features/behaviors and is general error.
 * SESSION_ERROR - a session of a user has expired or the request has invalid/null credentials that need/needs to be renewed.
 * PARSING_ERROR - the response may be successful but there has been an error when trying to parse the response data.
 * EMPTY_RESPONSE - the status of the network connection may indicate that the service has been successful but, the response body is empty and has no valuable data within it.
 * ACCESS_DENIED - access to the requested method was denied.
 * NETWORK_ERROR - an error has occurred when trying to execute the method to send the current request.
 */
enum class ResponseType {
    /**
     * Every value except OK is broadcast locally under NETWORK_ERROR_TYPE.
     */
    OK,
    GENERAL_ERROR,
    /**
     * From the server, this first triggers one retry with a fresh session before being reported.
     */
    SESSION_ERROR,
    PARSING_ERROR,
    EMPTY_RESPONSE,
    ACCESS_DENIED,
    NETWORK_ERROR
}
