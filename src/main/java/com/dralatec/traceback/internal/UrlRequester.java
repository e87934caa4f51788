package com.dralatec.traceback.internal;

/**
 * Held by EventReporter for its requests; the requests themselves go through
 * JsonUtils.sendRequest and HttpHelper, and nothing calls into this class.
 */
final class UrlRequester {
}
