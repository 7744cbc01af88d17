/*
 * Checks that ResultCode finds a constant by its numeric code, with ERROR for unknown codes, and
 * checks its Jackson form.
 */
package com.lc.extension.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ResultCodeTest {

    @Test
    void getFindsKnownCodeAndFallsBackToError() {
        assertEquals(ResultCode.ILLEGAL_HANDLER_VALIDATE, ResultCode.get(6020122));
        assertEquals(ResultCode.ERROR, ResultCode.get(-1));
    }

    @Test
    void serializesAsObject() throws Exception {
        // Jackson writes the constant as an object of code and text, not as its enum name.
        assertEquals("{\"code\":200,\"text\":\"请求成功\"}", new ObjectMapper().writeValueAsString(ResultCode.SUCCESS));
    }
}
