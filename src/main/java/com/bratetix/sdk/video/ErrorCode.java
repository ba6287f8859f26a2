package com.bratetix.sdk.video;

/**
 * Codes are negative and grouped by the thousands digit: -1000 is JSON, -2000 is HTTP, -3000 is
 * Base64.
 */
public interface ErrorCode {

    // Json 데이터 파싱 작업 중 에러
    public static final int ERROR_JSON_DATA = -1000;

    // 서버 접속 및 Request 에러
    public static final int ERROR_HTTP_BASE = -2000;
    // 서버 Request시 필요한 Parameter 문제로 Request 생성 단계 에러
    public static final int ERROR_HTTP_PARAMS = -2001;

    // Base64 Decode 에러
    public static final int ERROR_BASE64_DECODE = -3001;
}
