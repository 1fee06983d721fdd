/* Stand-in for the Kakao SDK's AuthErrorCause: the causes the app tells apart in its log. */
package com.kakao.sdk.common.model;

public enum AuthErrorCause {
    AccessDenied, InvalidClient, InvalidGrant, InvalidRequest, InvalidScope, Misconfigured, ServerError, Unauthorized
}
