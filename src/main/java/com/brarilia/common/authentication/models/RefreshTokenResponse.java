package com.brarilia.common.authentication.models;

/**
 * The OAuth token answer of a refresh_token grant; same fields as a login's answer.
 */
public class RefreshTokenResponse extends LoginResponse_1 {
}
