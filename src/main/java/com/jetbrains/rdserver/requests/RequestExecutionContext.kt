package com.jetbrains.rdserver.requests

/** What a request is carried out in. */
class RequestExecutionContext
