/*
 * Checks that a ServiceResult read by Jackson from the server's JSON is ok only for status
 * SUCCESS, and that it keeps the body or the message.
 */
package com.zalrebex.zangi.core.model.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

public class ServiceResultTest {
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void answerIsOkOnlyWhenTheServerSaysSuccess() throws Exception {
        ServiceResult<String> ok = mapper.readValue("{\"status\":\"SUCCESS\",\"body\":\"tok\",\"message\":null}",
                new TypeReference<ServiceResult<String>>() { });
        assertTrue(ok.isOk());
        assertEquals("tok", ok.getBody());
        // A FAILED answer carries a null body and the reason in message, which the test reads
        // back.
        ServiceResult<String> failed = mapper.readValue("{\"status\":\"FAILED\",\"body\":null,\"message\":\"Pin code is not valid\"}",
                new TypeReference<ServiceResult<String>>() { });
        assertFalse(failed.isOk());
        assertEquals("Pin code is not valid", failed.getMessage());
    }
}
