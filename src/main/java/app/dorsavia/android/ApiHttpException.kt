package app.dorsavia.android

import java.io.IOException

/**
 * IOException carrying the HTTP status code returned by the API.
 */
class ApiHttpException(val statusCode: Int, message: String) : IOException(message)
